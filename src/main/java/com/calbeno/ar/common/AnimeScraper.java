/*
 * Fetches anime details, episode lists and playable server links from configurable source sites,
 * and keeps the shared catalogue and settings held in AppConfig current. loadConfig reads a remote
 * text file that sets feature flags and the host, link and template lists; getTemplate uses those
 * lists to choose which of two HTML parsers applies to a URL. fillAnimeInfo first tries a detail
 * host's JSON, then falls back to scraping with jsoup, and writes the result into the AnimeInfo it
 * is given; refreshAnime uses it to spot a changed first episode and send a notification.
 * importPreferences, startSync and scheduleSync restore backed-up lists and records into
 * SharedPreferences and schedule the background job. Many methods catch and print exceptions
 * instead of throwing, so callers get partial or unchanged results rather than errors.
 */
package com.calbeno.ar.common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.calbeno.HtmlSource;
import com.calbeno.MyApplication;
import com.calbeno.ar.activity.Main;
import com.calbeno.ar.notifications.AnimeJobService;
import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.PrefsHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.menu.AnimeInfo;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AnimeScraper {

    /**
     * Created on the first getInstance call and reused after that; the class keeps no other
     * instance state, so every shared value lives in the static fields and in AppConfig.
     */
    private static AnimeScraper instance;

    public static AnimeScraper getInstance() {
        if (instance == null) instance = new AnimeScraper();
        return instance;
    }

    /**
     * URL of the key/value configuration text that loadConfig downloads and parses line by line.
     */
    public static final String ARABIC_FILE = AppConfig.configBaseUrl + "arabic.tvt";
    public static final String ARABIC_MAP_FILE = AppConfig.mapBaseUrl + "map_arabic.tvt";
    public static final String[] EMPTY_ARRAY = new String[0];
    public static final List<String> ADULT_GENRES = Arrays.asList("18+", "+18", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");
    /**
     * Default host list; loadConfig replaces it with the LIST_ANIME_HOST entry. getTemplate
     * compares only host names against it, and fillAnimeInfo indexes it by the length of an
     * animeLinkMap entry.
     */
    public static String[] SOURCE_HOSTS = {"https://animekom.com", "https://www.shahiid-anime.net"};
    /**
     * The first entry is the list URL that getAnimeList sends to the list host; the second is a
     * format string with a page number placeholder and a text placeholder.
     */
    public static String[] SOURCE_LINKS = {"https://animekom.com", "https://www.shahiid-anime.net/page/%d/?s=%s"};
    /**
     * Template number for each host: 0 selects the first parser branch in fillAnimeInfo and
     * fillServers, 1 selects the second, and any other value matches neither branch, so nothing
     * gets parsed.
     */
    public static int[] SOURCE_TEMPLATES = {0, 1};
    public static String[] ARABIC_GENRES = new String[]{"+18", "\u0627\u0644\u0623\u0643\u0634\u0646", "\u062e\u064a\u0627\u0644",
            "\u062f\u0631\u0627\u0645\u0627", "\u0634\u0648\u0646\u064a\u0646", "\u063a\u0645\u0648\u0636",
            "\u0641\u0646\u0648\u0646 \u0642\u062a\u0627\u0644\u064a\u0629",
            "\u0641\u0648\u0642 \u0627\u0644\u0637\u0628\u064a\u0639\u0629", "\u0645\u063a\u0627\u0645\u0631\u0629",
            "\u0643\u0648\u0645\u064a\u062f\u064a\u0627", "\u0627\u0644\u0625\u062b\u0627\u0631\u0629",
            "\u062a\u0627\u0631\u064a\u062e\u064a", "\u062d\u0631\u0628\u064a", "\u0631\u0648\u0645\u0646\u0633\u064a",
            "\u0645\u062f\u0631\u0633\u064a", "\u0631\u0639\u0628", "\u0631\u064a\u0627\u0636\u0629",
            "\u0627\u0644\u062e\u064a\u0627\u0644 \u0627\u0644\u0639\u0644\u0645\u064a",
            "\u0641\u0636\u0627\u0626\u064a", "\u0633\u062d\u0631", "\u0646\u0641\u0633\u064a",
            "\u0634\u0631\u0637\u0629", "\u0627\u0644\u0637\u0628\u062e",
            "\u0645\u0635\u0627\u0635\u064a \u0627\u0644\u062f\u0645\u0627\u0621", "\u0623\u0644\u0639\u0627\u0628",
            "\u0645\u0648\u0633\u064a\u0642\u064a",
            "\u0634\u0631\u064a\u062d\u0629 \u0645\u0646 \u0627\u0644\u062d\u064a\u0627\u0629",
            "\u0633\u064a\u0646\u064a\u0646", "\u0634\u0648\u062c\u0648", "\u0625\u062a\u0634\u064a",
            "\u0634\u0631\u0637\u0629", "\u0627\u0644\u0637\u0628\u062e", "\u0639\u0627\u0626\u0644\u064a"};
    public static String[] ENGLISH_GENRES = new String[]{"18", "action", "fantasy", "drama", "shounen", "mystery", "martial-arts", "super-natural", "advenutre", "comedy", "thriller", "history", "military", "romance", "school", "horror", "sport", "sci-fi", "space", "magic", "psychological", "police", "cooking", "vampire", "games", "music", "slice-of-life", "seinen", "shoujo", "ecchi", "police", "cooking", "family"};


    public static int getTemplate(String link) {
        link = AppConfig.getDomain(link, "https://animekom.com").replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//");
        for (int i = 0; i < SOURCE_HOSTS.length; i++) {
            if (SOURCE_HOSTS[i].replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//").equalsIgnoreCase(link))
                return SOURCE_TEMPLATES[i];
        }
        return 0;
    }

    /**
     * Returns true when the record is already flagged as updated or when a new first episode is
     * found. Any exception, including one from an empty episode list, makes it return false.
     */
    public boolean refreshAnime(String animeId) {
        try {
            AnimeInfo anime = AnimeStorage.load(animeId);
            if (anime.updated) return true;
            // A stored record with no link cannot be scraped directly, so the id is passed to
            // fetchAnimeInfo, which looks it up through animeLinkMap; the result of that call is
            // not used here.
            if (anime.link.isEmpty()) {
                fetchAnimeInfo(animeId);
                return false;
            }
            fillAnimeInfo(animeId, anime, anime.link);
            // This is read after fillAnimeInfo has changed anime in place, so it holds the newly
            // fetched first episode. It is then compared with the first episode of the record
            // returned by a second AnimeStorage.load.
            String lastEp = anime.episodes.get(0).name;
            AnimeInfo fresh = AnimeStorage.load(animeId);
            // A notification is sent only when both names are non-empty and differ, ignoring case;
            // the flag set here is what later calls return early on.
            if (fresh.episodes.size() > 0 && !lastEp.isEmpty() && !lastEp.equalsIgnoreCase(fresh.episodes.get(0).name)) {
                AppConfig.getInstance().notifyNewEpisode(anime);
                anime.updated = true;
                AnimeStorage.save(anime);
            }
            // Reports the id and type under the user key whether or not a new episode was found.
            AppConfig.submitAnimeInfo(AppConfig.getInstance().getUserKey(), animeId, anime.type);
            return anime.updated;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelScheduledJobs(Context context) {
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    /**
     * Fills anime in place. The detail host is tried first; if it gives no episodes, the page at
     * link (or at the animeLinkMap entry for animeId) is scraped. Scraped fields are collected in
     * locals that start as copies of the current values, so any field the parser never reaches
     * keeps its old value when the locals are written back.
     */
    public void fillAnimeInfo(String animeId, AnimeInfo anime, String link) {
        // Skip when refreshed within the last hour
        if (System.currentTimeMillis() - anime.lastUpdate < 3600000L && anime.episodes.size() > 0)
            return;
        // Snapshots of the current fields. These become the fallback values written back at the
        // end if scraping fails or skips a field.
        String summary = anime.summary;
        String alter = anime.alter;
        String language = anime.language;
        String genres = anime.genres;
        String states = anime.states;
        String cover = anime.cover;
        String author = anime.author;
        String type = anime.type;
        String duration = anime.duration;
        String firstEpisode = anime.firstEpisode;
        String firstEpisodeLink = anime.firstEpisodeLink;
        String firstEpisodeCover = anime.firstEpisodeCover;
        String trailer = anime.trailer;
        List<AnimeInfo.Episode> episodes = new ArrayList<>();
        animeId = animeId.trim();
        try {
            if (AppConfig.useDetailHost) {
                // The request uses anime.link rather than the link parameter, together with the
                // encoded link and the record id. It waits up to 20000 ms.
                String response = AppConfig.downloadString(String.format(AppConfig.detailHostUrlFormat, "AnimeArabic", AppConfig.encodeUrl(anime.link), anime.id), 20000);
                if (response != null && !response.isEmpty()) {
                    AnimeInfo animeInfo = AnimeStorage.fromJson(response);
                    // A reply is accepted only if it has at least one episode. Each non-empty
                    // field then overrides the stored one, and empty fields keep the current
                    // value.
                    if (animeInfo.episodes != null && animeInfo.episodes.size() > 0) {
                        anime.summary = AppConfig.isNullOrEmpty(animeInfo.summary) ? anime.summary : animeInfo.summary;
                        anime.alter = AppConfig.isNullOrEmpty(animeInfo.alter) ? anime.alter : animeInfo.alter;
                        anime.language = AppConfig.isNullOrEmpty(animeInfo.language) ? anime.language : animeInfo.language;
                        anime.genres = AppConfig.isNullOrEmpty(animeInfo.genres) ? anime.genres : animeInfo.genres;
                        anime.states = AppConfig.isNullOrEmpty(animeInfo.states) ? anime.states : animeInfo.states;
                        anime.author = AppConfig.isNullOrEmpty(animeInfo.author) ? anime.author : animeInfo.author;
                        anime.link = AppConfig.isNullOrEmpty(animeInfo.link) ? anime.link : animeInfo.link;
                        anime.updated = false;
                        anime.type = AppConfig.isNullOrEmpty(animeInfo.type) ? anime.type : animeInfo.type;
                        anime.duration = AppConfig.isNullOrEmpty(animeInfo.duration) ? anime.duration : animeInfo.duration;
                        anime.cover = AppConfig.isNullOrEmpty(animeInfo.cover) ? anime.cover : animeInfo.cover;
                        anime.firstEpisode = AppConfig.isNullOrEmpty(animeInfo.firstEpisode) ? anime.firstEpisode : animeInfo.firstEpisode;
                        anime.firstEpisodeLink = AppConfig.isNullOrEmpty(animeInfo.firstEpisodeLink) ? anime.firstEpisodeLink : animeInfo.firstEpisodeLink;
                        anime.firstEpisodeCover = AppConfig.isNullOrEmpty(animeInfo.firstEpisodeCover) ? anime.firstEpisodeCover : animeInfo.firstEpisodeCover;
                        anime.trailer = AppConfig.isNullOrEmpty(animeInfo.trailer) ? anime.trailer : animeInfo.trailer;
                        anime.episodes.clear();
                        anime.episodes.addAll(animeInfo.episodes);
                        // The record is saved only if storage has no entry for this id yet. An
                        // existing record has to be saved by the caller, as refreshAnime does
                        // after a change. lastUpdate is left as it was on this path.
                        if (!AnimeStorage.exists(animeId))
                            AnimeStorage.save(anime);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A mapped id overrides the passed link. The entry's length picks the host and its last
        // element is the path. For example, an entry of length 2 resolves its second element
        // against SOURCE_HOSTS[1], and one of length 1 uses SOURCE_HOSTS[0].
        if (AppConfig.animeLinkMap.containsKey(animeId)) {
            String[] split = AppConfig.animeLinkMap.get(animeId);
            link = AppConfig.resolveUrl(SOURCE_HOSTS[split.length - 1], split[split.length - 1]);
        }
        // With no link there is nothing to scrape, so anime stays exactly as the detail-host step
        // left it.
        if (AppConfig.isNullOrEmpty(link))
            return;
        try {
            String domainName = AppConfig.getDomain(link, "https://animekom.com");
            int sourceRank = getTemplate(link);
            Element element;
            if (sourceRank == 0) {
                // Template 0 layout: the cover, story, genres and language come from the info
                // container and the card-type block, and episodes come from the episode card list.
                Element doc = new HtmlSource(link).getDocument().body();
                Element header = doc.getElementsByClass("anime-info-container").first();
                Element img = header.getElementsByTag("img").first();
                Element story = header.getElementsByClass("anime-story").first();
                Element categories = header.getElementsByClass("anime-genres").first();
                Element details = doc.getElementsByClass("episodes-card-type episodes-card-views").first();
                // The image source is the cover, resolved against the fixed base.
                cover = img.attr("src").trim();
                cover = AppConfig.resolveUrl("https://animekom.com", cover);
                // The story text has a fixed label prefix removed before trimming. getText is
                // given "" as its fallback for a missing element.
                summary = AppConfig.getText(story, "").replace("\u0627\u0644\u0642\u0635\u0629 :", "").trim();
                genres = AppConfig.getText(categories, "");
                language = AppConfig.getText(details, "");
                // type is cleared here so that the fallback after the write-back can take it from
                // the first episode.
                type = "";
                element = doc.getElementsByClass("episodes-list-content").first();

                Elements episodeList = element.getElementsByClass("episodes-card-container");
                for (Element ep : episodeList) {
                    Element episodeLinkTag = ep.getElementsByClass("episodes-card-title").first().getElementsByTag("a").first();
                    // An episode card whose title has no anchor is named "OneShot", and its link
                    // comes from the first anchor href anywhere in the card.
                    String name = "OneShot";
                    if (episodeLinkTag != null) {
                        name = episodeLinkTag.text().trim();
                    }
                    String episodeLink = AppConfig.resolveUrl(domainName, (episodeLinkTag != null ? episodeLinkTag.attr("href") : ep.getElementsByTag("a").attr("href")).trim());
                    AnimeInfo.Episode episode = new AnimeInfo.Episode();
                    episode.name = name;
                    episode.link = episodeLink;
                    // Each scraped episode gets a single "Default" server pointing at the episode
                    // page. fillServers later adds the real stream URLs to a server like this.
                    AnimeInfo.ServerLink server = new AnimeInfo.ServerLink();
                    server.name = "Default";
                    server.link = episodeLink;
                    episode.servers.add(server);
                    episodes.add(episode);
                }
                // Reversing puts the episode listed last on the page at index 0, and that is the
                // entry refreshAnime and the firstEpisode fields read.
                Collections.reverse(episodes);
            } else if (sourceRank == 1) {
                Element doc = new HtmlSource(link).getDocument().body();
                Element img = doc.getElementsByAttributeValueStarting("class", "wp-image-").first();
                Element summaryDiv = doc.getElementsByClass("excerpt").first();
                Element story = summaryDiv.getElementsByTag("em").first();
                Element infoBar = doc.getElementsByClass("info-bar").first();
                // Each child of the info bar is checked against three fixed label prefixes. The
                // trimmed text after a match goes into duration, genres or trailer respectively.
                for (Element e : infoBar.children()) {
                    String text = e.text().trim();
                    if (text.startsWith("\u0627\u0644\u062d\u0627\u0644\u0629:")) {
                        duration = text.replace("\u0627\u0644\u062d\u0627\u0644\u0629:", "").trim();
                    }
                    if (text.startsWith("\u0627\u0644\u062a\u0635\u0646\u064a\u0641:")) {
                        genres = text.replace("\u0627\u0644\u062a\u0635\u0646\u064a\u0641:", "").trim();
                    }
                    if (text.startsWith("\u0627\u0644\u0646\u0648\u0639 :")) {
                        trailer = text.replace("\u0627\u0644\u0646\u0648\u0639 :", "").trim();
                    }
                }
                cover = img.attr("src").trim();
                cover = AppConfig.resolveUrl(domainName, cover);
                summary = story.text().trim();
                type = "";
                // The page count is the highest numeric anchor text in the pager. Non-numeric
                // anchors, such as next arrows, are skipped by isNumeric.
                int pages = 1;
                Element paginator = doc.getElementsByClass("wp-pagenavi").first();
                if (paginator != null) {
                    Elements pitems = paginator.getElementsByTag("a");
                    for (Element p : pitems) {
                        String pageVal = p.text();
                        if (StringUtil.isNumeric(pageVal)) {
                            int pageNum = Integer.parseInt(pageVal);
                            if (pages < pageNum)
                                pages = pageNum;
                        }
                    }
                }
                // The loop bound can grow while it runs. If page 1 shows links up to 3 and page 3
                // shows links up to 5, pages becomes 5 and pages 4 and 5 are also fetched.
                for (int i = 1; i <= pages; i++) {
                    if (i > 1) {
                        // Later pages are fetched at "page/N" resolved against the series link,
                        // while page 1 reuses the document already parsed above.
                        String pageLink = AppConfig.resolveUrl(link, "page/" + i);
                        doc = new HtmlSource(pageLink).getDocument().body();
                        paginator = doc.getElementsByClass("wp-pagenavi").first();
                        if (paginator != null) {
                            Elements pitems = paginator.getElementsByTag("a");
                            for (Element p : pitems) {
                                String pageVal = p.text();
                                if (StringUtil.isNumeric(pageVal)) {
                                    int pageNum = Integer.parseInt(pageVal);
                                    if (pages < pageNum)
                                        pages = pageNum;
                                }
                            }
                        }
                    }
                    element = doc.getElementsByClass("video-lists").first();
                    Elements episodeList = element.getElementsByClass("online-block");
                    for (Element ep : episodeList) {
                        Element episodeNumber = ep.getElementsByClass("box-numepisode").first();
                        // A block without an episode number element is named "Movie".
                        String name = "Movie";
                        if (episodeNumber != null) {
                            name = episodeNumber.text().trim();
                        }
                        String episodeLink = AppConfig.resolveUrl(domainName, ep.getElementsByTag("a").first().attr("href").trim());
                        AnimeInfo.Episode episode = new AnimeInfo.Episode();
                        episode.name = name;
                        episode.link = episodeLink;
                        AnimeInfo.ServerLink server = new AnimeInfo.ServerLink();
                        server.name = "Default";
                        server.link = episodeLink;
                        episode.servers.add(server);
                        episodes.add(episode);
                    }
                }
                // The reversal runs once, after all pages have been collected, so the last block
                // of the last page ends up at index 0.
                Collections.reverse(episodes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored episode list is replaced only when scraping found episodes; otherwise the
        // previous list is kept.
        if (episodes.size() > 0) {
            anime.episodes.clear();
            anime.episodes.addAll(episodes);
        }
        anime.summary = summary;
        anime.alter = alter;
        anime.language = language;
        anime.genres = genres;
        anime.states = states;
        anime.author = author;
        // link can be the animeLinkMap result here, so the record gets a usable link that later
        // refreshAnime calls can scrape directly.
        anime.link = link;
        anime.updated = false;
        anime.type = type;
        anime.duration = duration;
        anime.cover = cover;
        anime.firstEpisodeCover = firstEpisodeCover;
        anime.trailer = trailer;
        // Stamped on every path that reaches this point, even when no episodes were found, so the
        // one-hour guard at the top then skips repeat calls as long as the list is not empty.
        anime.lastUpdate = System.currentTimeMillis();
        if (anime.episodes.size() > 0) {
            // The first-episode fields follow index 0 of whatever list the record now holds,
            // whether it is newly scraped or kept from before.
            firstEpisode = anime.episodes.get(0).name;
            firstEpisodeLink = anime.episodes.get(0).link;
            if (AppConfig.isNullOrEmpty(anime.type))
                anime.type = anime.episodes.get(0).type;
        }
        anime.firstEpisode = firstEpisode;
        anime.firstEpisodeLink = firstEpisodeLink;
        // Saving happens only for a non-empty id, newly scraped episodes and a record not yet in
        // storage; otherwise persisting the record is left to the caller.
        if (!AppConfig.isNullOrEmpty(animeId) && episodes.size() > 0 && !AnimeStorage.exists(animeId))
            AnimeStorage.save(anime);
    }

    /**
     * Builds a new record whose id is the given string and passes a null link, so fillAnimeInfo
     * can find a page only through the animeLinkMap entry for that id. The same record is returned
     * whether or not that succeeds.
     */
    public AnimeInfo fetchAnimeInfo(String link) {
        AnimeInfo anime = new AnimeInfo();
        anime.id = link;
        try {
            fillAnimeInfo(link, anime, null);
            if (!anime.link.isEmpty())
                return anime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return anime;
    }

    /**
     * Returns the shared AppConfig.animeList itself, not a copy. loadingList marks a load in
     * progress so that concurrent callers wait instead of starting a second download.
     */
    public List<AnimeInfo> getAnimeList() {
        if (AppConfig.animeList.size() == 0 && AppConfig.loadingList) {
            int timeout = 0;
            try {
                // If another caller is loading, this waits in 1000 ms steps for at most 30000 ms,
                // which is 30 checks, and returns as soon as the list is non-empty.
                while (timeout < 30000 && AppConfig.animeList.size() == 0) {
                    Thread.sleep(1000);
                    timeout = timeout + 1000;
                }
                if (AppConfig.animeList.size() > 0) {
                    AppConfig.loadingList = false;
                    return AppConfig.animeList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is reached when the wait timed out or no load was running. This caller then sets
        // the flag and tries the list host itself.
        if (AppConfig.animeList.size() == 0) {
            AppConfig.loadingList = true;
            try {
                if (AppConfig.useListHost) {
                    String response = AppConfig.downloadString(String.format(AppConfig.listHostUrlFormat,
                                    "AnimeArabic", AppConfig.encodeUrl(SOURCE_LINKS[0])),
                            20000);
                    if (response != null && !response.isEmpty()) {
                        List<AnimeInfo> animes = AnimeStorage.listFromJson(response);
                        if (animes != null && animes.size() > 0) {
                            // Duplicates are removed through AnimeInfo's equals and hashCode. The
                            // list is then sorted by id, because the HashSet order is not defined.
                            Set<AnimeInfo> newAnimes = new HashSet<>();
                            newAnimes.addAll(animes);
                            AppConfig.animeList.clear();
                            AppConfig.animeList.addAll(newAnimes);
                            Collections.sort(AppConfig.animeList, (first, second) -> first.id.compareTo(second.id));
                            AppConfig.loadingList = false;
                            return AppConfig.animeList;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The flag is always cleared before returning, even if the download failed, so the next
        // caller tries again instead of waiting.
        AppConfig.loadingList = false;
        return AppConfig.animeList;
    }

    /**
     * Each line is a KEY:value pair, and each substring offset equals the prefix length; for
     * example "EXCEPT_LINK:" is 12 characters. If a key appears more than once, the last line
     * wins. The flags are true only for the value YES, in any case.
     */
    public void loadConfig() {
        String[] lines = AppConfig.downloadString(ARABIC_FILE, 5000).split("\n");
        for (String line : lines) {
            if (line.startsWith("EXCEPT_LINK:"))
                AppConfig.exceptLink = line.substring(12);
            if (line.startsWith("VIDEOS_SUPPORT:"))
                AppConfig.videosSupport = line.substring(15);
            if (line.startsWith("EXCEPT_TEXT:"))
                AppConfig.exceptText = line.substring(12);
            if (line.startsWith("USE_HOST:"))
                AppConfig.useHost = line.substring(9).equalsIgnoreCase("YES");
            if (line.startsWith("USE_LIST_HOST:"))
                AppConfig.useListHost = line.substring(14).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_REDIRECT:"))
                AppConfig.useHostRedirect = line.substring(18).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_WEB:"))
                AppConfig.useHostWeb = line.substring(13).equalsIgnoreCase("YES");
            if (line.startsWith("USE_DETAIL_HOST:"))
                AppConfig.useDetailHost = line.substring(16).equalsIgnoreCase("YES");
            if (line.startsWith("AUTO_SYNC:"))
                AppConfig.autoSync = line.substring(10).equalsIgnoreCase("YES");
            // Hosts, links and templates are read as parallel lists. Entry i of SOURCE_HOSTS pairs
            // with entry i of SOURCE_TEMPLATES in getTemplate.
            if (line.startsWith("LIST_ANIME_HOST:"))
                SOURCE_HOSTS = line.substring(16).split(";");
            if (line.startsWith("LIST_ANIME_LINK:"))
                SOURCE_LINKS = line.substring(16).split(";");
            // A value that is not an integer is logged and leaves hostDelayAds unchanged.
            if (line.startsWith("HOST_DELAY_ADS:")) {
                try {
                    AppConfig.hostDelayAds = Integer.parseInt(line.substring(15));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The update is all or nothing: "0;1" becomes {0, 1}, but if any entry fails to parse,
            // SOURCE_TEMPLATES keeps its previous array.
            if (line.startsWith("LIST_ANIME_TEMPLATE:")) {
                String[] tempList = line.substring(20).split(";");
                int[] tempInts = new int[tempList.length];
                try {
                    for (int i = 0; i < tempList.length; i++) {
                        tempInts[i] = Integer.parseInt(tempList[i]);
                    }
                    SOURCE_TEMPLATES = tempInts;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (line.startsWith("LINK:"))
                AppConfig.appLink = line.substring(5);
        }
    }

    /**
     * Adds stream URLs for one episode to a server entry and returns it, creating a "Default"
     * entry for episodeLink when none is passed. URLs are appended to the existing list, and
     * whatever was added before an exception stays there.
     */
    public AnimeInfo.ServerLink fillServers(AnimeInfo.ServerLink animeServerInfo, String animeName, String episodeName, String episodeLink) {
        if (animeServerInfo == null) {
            animeServerInfo = new AnimeInfo.ServerLink();
            animeServerInfo.name = "Default";
            animeServerInfo.link = episodeLink;
        }
        try {
            int sourceRank = getTemplate(episodeLink);
            Element doc, element;
            // Template 0: every anchor inside the element with id "episode-servers" supplies its
            // data-ep-url, or its href when that is empty. Anchors with neither are skipped.
            if (sourceRank == 0) {
                doc = new HtmlSource(episodeLink).getDocument().body();
                element = doc.getElementById("episode-servers");
                Elements servers = element.getElementsByTag("a");
                for (Element server : servers) {
                    String link = server.attr("data-ep-url").trim();
                    if (AppConfig.isNullOrEmpty(link))
                        link = server.attr("href").trim();
                    if (!AppConfig.isNullOrEmpty(link))
                        animeServerInfo.urls.add(link);
                }
            } else if (sourceRank == 1) {
                // The episode link is URL-decoded only when it contains no "?", so links that
                // already carry a query string are fetched as given.
                if (!episodeLink.contains("?"))
                    episodeLink = URLDecoder.decode(episodeLink, "UTF-8");
                doc = new HtmlSource(episodeLink).getDocument().body();

                // Template 1 looks up eight data-type values. For each one, the first matching
                // element's data-code is placed into a fixed embed URL pattern, so at most eight
                // URLs are added, always in this order.
                Element shahiid = doc.getElementsByAttributeValue("data-type", "Shahiid-anime").first();
                Element rapidvideo = doc.getElementsByAttributeValue("data-type", "rapidvideo").first();
                Element openload = doc.getElementsByAttributeValue("data-type", "openload").first();
                Element mp4upload = doc.getElementsByAttributeValue("data-type", "mp4upload").first();
                Element sendvid = doc.getElementsByAttributeValue("data-type", "Sendvid").first();
                Element tunepk = doc.getElementsByAttributeValue("data-type", "TunePk").first();
                Element okru = doc.getElementsByAttributeValue("data-type", "Okru").first();
                Element streamango = doc.getElementsByAttributeValue("data-type", "Streamango").first();
                String link;
                if (shahiid != null) {
                    link = "https://file-upload.com/embed-" + shahiid.attr("data-code") + ".html";
                    if (!link.contains("?"))
                        link = URLDecoder.decode(link, "UTF-8");
                    animeServerInfo.urls.add(link);
                }
                if (rapidvideo != null) {
                    link = "https://rapidvideo.com/embed/" + rapidvideo.attr("data-code");
                    if (!link.contains("?"))
                        link = URLDecoder.decode(link, "UTF-8");
                    animeServerInfo.urls.add(link);
                }
                if (openload != null) {
                    link = "https://openload.co/embed/" + openload.attr("data-code");
                    if (!link.contains("?"))
                        link = URLDecoder.decode(link, "UTF-8");
                    animeServerInfo.urls.add(link);
                }
                if (mp4upload != null) {
                    link = "https://www.mp4upload.com/embed-" + mp4upload.attr("data-code") + ".html";
                    if (!link.contains("?"))
                        link = URLDecoder.decode(link, "UTF-8");
                    animeServerInfo.urls.add(link);
                }
                if (sendvid != null) {
                    link = "http://sendvid.com/embed/" + sendvid.attr("data-code");
                    if (!link.contains("?"))
                        link = URLDecoder.decode(link, "UTF-8");
                    animeServerInfo.urls.add(link);
                }
                if (tunepk != null) {
                    link = "https://tune.pk/video/" + tunepk.attr("data-code");
                    if (!link.contains("?"))
                        link = URLDecoder.decode(link, "UTF-8");
                    animeServerInfo.urls.add(link);
                }
                if (okru != null) {
                    link = "https://ok.ru/videoembed/" + okru.attr("data-code");
                    if (!link.contains("?"))
                        link = URLDecoder.decode(link, "UTF-8");
                    animeServerInfo.urls.add(link);
                }
                if (streamango != null) {
                    link = "https://streamango.com/f/" + streamango.attr("data-code");
                    if (!link.contains("?"))
                        link = URLDecoder.decode(link, "UTF-8");
                    animeServerInfo.urls.add(link);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return animeServerInfo;
    }

    /**
     * Restores a backup map into preferences. The five lists are merged only before the first
     * sync, and the remaining keys are written through one shared editor that is committed at the
     * end. task, when not null, must implement Main.ProgressCallback, which receives 50, 60 and
     * 80.
     */
    public void importPreferences(HashMap<String, ?> pref, AsyncTask task) {
        if (pref == null) return;
        try {
            if (!AppConfig.getInstance().hasSynced(MyApplication.getContext())) {
                AppConfig.getInstance().mergeList(pref, "FAVORITES");
                AppConfig.getInstance().mergeList(pref, "FOLLOW");
                AppConfig.getInstance().mergeList(pref, "BLOCK");
                AppConfig.getInstance().mergeList(pref, "DOWNLOAD");
                AppConfig.getInstance().mergeList(pref, "RECENT");
            }
            if (task != null) ((Main.ProgressCallback) task).updateProgress(50);
            ThreadPoolExecutor executor = new ThreadPoolExecutor(AppConfig.corePoolSize, AppConfig.maxPoolSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            // Collects the ids from all five lists; only "ANIME-" records whose id is in this
            // combined list are imported.
            ArrayList<String> ids = AppConfig.getInstance().getListStore().getList("FAVORITES");
            ids.addAll(AppConfig.getInstance().getListStore().getList("FOLLOW"));
            ids.addAll(AppConfig.getInstance().getListStore().getList("BLOCK"));
            ids.addAll(AppConfig.getInstance().getListStore().getList("DOWNLOAD"));
            ids.addAll(AppConfig.getInstance().getListStore().getList("RECENT"));
            AppConfig.getInstance().getListStore();
            final SharedPreferences.Editor editor = PrefsHelper.edit();
            Set<String> keys = pref.keySet();
            String[] kA = keys.toArray(new String[0]);
            int index = 0;
            for (String k : kA) {
                final String key = kA[index];
                final Object value = pref.get(key);
                if (key.startsWith("ANIME-")) {
                    if (ids.contains(key.replaceFirst("ANIME-", ""))) {
                        // Record imports run on the pool. An id that is already stored is
                        // overwritten with the parsed backup unless it is in DOWNLOAD, and an id
                        // that is not stored gets the raw JSON string.
                        executor.execute(() -> {
                            String json = (String) value;
                            try {
                                String animeId = key.replaceFirst("ANIME-", "");
                                ArrayList<String> downloads = AppConfig.getInstance().getListStore().getList("DOWNLOAD");
                                if (AnimeStorage.exists(animeId)) {
                                    if (!downloads.contains(animeId)) {
                                        AnimeInfo anime = AnimeStorage.fromJson(json);
                                        if (anime != null && !anime.id.isEmpty())
                                            AnimeStorage.saveTo(anime, editor);
                                    }
                                } else {
                                    editor.putString("ANIME-" + animeId, json);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } else {
                    // Other keys are skipped when the list store reports holding them. Otherwise
                    // the value is tried as an Integer, then a Boolean, then a String, moving on
                    // only after a ClassCastException.
                    if (AppConfig.getInstance().getListStore() == null || !AppConfig.getInstance().getListStore().contains(key)) {
                        try {
                            editor.putInt(key, (Integer) value);
                        } catch (ClassCastException ce) {
                            try {
                                editor.putBoolean(key, (Boolean) value);
                            } catch (ClassCastException ce1) {
                                try {
                                    editor.putString(key, (String) value);
                                } catch (ClassCastException ce2) {
                                    ce2.printStackTrace();
                                }
                            }
                        }
                    }
                }
                index++;
            }
            if (task != null) ((Main.ProgressCallback) task).updateProgress(60);
            // No new tasks are accepted after shutdown. commit runs once the pool has finished or
            // three minutes have passed, whichever comes first.
            executor.shutdown();
            executor.awaitTermination(3, TimeUnit.MINUTES);
            if (task != null) ((Main.ProgressCallback) task).updateProgress(80);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved email (empty string if none) from the "AnimeArabicInfo" preferences, imports
     * that account's backup without progress reporting, and then records the sync state.
     */
    public void startSync(Context context) {
        SharedPreferences pref = context.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
        final String email = pref.getString("Email", "");
        HashMap<String, ?> prefs = AppConfig.loadBackup("AnimeArabic", email);
        importPreferences(prefs, null);
        AppConfig.saveSyncState("AnimeArabic", email);
        AppConfig.getInstance().updateSync(context, false);
    }

    /**
     * Requires API 23 for getSystemService(Class). The job is kept at least 10800000 ms (3 hours)
     * and at most 18000000 ms (5 hours) before it runs.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleSync(Context context) {
        ComponentName jobService = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, jobService);
        builder.setMinimumLatency(10800000L);
        builder.setOverrideDeadline(18000000L);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            // Every job of this app is cancelled first, so only this single job with id 0 remains.
            // A failure to cancel is logged and scheduling still goes ahead.
            scheduler.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        scheduler.schedule(builder.build());
    }
}
