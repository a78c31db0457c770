/*
 * Builds and refreshes a local anime catalogue by scraping one website's JSON list and HTML pages,
 * with optional proxy host endpoints tried first for the list and for per-title details.
 * loadConfig reads a remote text file of KEY:value lines into AppConfig flags and into the static
 * hosts, listLinks and templates arrays, which are read together by index in getTemplate,
 * loadAnimeList and fillAnimeDetails. fillAnimeDetails fills an AnimeInfo in place, and
 * refreshAnime compares its newest episode with the stored record to raise a new-episode
 * notification. resolveVideoSources loads an episode page and collects one iframe source per
 * source button. restoreSettings and syncAccount merge a downloaded backup into shared
 * preferences, restoring saved anime records on a thread pool.
 */
package com.calbeno.tr.common;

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
import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.PrefsHelper;
import com.calbeno.tr.activity.Main;
import com.calbeno.tr.notifications.AnimeJobService;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.menu.AnimeInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * ScraperHelper xử lý việc lấy danh sách anime, thông tin chi tiết và link video từ website.
 */
public class ScraperHelper {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ScraperHelper instance;
    public static final String CONFIG_URL = AppConfig.configBaseUrl + "turkish.tvt";
    public static final String MAP_URL = AppConfig.mapBaseUrl + "map_turkish.tvt";

    public static final List<String> ADULT_GENRES = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    /**
     * loadAnimeList reads listLinks[i] and templates[i] for each index of hosts, so the three
     * arrays must stay the same length whenever loadConfig replaces any of them.
     */
    public static String[] hosts = {"http://www.anizm.tv"};
    public static String[] listLinks = {"http://www.anizm.tv/json/TumAnimeListe.asp"};
    public static int[] templates = {0};
    /**
     * Millisecond timestamp of the last daily cache reset; the starting 0 makes the first
     * loadAnimeList call clear the cached list.
     */
    public static long lastListRefresh = 0;

    // Tên thể loại trên trang và mã tương ứng theo cùng thứ tự
    public static String[] genreNames = {"Aksiyon", "Arabalar", "Askeri", "Bilim-Kurgu", "Bunama", "Büyü",
            "Çocuklar", "Dedektif", "Doğaüstü-Güçler", "Dövüş", "Dövüş Sanatları", "Dram", "Ecchi", "Fantastik",
            "Gerilim", "Gizem", "Harem", "Hazine-Avcılığı", "Josei", "Komedi", "Korku", "Live Action", "Macera",
            "Mecha", "Movie", "Müzik", "Ninja", "OAD - ONA - OVA", "Okul", "Oyun", "Parodi", "Polisiye", "Politik",
            "Psikolojik", "Romantizm", "Samuray", "Savaş", "Seinen", "Shoujo", "Shoujo-Ai", "Shounen",
            "Shounen-Ai", "Spor", "Süper-Güç", "Şeytanlar", "Tarihi", "Tuhaf", "Uzay", "Vampir",
            "Yaoi", "Yaşamdan Kesitler", "Yuri"};
    /**
     * Paired with genreNames by index: "Aksiyon" at index 0 maps to "2" and "Komedi" at index 19
     * maps to "3"; both arrays hold 52 entries.
     */
    public static String[] genreIds = {"2", "52", "7", "8", "50", "9", "49", "10", "11", "12", "30", "4", "6", "13", "14",
            "15", "16", "17", "18", "3", "20", "51", "1", "21", "22", "23", "24", "25", "26", "27", "48", "53", "28",
            "29", "5", "47", "46", "31", "32", "33", "34", "35", "37", "38", "45", "39", "40", "41", "42", "43", "36",
            "44"};


    public static int getTemplate(String url) {
        String normalized = AppConfig.getBaseUrl(url, "http://www.anizm.tv");
        normalized = normalized.replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//");
        for (int i = 0; i < hosts.length; i++) {
            String temp = hosts[i].replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//");
            if (temp.equalsIgnoreCase(normalized)) return templates[i];
        }
        return 0;
    }

    public static ScraperHelper getInstance() {
        if (instance == null) instance = new ScraperHelper();
        return instance;
    }

    /**
     * Returns true while a new-episode flag is still set, so a title keeps reporting new episodes
     * until something clears hasNewEpisode. Any exception, including an empty episode list, ends
     * in false.
     */
    public boolean refreshAnime(String name) {
        try {
            AnimeInfo info = AnimeStorage.load(name);
            if (info.hasNewEpisode) return true;
            // A title with no stored page URL is looked up by name only; the result is discarded
            // and this run reports no new episode.
            if (info.url.isEmpty()) {
                fetchAnimeInfo(name);
                return false;
            }
            // Only refetches when the record is older than an hour or has no episodes; otherwise
            // info keeps its stored episodes and no difference can appear.
            fillAnimeDetails(name, info, info.url);
            String latestTitle = info.episodes.get(0).title;
            // fillAnimeDetails saves only when AnimeStorage.exists reports no record, so for a
            // stored title this comparison is against the episode list from before this refresh.
            AnimeInfo stored = AnimeStorage.load(name);
            if (stored.episodes.size() > 0 && !latestTitle.isEmpty() && !latestTitle.equalsIgnoreCase(stored.episodes.get(0).title)) {
                AppConfig.getInstance().notifyNewEpisode(info);
                info.hasNewEpisode = true;
                AnimeStorage.save(info);
            }
            // The update date is recorded on every successful refresh, with or without a new
            // episode.
            AppConfig.saveUpdateDate(AppConfig.getInstance().getContext(), name, info.lastDate);
            return info.hasNewEpisode;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelSync(Context context) {
        // JobScheduler.cancelAll removes every job this app scheduled, not only the one with id 0.
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleSync(Context context) {
        ComponentName serviceComponent = new ComponentName(context, AnimeJobService.class);
        // Job id 0 is fixed, so a new schedule takes the place of the previous one.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        // One-shot job: it may not run before 3 hours (10,800,000 ms) and must run by 5 hours
        // (18,000,000 ms); it does not repeat by itself.
        builder.setMinimumLatency(3 * 60 * 60 * 1000L);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000L);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // Clearing pending jobs first leaves exactly one job queued; a failure here is logged and
        // scheduling continues.
        try { jobScheduler.cancelAll(); } catch (Exception e) { e.printStackTrace(); }
        jobScheduler.schedule(builder.build());
    }

    public AnimeInfo fetchAnimeInfo(String name) {
        AnimeInfo info = new AnimeInfo();
        info.name = name;
        try {
            // With a null link the page URL can come only from AppConfig.linkMap or from the
            // detail host.
            fillAnimeDetails(name, info, null);
            if (!info.url.isEmpty()) {
                return info;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return info;
    }

    public void fillAnimeDetails(String animeName, AnimeInfo animeInfo, String link) {
        // Rate limit: a title that already has episodes is refetched only when lastFetched is at
        // least one hour (3,600,000 ms) old.
        if (System.currentTimeMillis() - animeInfo.lastFetched >= 3600000 || animeInfo.episodes.size() <= 0) {
            // Current values are copied into locals so that fields the scrape fails to reach are
            // written back unchanged at the end.
            String name = animeInfo.name;
            String url = animeInfo.url;
            String description = animeInfo.description;
            String type = animeInfo.type;
            String otherName = animeInfo.otherName;
            String genres = animeInfo.genres;
            String status = animeInfo.status;
            String author = animeInfo.author;
            String imageUrl = animeInfo.imageUrl;
            String lastDate = animeInfo.lastDate;
            String rating = animeInfo.rating;
            String latestTitle = animeInfo.latestEpisodeTitle;
            String latestUrl = animeInfo.latestEpisodeUrl;
            String year = animeInfo.year;
            String views = animeInfo.views;

            String trimmedName = animeName.trim();
            // Scraped episodes are collected apart from animeInfo so a failed scrape leaves the
            // stored list in place.
            List<AnimeInfo.Episode> episodes = new ArrayList<>();

            // Thử lấy thông tin đã xử lý sẵn từ host chi tiết nếu được bật
            try {
                // The host result is accepted only when it carries at least one episode; each
                // field then takes the host value unless that value is null or empty, in which
                // case the current value stays.
                if (AppConfig.useDetailHost) {
                    // animeInfo.url is passed before any scraping, so a brand-new record sends its
                    // current, possibly empty, URL.
                    String response = AppConfig.getUrlContent(String.format(AppConfig.detailHostFormat, "AnimeTurkish",
                            AppConfig.encode(animeInfo.url), animeInfo.name), 20000);
                    if (response != null && !response.isEmpty()) {
                        AnimeInfo hostInfo = AnimeStorage.fromJson(response);
                        if (hostInfo.episodes != null && hostInfo.episodes.size() > 0) {
                            animeInfo.description = AppConfig.isNullOrEmpty(hostInfo.description) ? animeInfo.description : hostInfo.description;
                            animeInfo.type = AppConfig.isNullOrEmpty(hostInfo.type) ? animeInfo.type : hostInfo.type;
                            animeInfo.otherName = AppConfig.isNullOrEmpty(hostInfo.otherName) ? animeInfo.otherName : hostInfo.otherName;
                            animeInfo.genres = AppConfig.isNullOrEmpty(hostInfo.genres) ? animeInfo.genres : hostInfo.genres;
                            animeInfo.status = AppConfig.isNullOrEmpty(hostInfo.status) ? animeInfo.status : hostInfo.status;
                            animeInfo.imageUrl = AppConfig.isNullOrEmpty(hostInfo.imageUrl) ? animeInfo.imageUrl : hostInfo.imageUrl;
                            animeInfo.url = AppConfig.isNullOrEmpty(hostInfo.url) ? animeInfo.url : hostInfo.url;
                            animeInfo.hasNewEpisode = false;
                            animeInfo.lastDate = AppConfig.isNullOrEmpty(hostInfo.lastDate) ? animeInfo.lastDate : hostInfo.lastDate;
                            animeInfo.rating = AppConfig.isNullOrEmpty(hostInfo.rating) ? animeInfo.rating : hostInfo.rating;
                            animeInfo.author = AppConfig.isNullOrEmpty(hostInfo.author) ? animeInfo.author : hostInfo.author;
                            animeInfo.latestEpisodeTitle = AppConfig.isNullOrEmpty(hostInfo.latestEpisodeTitle) ? animeInfo.latestEpisodeTitle : hostInfo.latestEpisodeTitle;
                            animeInfo.latestEpisodeUrl = AppConfig.isNullOrEmpty(hostInfo.latestEpisodeUrl) ? animeInfo.latestEpisodeUrl : hostInfo.latestEpisodeUrl;
                            animeInfo.year = AppConfig.isNullOrEmpty(hostInfo.year) ? animeInfo.year : hostInfo.year;
                            animeInfo.views = AppConfig.isNullOrEmpty(hostInfo.views) ? animeInfo.views : hostInfo.views;
                            animeInfo.episodes.clear();
                            animeInfo.episodes.addAll(hostInfo.episodes);
                            // Saves only a title with no existing record; existing records are
                            // changed only in memory here.
                            if (!AnimeStorage.exists(trimmedName)) {
                                AnimeStorage.save(animeInfo);
                            }
                            // This path returns without setting lastFetched, so the one-hour check
                            // does not hold back the next call.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String pageUrl;
            if (AppConfig.linkMap.containsKey(trimmedName)) {
                String[] links = AppConfig.linkMap.get(trimmedName);
                // The last entry of the mapped links is paired with the host at the same index: a
                // two-entry array uses hosts[1] with links[1], so hosts needs at least as many
                // entries as the array.
                pageUrl = AppConfig.resolveUrl(hosts[links.length - 1], links[links.length - 1]);
            } else {
                pageUrl = link;
            }
            // With no page URL the method stops before touching any field or lastFetched.
            if (AppConfig.isNullOrEmpty(pageUrl)) return;

            try {
                String baseUrl = AppConfig.getBaseUrl(pageUrl, "http://www.anizm.tv");
                // Only template 0 has a parser; any other template leaves episodes empty, and the
                // old fields plus pageUrl are written back.
                if (getTemplate(pageUrl) == 0) {
                    Document document = new HtmlSource(pageUrl).getDocument();

                    // Trang giới thiệu có thể trỏ sang trang xem chứa danh sách tập
                    Element watchButton = document.getElementsByClass("anime-izle").first();
                    // When the page has this button, its first link is followed and the page it
                    // leads to replaces the document and pageUrl.
                    if (watchButton != null) {
                        url = watchButton.getElementsByTag("a").first().attr("href");
                        pageUrl = AppConfig.resolveUrl("http://www.anizm.tv", url);
                        document = new HtmlSource(pageUrl).getDocument();
                        url = pageUrl;
                    }

                    // Parse Thông tin Anime
                    Element body = document.body();
                    // Each first() here may return null; the resulting NullPointerException is
                    // caught below, and fields already parsed into locals are still written back.
                    Element contentArea = body.getElementsByClass("content-area").first();
                    Element image = contentArea.getElementsByClass("img-responsive").first();
                    Element column = body.getElementsByClass("col-lg-7").first();
                    Element titleElement = column.getElementsByTag("h2").first();
                    Element desc = body.getElementsByClass("col-lg-7").first().getElementsByTag("p").first();
                    Elements infoElements = body.getElementsByClass("anime-bilgileri").first().getElementsByTag("p");
                    imageUrl = image.attr("src").trim();
                    imageUrl = AppConfig.resolveUrl(baseUrl, imageUrl);
                    // Without a paragraph the description falls back to the column's own text,
                    // which leaves out text inside child tags.
                    if (desc == null) {
                        description = body.getElementsByClass("col-lg-7").first().ownText().trim();
                    } else {
                        description = desc.text().trim();
                    }
                    name = titleElement.text().trim();
                    for (Element e : infoElements) {
                        String t = e.text().trim();
                        // Label prefixes are removed as they stand: a line "Yapım Yılı 2010"
                        // leaves "2010" in year.
                        if (t.startsWith("Anime Türü")) genres = t.replace("Anime Türü", "").trim();
                        if (t.startsWith("Yapım Yılı")) year = t.replace("Yapım Yılı", "").trim();
                    }

                    // Parse Danh sách tập
                    Elements episodeElements = body.getElementsByClass("list").first().children();
                    for (Element episodeElement : episodeElements) {
                        Element anchor = episodeElement.getElementsByTag("a").first();
                        // The anime name is removed from the link text, so "Foo 12" for a title
                        // named Foo becomes "12".
                        String episodeTitle = anchor.text().trim().replace(trimmedName, "").trim();
                        String episodeUrl = AppConfig.resolveUrl(baseUrl, anchor.attr("href").trim());

                        AnimeInfo.Episode episode = new AnimeInfo.Episode();
                        episode.title = episodeTitle;
                        episode.url = episodeUrl;
                        // Thêm Link Host mặc định vào link server
                        AnimeInfo.ServerLink serverLink = new AnimeInfo.ServerLink();
                        serverLink.name = "Default";
                        serverLink.url = episodeUrl;
                        episode.servers.add(serverLink);
                        episodes.add(episode);
                    }
                    // Reversed so the last item listed on the page sits at index 0, which
                    // refreshAnime and the latest-episode fields below treat as newest.
                    Collections.reverse(episodes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty scrape keeps the previous episode list.
            if (episodes.size() > 0) {
                animeInfo.episodes.clear();
                animeInfo.episodes.addAll(episodes);
            }
            animeInfo.name = name;
            animeInfo.url = url;
            animeInfo.description = description;
            animeInfo.type = type;
            animeInfo.otherName = otherName;
            animeInfo.genres = genres;
            animeInfo.status = status;
            animeInfo.imageUrl = imageUrl;
            // pageUrl replaces the url assigned just above; after a watch-button hop both hold the
            // watch page.
            animeInfo.url = pageUrl;
            animeInfo.hasNewEpisode = false;
            animeInfo.lastDate = lastDate;
            animeInfo.rating = rating;
            animeInfo.author = author;
            animeInfo.year = year;
            animeInfo.views = views;
            // Set even when scraping failed, so a failed fetch of a title that still has episodes
            // is not retried for an hour.
            animeInfo.lastFetched = System.currentTimeMillis();

            if (animeInfo.episodes.size() > 0) {
                latestTitle = animeInfo.episodes.get(0).title;
                latestUrl = animeInfo.episodes.get(0).url;
                // lastDate is taken from the newest episode only when nothing set it earlier.
                if (AppConfig.isNullOrEmpty(animeInfo.lastDate)) animeInfo.lastDate = animeInfo.episodes.get(0).date;
            }
            animeInfo.latestEpisodeTitle = latestTitle;
            animeInfo.latestEpisodeUrl = latestUrl;
            // Saves only after a scrape that found episodes and only for a name with no stored
            // record.
            if (!AppConfig.isNullOrEmpty(trimmedName) && episodes.size() > 0 && !AnimeStorage.exists(trimmedName)) {
                AnimeStorage.save(animeInfo);
            }
        }
    }

    public List<AnimeInfo> loadAnimeList() {
        // The shared cache in AppConfig.animeList is cleared once every 24 hours (86,400,000 ms).
        if (lastListRefresh < Calendar.getInstance().getTimeInMillis() - 86400000) {
            lastListRefresh = Calendar.getInstance().getTimeInMillis();
            AppConfig.animeList.clear();
        }

        // Chờ tối đa 30 giây nếu danh sách đang được tải ở nơi khác
        if (AppConfig.animeList.size() == 0 && AppConfig.loadingList) {
            try {
                long waited = 0;
                while (waited < 30000) {
                    if (AppConfig.animeList.size() != 0) break;
                    Thread.sleep(1000);
                    waited += 1000;
                }
                if (AppConfig.animeList.size() > 0) {
                    AppConfig.loadingList = false;
                    return AppConfig.animeList;
                }
            } catch (Exception e) { e.printStackTrace(); }
        }

        if (AppConfig.animeList.size() == 0) {
            AppConfig.loadingList = true;
            List<AnimeInfo> result;
            try {
                if (AppConfig.useListHost) {
                    String url = String.format(AppConfig.listHostFormat, "AnimeTurkish", AppConfig.encode(listLinks[0]));
                    String response = AppConfig.getUrlContent(url, 20000);
                    if (response != null && !response.isEmpty()) {
                        result = AnimeStorage.listFromJson(response);
                        if (result != null && result.size() > 0) {
                            // Duplicates are removed according to AnimeInfo's equality; the set
                            // loses order, so the list is sorted by name afterwards.
                            Set<AnimeInfo> uniqueSet = new HashSet<>();
                            uniqueSet.addAll(result);
                            AppConfig.animeList.clear();
                            AppConfig.animeList.addAll(uniqueSet);
                            Collections.sort(AppConfig.animeList, (first, second) -> first.name.compareTo(second.name));
                            AppConfig.loadingList = false;
                            return AppConfig.animeList;
                        }
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }

            // Fallback path, also reached when the list host fails or returns nothing usable.
            result = new ArrayList<>();
            List<String> favoriteNames = AppConfig.getInstance().getStore(AppConfig.getInstance().getContext()).getList("FAVORITES");
            List<String> followNames = AppConfig.getInstance().getStore(AppConfig.getInstance().getContext()).getList("FOLLOW");

            for (int i = 0; i < hosts.length; i++) {
                // Each host is tried in its own try block, so a failing host does not stop the
                // rest.
                try {
                    String host = hosts[i];
                    String link = listLinks[i];
                    // Hosts with an empty list link or a non-zero template are skipped.
                    if (!AppConfig.isNullOrEmpty(link) && templates[i] == 0) {
                        // The link must return a JSON object whose "Seriler" array holds objects
                        // with "SeriAdi" and "Link"; Document.text() gives that body as plain
                        // text.
                        String html = new HtmlSource(link).getDocument().text();
                        JSONArray series = new JSONObject(html).getJSONArray("Seriler");
                        for (int k = 0; k < series.length(); k++) {
                            JSONObject entry = series.getJSONObject(k);
                            String title = entry.getString("SeriAdi");
                            String seriesUrl = AppConfig.resolveUrl(host, entry.getString("Link"));
                            AnimeInfo info = new AnimeInfo();
                            info.name = title.trim();
                            info.url = seriesUrl;
                            // Favourite and follow lists are matched against the untrimmed title,
                            // while the stored name is trimmed.
                            info.favorite = favoriteNames.contains(title);
                            info.followed = followNames.contains(title);
                            boolean exists = false;
                            // Titles are compared ignoring case across all hosts, and the first
                            // one seen wins.
                            for (AnimeInfo item : result) {
                                if (item.name.equalsIgnoreCase(info.name)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) result.add(info);
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(result, (first, second) -> first.name.compareTo(second.name));
            AppConfig.animeList.clear();
            AppConfig.animeList.addAll(result);
        }
        // The loading flag is cleared on every path that reaches the end, including ones where all
        // hosts failed.
        AppConfig.loadingList = false;
        return AppConfig.animeList;
    }

    public AnimeInfo.ServerLink resolveVideoSources(AnimeInfo.ServerLink serverLink, String animeName, String episodeName, String link) {
        // Without a server link a "Default" one is built around the given page link.
        if (serverLink == null) {
            serverLink = new AnimeInfo.ServerLink();
            serverLink.name = "Default";
            serverLink.url = link;
        }
        HtmlSource htmlSource = null;
        try {
            if (getTemplate(link) == 0) {
                // A link with no "?" is URL-decoded first, for example "%20" becomes a space.
                if (!link.contains("?")) link = URLDecoder.decode(link, "UTF-8");
                htmlSource = new HtmlSource(link, true);
                Element page = htmlSource.loadRendered();
                // An onclick such as FansubSecim('1','2','3','4') is cut down to 1','2','3 then
                // split on "','" into four values, posted as SeriID, BolumID, CevirmenID and Sira;
                // the response page replaces the loaded one.
                Element fansubButton = page.getElementsByAttributeValueStarting("onclick", "FansubSecim").first();
                if (fansubButton != null) {
                    String[] split = fansubButton.attr("onclick").trim().replaceAll(".*\\('", "").replaceAll("'\\).*", "").trim().split("','");
                    page = Jsoup.connect("http://www.anizm.tv/islem/fansub_ajax.asp")
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
                            .referrer(link).ignoreContentType(true).ignoreHttpErrors(true)
                            .data("SeriID", split[0]).data("BolumID", split[1]).data("CevirmenID", split[2]).data("Sira", split[3])
                            .post();
                }

                // Lấy link từ iframe mặc định
                Element iframeElement = page.getElementById("video-alani").getElementsByTag("iframe").first();
                if (iframeElement != null) {
                    String src = AppConfig.resolveUrl("", iframeElement.attr("src"));
                    // Sources are appended to whatever serverLink already holds.
                    if (!AppConfig.isNullOrEmpty(src)) serverLink.sources.add(src);
                }

                // Lấy link từ các nút chuyển đổi nguồn
                ArrayList<Element> sourceButtons = page.getElementsByClass("kaynakbtn");
                // Elements is an ArrayList, so remove(0) throws when the page has no source
                // buttons; that is caught and the source is closed.
                sourceButtons.remove(0); // Bỏ qua nút đầu tiên đã lấy ở trên
                for (Element element : sourceButtons) {
                    String id = element.id();
                    // Each button is clicked by id in the loaded page; waitForContent then returns
                    // the document once it contains that button's markup, and its iframe gives the
                    // next source.
                    htmlSource.runScript("javascript:document.getElementById('" + id + "').click();");
                    Document updated = htmlSource.waitForContent("id=\"" + id + "\" class=\"kaynakbtn btn btn-sm btn-outline btn-primary\"");
                    Element iframeAfterClick = updated.getElementById("video-alani").getElementsByTag("iframe").first();
                    if (iframeAfterClick != null) {
                        String src = AppConfig.resolveUrl("", iframeAfterClick.attr("src"));
                        if (!AppConfig.isNullOrEmpty(src)) serverLink.sources.add(src);
                    }
                }
                // Closed on success here and in the catch on failure.
                htmlSource.close();
            }
        } catch (Exception e) { e.printStackTrace(); if (htmlSource != null) htmlSource.close(); }
        return serverLink;
    }

    public void loadConfig() {
        // Each line is KEY:value, and each substring index equals its prefix length, so
        // "USE_HOST:YES" yields "YES"; the trailing colon keeps "USE_HOST:" from matching
        // "USE_HOST_REDIRECT:". Flags become true only for "YES" in any case.
        for (String line : AppConfig.getUrlContent(CONFIG_URL, 5000).split("\n")) {
            if (line.startsWith("EXCEPT_LINK:")) AppConfig.exceptLink = line.substring(12);
            if (line.startsWith("VIDEOS_SUPPORT:")) AppConfig.videosSupport = line.substring(15);
            if (line.startsWith("EXCEPT_TEXT:")) AppConfig.exceptText = line.substring(12);
            if (line.startsWith("USE_HOST:")) AppConfig.useHost = line.substring(9).equalsIgnoreCase("YES");
            if (line.startsWith("USE_LIST_HOST:")) AppConfig.useListHost = line.substring(14).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_REDIRECT:")) AppConfig.useHostRedirect = line.substring(18).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_WEB:")) AppConfig.useHostWeb = line.substring(13).equalsIgnoreCase("YES");
            if (line.startsWith("USE_DETAIL_HOST:")) AppConfig.useDetailHost = line.substring(16).equalsIgnoreCase("YES");
            if (line.startsWith("AUTO_SYNC:")) AppConfig.autoSync = line.substring(10).equalsIgnoreCase("YES");
            // hosts and listLinks are replaced independently of templates, so the config must give
            // all three the same number of ";"-separated entries.
            if (line.startsWith("LIST_ANIME_HOST:")) hosts = line.substring(16).split(";");
            if (line.startsWith("LIST_ANIME_LINK:")) listLinks = line.substring(16).split(";");
            if (line.startsWith("HOST_DELAY_ADS:")) {
                try { AppConfig.hostDelayAds = Integer.parseInt(line.substring(15)); } catch (Exception e) { e.printStackTrace(); }
            }
            if (line.startsWith("LIST_ANIME_TEMPLATE:")) {
                // templates is replaced only when every entry parses; one bad number keeps the old
                // array.
                String[] split = line.substring(20).split(";");
                try {
                    int[] values = new int[split.length];
                    for (int i = 0; i < split.length; i++) values[i] = Integer.parseInt(split[i]);
                    templates = values;
                } catch (Exception e) { e.printStackTrace(); }
            }
            if (line.startsWith("LINK:")) AppConfig.linkUrl = line.substring(5);
        }
    }

    public static String parseRelativeDate(String text) {
        String result = "";
        try {
            // Every digit in the text is joined into one number, so "5 ay önce" gives 5, and text
            // with no digits gives 0, meaning today.
            String digits = text.replaceAll("[^\\d]+", "");
            int days = AppConfig.isNullOrEmpty(digits) ? 0 : Integer.valueOf(digits);
            // Text containing "ay önce" counts each unit as 30 days: 5 becomes 150 days back. A
            // digit string too long for int throws and leaves the empty result.
            if (text.contains("ay önce")) days *= 30;
            Calendar calendar = Calendar.getInstance();
            // add carries the change of DAY_OF_YEAR into month and year.
            calendar.add(Calendar.DAY_OF_YEAR, -days);
            Date time = calendar.getTime();
            result = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(time);
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }

    /** The plain text of a feed's HTML snippet: tags dropped, entities decoded, spaces collapsed. */
    public static String cleanText(String text) {
        return Jsoup.parse(text).text().trim();
    }

    public void restoreSettings(HashMap<String, ?> hashMap, AsyncTask asyncTask) {
        // A null backup leaves everything unchanged.
        if (hashMap == null) return;
        try {
            // Lists are merged from the backup only while no synced data is marked locally.
            if (!AppConfig.getInstance().hasSyncedData(MyApplication.getAppContext())) {
                AppConfig.getInstance().mergeList(hashMap, "FAVORITES");
                AppConfig.getInstance().mergeList(hashMap, "FOLLOW");
                AppConfig.getInstance().mergeList(hashMap, "BLOCK");
                AppConfig.getInstance().mergeList(hashMap, "DOWNLOAD");
                AppConfig.getInstance().mergeList(hashMap, "RECENT");
            }
            // A non-null task must implement Main.ProgressCallback; otherwise the cast throws and
            // the outer catch ends the restore.
            if (asyncTask != null) ((Main.ProgressCallback) asyncTask).updateProgress(50);
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(AppConfig.corePoolSize, AppConfig.maxPoolSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue());
            // Union of the five saved lists after merging; only anime records named in it are
            // restored.
            List<String> savedNames = AppConfig.getInstance().getDefaultStore().getList("FAVORITES");
            savedNames.addAll(AppConfig.getInstance().getDefaultStore().getList("FOLLOW"));
            savedNames.addAll(AppConfig.getInstance().getDefaultStore().getList("BLOCK"));
            savedNames.addAll(AppConfig.getInstance().getDefaultStore().getList("DOWNLOAD"));
            savedNames.addAll(AppConfig.getInstance().getDefaultStore().getList("RECENT"));
            AppConfig.getInstance().getDefaultStore();
            SharedPreferences.Editor editor = PrefsHelper.getEditor();
            // Keys are copied to an array before the loop starts.
            for (String key : hashMap.keySet().toArray(new String[0])) {
                Object value = hashMap.get(key);
                if (key.startsWith("ANIME-")) {
                    if (savedNames.contains(key.replaceFirst("ANIME-", ""))) {
                        // Khôi phục dữ liệu anime đã lưu ở luồng riêng
                        threadPoolExecutor.execute(() -> {
                            String json = (String) value;
                            try {
                                String animeName = key.replaceFirst("ANIME-", "");
                                List<String> downloads = AppConfig.getInstance().getDefaultStore().getList("DOWNLOAD");
                                // A stored record is replaced from the backup only when the title
                                // is not in DOWNLOAD and the parsed record has a non-empty name; a
                                // title with no stored record gets the raw JSON written under its
                                // key.
                                if (AnimeStorage.exists(animeName)) {
                                    if (!downloads.contains(animeName)) {
                                        boolean valid = false;
                                        AnimeInfo parsed = AnimeStorage.fromJson(json);
                                        if (parsed != null) {
                                            if (!parsed.name.isEmpty()) valid = true;
                                        }
                                        if (valid) AnimeStorage.update(parsed, editor);
                                    }
                                } else {
                                    editor.putString("ANIME-" + animeName, json);
                                }
                            } catch (Exception e3) { e3.printStackTrace(); }
                        });
                    }
                } else {
                    // Plain settings are written only when the local store lacks the key, so local
                    // values win.
                    if (AppConfig.getInstance().getDefaultStore() == null || !AppConfig.getInstance().getDefaultStore().hasKey(key)) {
                        // Types are tried as Integer, then Boolean, then String; values of any
                        // other type are logged and skipped.
                        try { editor.putInt(key, (Integer) value); } catch (ClassCastException e1) {
                            try { editor.putBoolean(key, (Boolean) value); } catch (ClassCastException e2) {
                                try { editor.putString(key, (String) value); } catch (ClassCastException e) { e.printStackTrace(); }
                            }
                        }
                    }
                }
            }
            if (asyncTask != null) ((Main.ProgressCallback) asyncTask).updateProgress(60);
            // Waits up to 3 minutes for the restore tasks; commit runs afterwards even if some are
            // still running.
            threadPoolExecutor.shutdown();
            threadPoolExecutor.awaitTermination(3, TimeUnit.MINUTES);
            if (asyncTask != null) ((Main.ProgressCallback) asyncTask).updateProgress(80);
            editor.commit();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void syncAccount(Context context) {
        // Reads the saved e-mail, defaulting to an empty string.
        String email = context.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).getString("Email", "");
        // Restore runs before upload, so data merged from the download is already stored locally
        // when uploadBackup is called.
        restoreSettings(AppConfig.downloadBackup("AnimeTurkish", email), null);
        AppConfig.uploadBackup("AnimeTurkish", email);
        AppConfig.getInstance().refresh(context, false);
    }
}
