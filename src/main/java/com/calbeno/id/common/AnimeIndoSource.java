/*
 * Scrapes an anime website for its catalogue, series details, episode lists and player links, and
 * refreshes stored series so new episodes can be flagged and notified. The public static fields
 * hold the host settings, and loadRemoteConfig overwrites them from a remote text file;
 * findHostFlag, getAnimeList, loadAnimeDetail and resolveServerLinks all read them, so the config
 * is best loaded before any scraping. When enabled, loadAnimeDetail and getAnimeList first try
 * JSON from a helper host and fall back to parsing HTML. The catalogue is cached in
 * AppConfig.animeList, and AppConfig.loadingList tells other callers that a load is already
 * running. syncPreferences restores a backup map into shared preferences, and scheduleJob and
 * cancelJobs manage the background check job.
 */
package com.calbeno.id.common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.HtmlSource;
import com.calbeno.MyApplication;
import com.calbeno.PrefsHelper;
import com.calbeno.id.activity.ProgressActivity;
import com.calbeno.id.notifications.AnimeJobService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.menu.AnimeInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Kept as one lazily created instance, while the host settings live in static fields that every
 * instance shares.
 */
public class AnimeIndoSource {

    private static AnimeIndoSource instance;

    public static final String[] sortOptions = new String[]{"title", "popular", "latest", "update"};
    public static final List<String> adultGenres = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");
    /**
     * Returns the list template number for the URL's host, or 0 when no entry matches. The host is
     * first normalised: https becomes http, and a leading "www" or "www" plus one digit after the
     * slashes is dropped. With the default empty hostList, split yields one empty string and
     * contains("") is true, so every host is rewritten to baseUrl before the lookup. Returning 0
     * by default means unmatched hosts are parsed with the template-0 rules used elsewhere in this
     * class.
     */
    public static int findHostFlag(String url) {
        String host = AppConfig.getHost(url, defaultHost).replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//");
        for (String h : hostList.split(";")) {
            if(host.contains(h)) {
                // An old host is mapped onto the current baseUrl, so URLs saved before a domain
                // move still match an entry of hostUrls.
                host = host.replaceAll(hostPattern, baseUrl).replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//");
                break;
            }
        }
        for(int i = 0; i < hostUrls.length; i++) {
            // hostUrls and listTemplates are parallel arrays, and the same normalisation is
            // applied to both sides so that scheme or www differences don't block a match.
            if(hostUrls[i].replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//").equalsIgnoreCase(host)) return listTemplates[i];
        }
        return 0;
    }

    public static AnimeIndoSource getInstance() {
        if(instance == null) {
            instance = new AnimeIndoSource();
        }
        return instance;
    }

    /**
     * Returns true when the series already has an unseen update or a new latest episode was just
     * found. Any exception, including get(0) on an empty refreshed episode list, ends in the catch
     * and returns false.
     */
    public boolean refreshAnime(String url) {
        try {
            AnimeInfo oldInfo = AnimeStorage.load(url);
            // An update flag that is already set is kept until something else clears it, so no
            // network request is made.
            if(oldInfo.hasUpdate) return true;

            // An empty stored URL means the series was never resolved, so a fresh lookup is run
            // and no update is reported yet.
            if(oldInfo.url.isEmpty()) {
                fetchAnimeInfo(url);
                return false;
            }

            loadAnimeDetail(url, oldInfo, oldInfo.url);

            // loadAnimeDetail refreshed oldInfo in place, so this is the freshly fetched newest
            // name. The load below reads the copy held in storage for comparison.
            String oldLatest = oldInfo.episodes.get(0).name;
            AnimeInfo info = AnimeStorage.load(url);

            // An update is reported only when both names are known and they differ, ignoring case.
            // An empty fetched name never triggers a notification.
            if(info.episodes.size() > 0 && !oldLatest.isEmpty() && !oldLatest.equalsIgnoreCase(info.episodes.get(0).name)) {
                AppConfig.getInstance().notifyNewEpisode(oldInfo);
                oldInfo.hasUpdate = true;
                AnimeStorage.save(oldInfo);
            }
            // The aired value is recorded per source and series URL on every successful refresh,
            // whether or not an update was found.
            AppConfig.saveAiredDate(AppConfig.getInstance().getCurrentSource(), url, oldInfo.aired);

            return oldInfo.hasUpdate;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * cancelAll removes every job this app has scheduled, not just the one created by scheduleJob.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancelAll();
    }

    /**
     * Always returns the object, and an empty url afterwards means the lookup failed. title starts
     * as the URL because the detail host request sends the title. With a null pageUrl only a
     * linkMap entry can supply the page.
     */
    public AnimeInfo fetchAnimeInfo(String url) {
        // Callers can tell failure only by an empty url, so the object is built before any request
        // that could throw.
        AnimeInfo info = new AnimeInfo();
        info.title = url;
        try {

            loadAnimeDetail(url, info, null);

            if(!info.url.isEmpty()) {
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Fills info with details and episodes, first from the detail host's JSON and otherwise by
     * scraping the series page. The url parameter is used as the series key and title: it is
     * matched against catalogue titles and stripped from episode link texts. Fields that the
     * scrape does not read (type, altTitle, studio and the two date fields) keep their previous
     * values through the seeded locals. The result is saved only for series not yet in storage.
     */
    public void loadAnimeDetail(String url, AnimeInfo info, String pageUrl) {
        String synopsis = "";
        String rating = "";
        String type = "";
        String genre = "";
        String altTitle = "";
        String status = "";
        String studio = "";
        String poster = "";
        String aired = "";
        String progress = "";
        String last_episode = "";
        String last_episode_date = "";
        String last_update = "";

        // Acts as a one-hour cache (3600000 ms = 60 × 60 × 1000). It applies only when episodes
        // are already loaded, so an empty entry is always refetched.
        if(System.currentTimeMillis() - info.fetchedAt < 3600000 && info.episodes.size() > 0) {
            return;
        }
        // The locals are seeded from info so that a failed or partial scrape writes the old values
        // back at the end instead of blanks.
        synopsis = info.synopsis;
        rating = info.rating;
        type = info.type;
        genre = info.genre;
        altTitle = info.altTitle;
        status = info.status;
        studio = info.studio;
        poster = info.poster;
        aired = info.aired;
        progress = info.latestEpisode;
        last_episode = info.latestEpisodeUrl;
        last_episode_date = info.lastEpisodeDate;
        last_update = info.lastDate;

        url = url.trim();

        List<AnimeInfo.Episode> episodes = new ArrayList<>();
        try {
            if(AppConfig.useDetailHost) {
                // The request sends the source name, the encoded stored page URL and info.title.
                // It is not sent the trimmed url parameter.
                String js = AppConfig.fetchText(String.format(AppConfig.detailHostFormat, "AnimeIndo", AppConfig.encodeUrl(info.url), info.title), 20000);
                if (js != null && !js.isEmpty()) {
                    AnimeInfo ani = AnimeStorage.fromJson(js);
                    // A reply is used only if it carries episodes; otherwise control falls through
                    // to HTML scraping. Each empty field in the reply keeps the value info already
                    // had.
                    if (ani.episodes != null && ani.episodes.size() > 0) {
                        info.synopsis = AppConfig.isEmpty(ani.synopsis) ? info.synopsis : ani.synopsis;
                        info.rating = AppConfig.isEmpty(ani.rating) ? info.rating : ani.rating;
                        info.type = AppConfig.isEmpty(ani.type) ? info.type : ani.type;
                        info.genre = AppConfig.isEmpty(ani.genre) ? info.genre : ani.genre;
                        info.altTitle = AppConfig.isEmpty(ani.altTitle) ? info.altTitle : ani.altTitle;
                        info.poster = AppConfig.isEmpty(ani.poster) ? info.poster : ani.poster;

                        info.url = AppConfig.isEmpty(ani.url) ? info.url : ani.url;
                        info.hasUpdate = false;
                        info.aired = AppConfig.isEmpty(ani.aired) ? info.aired : ani.aired;
                        info.status = AppConfig.isEmpty(ani.status) ? info.status : ani.status;
                        info.studio = AppConfig.isEmpty(ani.studio) ? info.studio : ani.studio;

                        info.latestEpisode = AppConfig.isEmpty(ani.latestEpisode) ? info.latestEpisode : ani.latestEpisode;
                        info.latestEpisodeUrl = AppConfig.isEmpty(ani.latestEpisodeUrl) ? info.latestEpisodeUrl : ani.latestEpisodeUrl;
                        info.lastEpisodeDate = AppConfig.isEmpty(ani.lastEpisodeDate) ? info.lastEpisodeDate : ani.lastEpisodeDate;
                        info.lastDate = AppConfig.isEmpty(ani.lastDate) ? info.lastDate : ani.lastDate;

                        info.episodes.clear();
                        info.episodes.addAll(ani.episodes);

                        // Only series not yet in storage are saved here; stored ones are saved by
                        // callers such as refreshAnime.
                        if (!AnimeStorage.isStored(url)) AnimeStorage.save(info);

                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String requesturl = "";
        // linkMap maps a key to URLs, one per host. Only the last one is used, with the hostUrls
        // entry at the same index. For a 2-element array, urls[1] is resolved against hostUrls[1].
        if(AppConfig.linkMap.containsKey(url)) {
            String[] urls = AppConfig.linkMap.get(url);
            requesturl = AppConfig.resolveUrl(hostUrls[urls.length - 1], urls[urls.length - 1]);
        } else {
            requesturl = pageUrl;
        }
        // Nothing changes when neither the map nor pageUrl yields a URL.
        if (AppConfig.isEmpty(requesturl)) return;

        // A page URL on an old host is replaced by the catalogue entry whose title equals url.
        // getAnimeList may block for up to 30 s while another caller is loading the list.
        if (AppConfig.containsAny(requesturl, AnimeIndoSource.hostList, ";")) {
            List<AnimeInfo> list = getInstance().getAnimeList();
            for (AnimeInfo el : list) {
                if (el.title.equalsIgnoreCase(url)) {
                    requesturl = el.url;
                    break;
                }
            }
        }

        try {
            String host = AppConfig.getHost(requesturl, AnimeIndoSource.defaultHost);
            // Only template 0 is parsed. For any other template no fields are read, so the final
            // assignments write back the seeded values, and only url, hasUpdate and fetchedAt
            // change.
            int template = findHostFlag(requesturl);
            if(template == 0) {
                requesturl = requesturl.replaceAll(hostPattern, baseUrl);
                // Episode pages are mapped to the series page by cutting "-episode-" and
                // everything after it, then inserting "/anime" after defaultHost. For example,
                // defaultHost + "/show-episode-12/" becomes defaultHost + "/anime/show".
                if(!requesturl.contains("/anime/")) {
                    String animeUrl = requesturl.replaceAll("-episode-.*", "").replace(defaultHost, defaultHost + "/anime");
                    if(!AppConfig.urlExists(animeUrl)) {
                        // the episode page links back to the series page
                        Element div = new HtmlSource(requesturl).getDocument().getElementsByClass("btn-ep-nav").first();
                        // If several navigation links contain "/anime/", the last one wins.
                        for (Element a : div.getElementsByTag("a")) {
                            if (a.attr("href").contains("/anime/"))
                                animeUrl = AppConfig.resolveUrl(host, a.attr("href").trim());
                        }
                    }
                    requesturl = animeUrl;
                }

                // A missing class makes first() return null and the next call throw. The catch
                // below then leaves the seeded values and the old episode list, but info.url still
                // gets the rewritten requesturl.
                Element body = new HtmlSource(requesturl).getDocument().body();
                Element img_el = body.getElementsByClass("background-cover").first();

                Elements description = body.getElementsByClass("col descanm").first().getElementsByTag("p");
                Elements elements = body.getElementsByClass("animegenre").first().getElementsByTag("a");
                Element ratingGraph = body.getElementsByClass("series-rating").first();
                Element contentElement = body.getElementsByClass("series-details").first();

                // Genre link texts are joined with ", ", and paragraphs are joined with newlines,
                // starting from empty so that old values are replaced.
                genre = "";
                for (Element el : elements) {
                    if (!AppConfig.isEmpty(genre)) genre += ", ";
                    genre += el.text().trim();
                }
                synopsis = "";
                for (Element el : description) {
                    if (!AppConfig.isEmpty(synopsis)) synopsis += "\n";
                    synopsis += el.text().trim();
                }
                // If several detail rows contain "Airing", the last one wins. Texts like
                // "Currently Airing" line up with statusOptions.
                for (Element el : contentElement.children()) {
                    String ss = el.text().trim();
                    if(ss.contains("Airing")) status = ss;
                }

                // The rating is the width percentage of a bar divided by 10. A style of
                // "background-size: 85%" gives "85", then 8.5 and "8.5/10". If the text left over
                // doesn't parse as a number, the rating becomes "0/10". With no background-size,
                // the seeded rating is kept.
                String str = ratingGraph.attr("style").trim();
                if(str.contains("background-size")) {
                    str = str.replaceAll("background-size:[ ]", "").replaceAll("%.*", "");
                    try {
                        float curRating = Float.valueOf(str) / 10f;
                        rating = curRating + "/10";
                    } catch (Exception e) {
                        rating = "0/10";
                    }
                }

                // Extracts the address inside url('…') or url("…"). For "background-image:
                // url('/img/a.jpg')" this gives "/img/a.jpg", which is then resolved against the
                // page host.
                str = img_el.attr("style").trim();
                if(str.contains("url")) {
                    poster = str.replaceAll(".*url\\(['\"]", "").replaceAll("['\"]\\)", "");
                }
                poster = AppConfig.resolveUrl(host, poster);

                // aired is cleared so that, after the scrape, it falls back to the first episode's
                // date further down.
                aired = "";
                Element episodeContainer = body.getElementsByClass("list-episode").first();
                if(episodeContainer != null) {
                    for(Element e : episodeContainer.getElementsByClass("episodes")) {
                        Element episodeA = e.getElementsByTag("a").first();
                        Element episodeTm = e.getElementsByClass("col-3").first();
                        // The series title is removed from the link text, so "Show Episode 5" with
                        // url "Show" becomes "Episode 5". A text left empty names a movie entry.
                        String ep = episodeA.text().trim().replace(url, "").trim();
                        if(ep.isEmpty()) ep = "Movie";
                        String lnk = episodeA.attr("href").trim();
                        lnk = AppConfig.resolveUrl(host, lnk);
                        String time = episodeTm.text().trim();

                        AnimeInfo.Episode episode = new AnimeInfo.Episode();
                        episode.name = ep;
                        episode.url = lnk;
                        episode.date = time;
                        // Each episode gets a single "Default" server that points at the episode
                        // page; resolveServerLinks can expand it into player links.
                        AnimeInfo.Server server = new AnimeInfo.Server();
                        server.name = "Default";
                        server.url = lnk;
                        episode.servers.add(server);
                        episodes.add(episode);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The stored list is replaced only when the scrape found episodes, so a failed page keeps
        // the old list.
        if(episodes.size() > 0) {
            info.episodes.clear();
            info.episodes.addAll(episodes);
        }

        info.synopsis = synopsis;
        info.rating = rating;
        info.type = type;
        info.genre = genre;
        info.altTitle = altTitle;
        info.poster = poster;
        info.url = requesturl;
        info.hasUpdate = false;
        info.aired = aired;
        info.status = status;
        info.studio = studio;
        info.lastEpisodeDate = last_episode_date;
        info.lastDate = last_update;
        // Sets the timestamp that the one-hour check at the top of this method reads.
        info.fetchedAt = System.currentTimeMillis();

        // Index 0 is taken as the latest episode, which assumes the page lists the newest episode
        // first.
        if(info.episodes.size() > 0) {
            progress = info.episodes.get(0).name;
            last_episode = info.episodes.get(0).url;
            if(AppConfig.isEmpty(info.aired)) {
                info.aired = info.episodes.get(0).date;
            }
        }
        info.latestEpisode = progress;
        info.latestEpisodeUrl = last_episode;
        // Saves only when there is a key, fresh episodes were scraped, and the series is not
        // already stored.
        if(!AppConfig.isEmpty(url) && episodes.size() > 0 && !AnimeStorage.isStored(url)) {
            AnimeStorage.save(info);
        }
    }

    /**
     * Returns the shared catalogue, loading it once and caching it in AppConfig.animeList. Another
     * caller may already be loading it, shown by loadingList; in that case this call polls once a
     * second for up to 30 checks (30000 ms). The load tries the list host's JSON, then scrapes
     * each configured host. loadingList is cleared on every exit path, so after a failed load the
     * next call tries again.
     */
    public List<AnimeInfo> getAnimeList() {
        if(AppConfig.animeList.size() == 0 && AppConfig.loadingList) {
            try {
                int t = 0;
                while (t < 30000) {
                    if (AppConfig.animeList.size() != 0) break;
                    Thread.sleep(1000);
                    t += 1000;
                }
                if (AppConfig.animeList.size() > 0) {
                    AppConfig.loadingList = false;
                    return AppConfig.animeList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(AppConfig.animeList.size() == 0) {
            // The flag is set before loading so that concurrent callers wait in the poll loop
            // instead of starting a second load.
            AppConfig.loadingList = true;
            try {
                if(AppConfig.useListHost) {
                    String js = AppConfig.fetchText(String.format(AppConfig.listHostFormat, "AnimeIndo", AppConfig.encodeUrl(listLinks[0])), 20000);
                    if (js != null && !js.isEmpty()) {
                        List<AnimeInfo> ani = AnimeStorage.listFromJson(js);
                        if (ani != null && ani.size() > 0) {
                            // The HashSet drops entries that AnimeInfo's equals treats as the
                            // same. The list is then sorted by title, because a set has no order.
                            Set<AnimeInfo> hs = new HashSet<>();
                            hs.addAll(ani);
                            AppConfig.animeList.clear();
                            AppConfig.animeList.addAll(hs);
                            Collections.sort(AppConfig.animeList, (lhs, rhs) -> lhs.title.compareTo(rhs.title));

                            AppConfig.loadingList = false;
                            return AppConfig.animeList;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<AnimeInfo> anime = new ArrayList<>();

            List<String> favlist = AppConfig.getInstance().getSourceStore(AppConfig.getInstance().getCurrentSource()).getList("FAVORITES");
            List<String> followlist = AppConfig.getInstance().getSourceStore(AppConfig.getInstance().getCurrentSource()).getList("FOLLOW");
            // Hosts with an empty list link, or a template other than 0, add nothing. With the
            // defaults, only the first host is scraped.
            for(int host = 0; host < hostUrls.length; host++) {
                try {
                    String defaultUrl = hostUrls[host];
                    String link = listLinks[host];
                    if (AppConfig.isEmpty(link)) continue;
                    if(listTemplates[host] == 0) {
                        Element body = new HtmlSource(link).loadDocument().body();
                        Elements items = body.getElementsByClass("list-anime");
                        for (Element el : items) {
                            Element a = el.getElementsByClass("title").first();
                            String title = a.text().trim();
                            String url = el.attr("href").trim();
                            // Each catalogue URL is resolved against defaultHost, not against the
                            // host of the list being read.
                            url = AppConfig.resolveUrl(defaultHost, url);

                            if (AppConfig.isEmpty(title) || AppConfig.isEmpty(url)) continue;
                            AnimeInfo info = new AnimeInfo();
                            info.title = title;
                            info.url = url;
                            // The favorite and follow flags are matched by title against the
                            // current source's stored lists.
                            info.favorite = favlist.contains(title);
                            info.follow = followlist.contains(title);

                            boolean isExist = false;
                            // Entries are de-duplicated by exact URL across all hosts, so the
                            // first host that lists a series wins.
                            for (AnimeInfo a2 : anime) {
                                if (a2.url.contentEquals(info.url)) {
                                    isExist = true;
                                }
                            }
                            if (!isExist) anime.add(info);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // String.compareTo sorts by character code, so titles starting with a capital letter
            // come before ones starting with a lowercase letter.
            Collections.sort(anime, (lhs, rhs) -> lhs.title.compareTo(rhs.title));
            AppConfig.animeList.clear();
            AppConfig.animeList.addAll(anime);
        }

        AppConfig.loadingList = false;
        return AppConfig.animeList;
    }

    /**
     * Adds the player iframe links found on an episode page to the server's links and returns that
     * server. A null server is replaced by a "Default" one for eng_url. Hosts other than template
     * 0 return the server unchanged.
     */
    public AnimeInfo.Server resolveServerLinks(AnimeInfo.Server server, String url, String referer, String eng_url) {
        if(server == null) {
            server = new AnimeInfo.Server();
            server.name = "Default";
            server.url = eng_url;
        }

        try {

            int template = findHostFlag(eng_url);
            if(template == 0) {
                // A URL without a query string is URL-decoded first, as UTF-8.
                if(!eng_url.contains("?")) eng_url = URLDecoder.decode(eng_url, "UTF-8");

                Element main = new HtmlSource(eng_url).getDocument();
                Elements scripts = main.getElementsByTag("script");

                // The script whose src is fetched is the last one, or the one before it when the
                // last lacks data-minify="1".
                Element lastScript = scripts.last();
                if(!"1".equalsIgnoreCase(lastScript.attr("data-minify"))) {
                    lastScript = scripts.get(scripts.size() - 2);
                }
                String js = lastScript.attr("src").trim();
                js = new HtmlSource(js).getText(false);
                String key = "";
                // The key is the text between this marker and the next quote; 17 is the marker's
                // length. If the marker is not found, the key stays empty and the requests below
                // are still sent.
                int keyIndex = js.indexOf("'jablaycirebon':'");
                if(keyIndex > 0) {
                    int endp = js.indexOf("'", keyIndex + 17);
                    key = js.substring(keyIndex + 17, endp);
                }

                String ajax = defaultHost + "/wp-admin/admin-ajax.php";
                // One AJAX post is made per player button, using its data-post and data-nume
                // values plus the key, with the episode URL as HtmlSource's second argument.
                // Buttons whose reply has no iframe are skipped, and duplicate links are added
                // only once.
                for(Element a : main.getElementsByClass("the-button")) {
                    String postId = a.attr("data-post").trim();
                    String serverId = a.attr("data-nume").trim();
                    String data = "action=player_ajax&post=%s&nume=%s&jablaycirebon=%s";
                    String result = new HtmlSource(ajax, eng_url).post(String.format(new Locale("en"), data, postId, serverId, key));
                    Element videos = Jsoup.parseBodyFragment(result).getElementsByTag("iframe").first();
                    if(null != videos) {
                        String link = videos.attr("src").trim();
                        link = AppConfig.resolveUrl("https://", link);
                        if(!server.links.contains(link)) server.links.add(link);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return server;
    }

    /**
     * Reads "NAME:value" lines from the remote config file, where each substring offset equals the
     * prefix length (for example 9 for "USE_HOST:"). Yes/no settings are true only for "YES",
     * ignoring case. Lines are applied in file order, so HOST_FORMAT_OLD must come before
     * HOST_URL_CHANGE to affect it.
     */
    public void loadRemoteConfig() {
        String configTvt = AppConfig.fetchText(configFile, 5000);
        for(String ln : configTvt.split("\n")) {
            if(ln.startsWith("EXCEPT_LINK:")) {
                AppConfig.exceptLink = ln.substring(12);
            }
            if(ln.startsWith("VIDEOS_SUPPORT:")) {
                AppConfig.videosSupport = ln.substring(15);
            }

            if(ln.startsWith("EXCEPT_TEXT:")) {
                AppConfig.exceptText = ln.substring(12);
            }
            if(ln.startsWith("USE_HOST:")) {
                AppConfig.useHost = ln.substring(9).equalsIgnoreCase("YES");
            }

            if(ln.startsWith("HOST_FORMAT_OLD:")) {
                hostPattern = ln.substring(16);
            }
            // Rewrites the first part of each URL setting that matches the current hostPattern
            // onto the new base URL.
            if(ln.startsWith("HOST_URL_CHANGE:")) {
                baseUrl = ln.substring(16);
                animeListFormat = animeListFormat.replaceFirst(hostPattern, baseUrl);
                genrePageFormat = genrePageFormat.replaceFirst(hostPattern, baseUrl);
                siteUrl = siteUrl.replaceFirst(hostPattern, baseUrl);
                defaultHost = defaultHost.replaceFirst(hostPattern, baseUrl);
                genrePageFormat = genrePageFormat.replaceFirst(hostPattern, baseUrl);
                altHost = altHost.replaceFirst(hostPattern, baseUrl);
            }
            if(ln.startsWith("HOST_LIST_OLD:")) {
                hostList = ln.substring(14);
            }

            if(ln.startsWith("USE_LIST_HOST:")) {
                AppConfig.useListHost = ln.substring(14).equalsIgnoreCase("YES");
            }
            if(ln.startsWith("USE_HOST_REDIRECT:")) {
                AppConfig.useHostRedirect = ln.substring(18).equalsIgnoreCase("YES");
            }
            if(ln.startsWith("USE_HOST_WEB:")) {
                AppConfig.useHostWeb = ln.substring(13).equalsIgnoreCase("YES");
            }
            if(ln.startsWith("USE_DETAIL_HOST:")) {
                AppConfig.useDetailHost = ln.substring(16).equalsIgnoreCase("YES");
            }
            if(ln.startsWith("AUTO_SYNC:")) {
                AppConfig.autoSync = ln.substring(10).equalsIgnoreCase("YES");
            }

            // LIST_ANIME_HOST, LIST_ANIME_LINK and LIST_ANIME_TEMPLATE fill parallel arrays that
            // are read by index, so their entries must stay in the same order.
            if(ln.startsWith("LIST_ANIME_HOST:")) {
                hostUrls = ln.substring(16).split(";");
            }
            if(ln.startsWith("LIST_ANIME_LINK:")) {
                listLinks = ln.substring(16).split(";");
            }
            // A value that is not a number is logged, and the previous delay is kept.
            if(ln.startsWith("HOST_DELAY_ADS:")) {
                try {
                    AppConfig.adsDelay = Integer.parseInt(ln.substring(15));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A single bad number discards the whole line, and the previous template array stays
            // in use.
            if(ln.startsWith("LIST_ANIME_TEMPLATE:")) {
                String[] listData = ln.substring(20).split(";");
                try {
                    int[] ListInt = new int[listData.length];
                    for(int i = 0; i < listData.length; i++) {
                        ListInt[i] = Integer.parseInt(listData[i]);
                    }
                    listTemplates = ListInt;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(ln.startsWith("LINK:")) {
                AppConfig.appLink = ln.substring(5);
            }
        }
    }

    public static String baseUrl = "https://animeindo.fun";
    /**
     * A ";"-separated list of host fragments; an empty value makes findHostFlag map every host
     * onto baseUrl.
     */
    public static String hostList = "";
    /**
     * Matches a scheme plus host, including any port, so that replaceAll can swap the host for
     * baseUrl while keeping the path.
     */
    public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";

    /**
     * Takes, in order: page number, order, status, type and genre.
     */
    public static String animeListFormat = "https://animeindo.fun/anime-list/page/%d/?order=%s&status=%s&type=%s&genre[]=%s";
    public static String siteUrl = "https://animeindo.fun";
    public static String defaultHost = "https://animeindo.fun";
    /**
     * Takes a genre slug, then a page number.
     */
    public static String genrePageFormat = "https://animeindo.fun/genres/%s/page/%d";
    public static String altHost = "";

    public static String configFile = AppConfig.configBaseUrl + "indo.tvt";

    public static String mapFile = AppConfig.mapBaseUrl + "map_indo.tvt";

    /**
     * Index i of hostUrls, listLinks and listTemplates describes one host; an empty link means
     * that host has no catalogue page.
     */
    public static String[] hostUrls = new String[]{
            "https://animeindo.fun",
            "https://animeindo.to",
    };
    public static String[] listLinks = new String[]{
            "https://animeindo.fun/anime-list/?list=textmode",
            "",
    };
    public static int[] listTemplates = new int[] { 0, 0 };

    public static String[] statusOptions = new String[]{"Finished Airing", "Currently Airing"};
    public static String[] statusFilters = new String[]{"Finished Airing", "Currently Airing"};

    public static String[] typeOptions = new String[]{"TV", "Movie", "OVA", "Special", "ONA"};
    public static String[] typeFilters = new String[]{"TV", "Movie", "OVA", "Special", "ONA"};

    /**
     * genreNames and genreSlugs are parallel, so the name at index i uses the slug at the same
     * index.
     */
    public static String[] genreNames = new String[]{"Action", "Adventure", "Cars", "Comedy", "Dementia", "Demons", "Donghua", "Drama", "Ecchi", "Family", "Fantasy", "Game", "Harem", "Historical", "Horror", "Josei", "Kids", "Life", "Live Action", "Magic", "Martial Arts", "Mecha", "Military", "Music", "Mystery", "Parody", "Police", "Psychological", "Romance", "Samurai", "School", "Sci-Fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of Life", "Space", "Sports", "Super Power", "Supernatural", "Thriller", "Tokusatsu", "Vampire", "Yaoi"};
    public static String[] genreSlugs = new String[]{"action", "adventure", "cars", "comedy", "dementia", "demons", "donghua", "drama", "ecchi", "family", "fantasy", "game", "harem", "historical", "horror", "josei", "kids", "life", "live-action", "magic", "martial-arts", "mecha", "military", "music", "mystery", "parody", "police", "psychological", "romance", "samurai", "school", "sci-fi", "seinen", "shoujo", "shoujo-ai", "shounen", "shounen-ai", "slice-of-life", "space", "sports", "super-power", "supernatural", "thriller", "tokusatsu", "vampire", "yaoi"};

    /**
     * Restores a backup map: it restores the lists, writes per-series JSON on a worker pool, and
     * copies the other values into one shared editor. That editor is committed only after the pool
     * finishes or 3 minutes pass. Progress moves through 50, 60 and 80 when a task is given.
     */
    public void syncPreferences(HashMap<String, ?> all, AsyncTask syncTask) {
        if(null == all) return;

        try {
            // The lists are restored from the map only when cloud sync is off.
            if(!AppConfig.getInstance().isCloudSync(MyApplication.getContext())) {
                AppConfig.getInstance().restoreList(all, "FAVORITES");
                AppConfig.getInstance().restoreList(all, "FOLLOW");
                AppConfig.getInstance().restoreList(all, "BLOCK");
                AppConfig.getInstance().restoreList(all, "DOWNLOAD");
                AppConfig.getInstance().restoreList(all, "RECENT");
            }
            if(syncTask != null) ((ProgressActivity.SyncTask) syncTask).updateProgress(50);

            ThreadPoolExecutor animeThread = new ThreadPoolExecutor(AppConfig.corePoolSize,AppConfig.maxPoolSize,1, TimeUnit.MINUTES , new LinkedBlockingQueue<Runnable>());

            // Series JSON is restored only for names found in any of the five lists of the store.
            ArrayList<String> listedNames = AppConfig.getInstance().getStore().getList("FAVORITES");
            listedNames.addAll(AppConfig.getInstance().getStore().getList("FOLLOW"));
            listedNames.addAll(AppConfig.getInstance().getStore().getList("BLOCK"));
            listedNames.addAll(AppConfig.getInstance().getStore().getList("DOWNLOAD"));
            listedNames.addAll(AppConfig.getInstance().getStore().getList("RECENT"));
            AppConfig.getInstance().getStore();
            SharedPreferences.Editor editor = PrefsHelper.edit();

            String[] keys = all.keySet().toArray(new String[0]);
            for(String key : keys) {
                Object value = all.get(key);
                if(key.startsWith("ANIME-")) {
                    if(listedNames.contains(key.replaceFirst("ANIME-", ""))) {
                        animeThread.execute(() -> {
                                String json = (String) value;
                                try {
                                    String name = key.replaceFirst("ANIME-", "");
                                    ArrayList<String> down = AppConfig.getInstance().getStore().getList("DOWNLOAD");
                                    // A series that is already stored is overwritten unless it is
                                    // in the download list, so a downloaded local copy is kept. A
                                    // series that is not stored gets the raw JSON string.
                                    if(AnimeStorage.isStored(name)) {
                                        if(!down.contains(name)) {
                                            AnimeInfo info = AnimeStorage.fromJson(json);
                                            if(info != null && !info.title.isEmpty()) AnimeStorage.saveTo(info, editor);
                                        }
                                    } else {
                                        editor.putString("ANIME-" + name, json);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        );
                    }
                    // "ANIME-" keys never reach the generic copy below, even when they are not
                    // listed.
                    continue;
                }
                // Keys the store already holds keep their local value.
                if(AppConfig.getInstance().getStore() != null && AppConfig.getInstance().getStore().hasKey(key)) continue;
                // Each value is tried as Integer, then Boolean, then String. Any other type, such
                // as a Long or Float, is only logged and not copied.
                try {
                    editor.putInt(key, (Integer)value);
                } catch (ClassCastException e1) {
                    try {
                        editor.putBoolean(key, (Boolean)value);
                    } catch (ClassCastException e2) {
                        try {
                            editor.putString(key, (String)value);
                        } catch (ClassCastException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            }
            if(syncTask != null) ((ProgressActivity.SyncTask) syncTask).updateProgress(60);
            // No new tasks are accepted after shutdown. awaitTermination lets queued writes finish
            // before the commit, but waits at most 3 minutes.
            animeThread.shutdown();
            animeThread.awaitTermination(3L, TimeUnit.MINUTES);
            if(syncTask != null) ((ProgressActivity.SyncTask) syncTask).updateProgress(80);

            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules job 0 to run once, no earlier than 3 hours (10,800,000 ms) and at the latest after
     * 5 hours (18,000,000 ms). All of the app's jobs are cancelled first, so this becomes the only
     * pending job.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        builder.setMinimumLatency(3 * 3600 * 1000);
        builder.setOverrideDeadline(5 * 3600 * 1000);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        try {
            jobScheduler.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        jobScheduler.schedule(builder.build());
    }

    /**
     * Restores the backup stored under the "Email" preference, which defaults to empty. The backup
     * is then marked synced and the app data is reloaded without the second option.
     */
    public void syncUserData(Context context) {
        String userEmail = context.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getString("Email", "");
        syncPreferences(AppConfig.fetchBackup("AnimeIndo", userEmail), null);
        AppConfig.markSynced("AnimeIndo", userEmail);
        AppConfig.getInstance().reloadData(context, false);
    }

}
