/*
 * Scrapes anime details, episode lists and video links from a configurable set of hosts, and
 * persists the results through AnimeStorage. It can also take that data as JSON from the detail
 * and list services in AppConfig. The host-dependent URL formats are static mutable strings that
 * parseConfig rewrites from a downloaded key/value file, so the scraping methods only see a new
 * host after parseConfig has run. getAnimeTemplate maps a URL to a parsing template, and
 * loadAnimeDetails and findVideoLinks only parse template 0 pages. refreshAnime and the
 * JobScheduler methods support background update checks, while restorePreferences and syncAccount
 * merge a downloaded preferences map into SharedPreferences.
 */
package com.calbeno.en.common;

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
import com.calbeno.en.activity.MainActivity;
import com.calbeno.en.notifications.AnimeJobService;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.menu.AnimeInfo;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AnimeRepository {
    /**
     * Created by getInstance on its first call and reused by every later call.
     */
    private static AnimeRepository instance;

    public static final String[] sortOptions = new String[]{"LatestUpdate", "MostPopular", "Newest", ""};
    public static final String[] statusOptions = new String[]{"Completed", "Ongoing"};
    public static final List<String> adultGenres = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    /**
     * Semicolon-separated hosts; getAnimeTemplate maps a URL on any of them onto currentHost
     * before the template lookup.
     */
    public static String hostList = "https://kissanime.ac;https://kissanime.si";
    /**
     * hostPattern matches a scheme and the host name, stopping at the first character that is not
     * a letter, digit, underscore, dot or dash. It is used with replaceAll/replaceFirst to swap
     * that part of a URL for currentHost, and parseConfig can replace both values.
     */
    public static String currentHost = "https://kissanime.nz", hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Unlike the formats below, this one is not rewritten when HOST_URL_CHANGE arrives in
     * parseConfig.
     */
    public static String animeListUrlFormat = "https://kissanime.nz/AnimeListOnline/%s?page=%d";
    public static String genreUrlFormat = "https://kissanime.nz/Genre/%s/%s/?page=%d";
    public static String statusUrlFormat = "https://kissanime.nz/Status/%s/%s/?page=%d";
    public static String  baseUrl = "https://kissanime.nz";
    public static String  mainHost = "https://kissanime.nz";
    /**
     * Takes the server name and the episode id, the same two values the ajax request in
     * findVideoLinks sends.
     */
    public static String episodesUrlFormat = "https://kissanime.nz/ajax/anime/load_episodes_v2?s=%s&episode_id=%s";
    public static String advanceSearchUrl = "https://kissanime.nz/AdvanceSearch";
    public static String advanceSearchUrlFormat = "https://kissanime.nz/AdvanceSearch?name=%s&genre=%s&status=%s&page=%d";
    public static String extraUrl = "";
    /**
     * Passed to HtmlSource.evaluate in findVideoLinks; ANIME_MEDIA_LINK in parseConfig replaces
     * it.
     */
    public static String embedUrl = "https://embed.streamx.me/?";
    /**
     * Parallel to listAnimeTemplates: getAnimeTemplate returns listAnimeTemplates[i] for a match
     * on listAnimeHosts[i], so the template array must be at least as long as this one.
     */
    public static String[] listAnimeHosts = new String[]{"https://kissanime.nz", "https://kissanime.ac", "https://kissanime.si"};
    /**
     * Only element 0 is read here, as the list source that loadAnimeList sends to the list
     * service.
     */
    public static String[] listAnimeLinks = new String[]{"https://kissanime.nz/AdvanceSearch?name=%s&genre=%s&status=%s&page=%d", "", ""};
    public static int[] listAnimeTemplates = new int[]{0, 0, 0};
    public static String[] genres = {"Action", "Adventure", "Cars", "Cartoon", "Comedy", "Dementia", "Demons", "Drama", "Dub", "Ecchi", "Fantasy", "Game", "Harem", "Historical", "Horror", "Josei", "Kids", "Magic", "Martial Arts", "Mecha", "Military", "Movie", "Music", "Mystery", "ONA", "OVA", "Parody", "Police", "Psychological", "Romance", "Samurai", "School", "Sci-Fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of Life", "Space", "Special", "Sports", "Super Power", "Supernatural", "Thriller", "Vampire", "Yuri"};
    public static String[] genreCopy = {"Action", "Adventure", "Cars", "Cartoon", "Comedy", "Dementia", "Demons", "Drama", "Dub", "Ecchi", "Fantasy", "Game", "Harem", "Historical", "Horror", "Josei", "Kids", "Magic", "Martial Arts", "Mecha", "Military", "Movie", "Music", "Mystery", "ONA", "OVA", "Parody", "Police", "Psychological", "Romance", "Samurai", "School", "Sci-Fi", "Seinen", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Slice of Life", "Space", "Special", "Sports", "Super Power", "Supernatural", "Thriller", "Vampire", "Yuri"};


    /**
     * parseConfig downloads this file.
     */
    public static final String englishDataPath = AppConfig.dataHost + "english.tvt";
    public static final String mapEnglishDataPath = AppConfig.mapHost + "map_english.tvt";

    /**
     * Lazily creates the shared instance and returns the same object on later calls.
     */
    public static AnimeRepository getInstance() {
        if (instance == null)
            instance = new AnimeRepository();
        return instance;
    }

    /**
     * Returns the template number for a URL's host, or 0 when no configured host matches. For
     * example, a URL whose host has a "www2." prefix and is listed in hostList loses that prefix
     * and is rewritten to currentHost. It then matches listAnimeHosts[0] under the same
     * normalisation and gets listAnimeTemplates[0].
     */
    public static int getAnimeTemplate(String url)
    {
        String urlHost = AppConfig.getHost(url, AnimeRepository.mainHost).replace("https", "http")
                .replaceAll("\\/\\/www\\d?\\.", "//");
        for(String host : AnimeRepository.hostList.split(";"))
        {
            if(urlHost.contains(host.replace("https", "http")))
            {
                urlHost = urlHost.replaceAll(AnimeRepository.hostPattern, AnimeRepository.currentHost).replace("https", "http")
                        .replaceAll("\\/\\/www\\d?\\.", "//");
                break;
            }
        }
        // Each configured host goes through the same normalisation and is compared
        // case-insensitively; the first match wins.
        for(int i = 0; i < AnimeRepository.listAnimeHosts.length; i ++)
        {
            if(AnimeRepository.listAnimeHosts[i].replace("https", "http")
                    .replaceAll("\\/\\/www\\d?\\.", "//").equalsIgnoreCase(urlHost))
            {
                return AnimeRepository.listAnimeTemplates[i];
            }
        }
        // Template 0 is also the only one the HTML parsing in this class handles.
        return 0;
    }

    /**
     * Returns true when the stored entry already carries an unseen update, or when a new scrape
     * changes the name of the top episode. An entry with an empty url is rebuilt through
     * fetchAnime and reported as false.
     */
    public boolean refreshAnime(String animeUrl)
    {
        try
        {
            AnimeInfo info = AnimeStorage.load(animeUrl);
            // A pending update is reported without scraping again until something clears
            // hasUpdate.
            if(info.hasUpdate)
                return true;
            if(info.url.isEmpty())
            {
                fetchAnime(animeUrl);
                return false;
            }
            // Fills info in place; it may return at once if info was refreshed within the last
            // hour.
            loadAnimeDetails(animeUrl, info, info.url);
            // If info still has no episodes, get(0) throws and the catch below makes the method
            // return false.
            String topEpisodeName = info.episodes.get(0).name;
            // The stored copy is read again for comparison. loadAnimeDetails only saves URLs that
            // AnimeStorage does not report as cached, so for a stored anime this copy still holds
            // the episode list from before the refresh.
            AnimeInfo restored = AnimeStorage.load(animeUrl);
            // A stored list that is empty or a blank new top name never triggers a notification;
            // names are compared case-insensitively.
            if(restored.episodes.size() > 0 && !topEpisodeName.isEmpty() && !topEpisodeName.equalsIgnoreCase(restored.episodes.get(0).name))
            {
                AppConfig.getInstance().notifyNewEpisode(info);
                info.hasUpdate = true;
                // Saving hasUpdate makes the next call return true straight from the check above.
                AnimeStorage.save(info);
            }
            // Stores the status under the app cache key, keyed by the anime URL; after an HTML
            // scrape that status is the newest episode's date.
            AppConfig.saveValue(AppConfig.getInstance().getCacheKey(), animeUrl, info.status);
            return info.hasUpdate;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context)
    {
        // JobScheduler.cancelAll removes every job this app has scheduled, including the one from
        // scheduleJobService.
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
    }

    /**
     * Builds a new AnimeInfo with the URL as a placeholder name and fills it with a null page URL.
     * Only the detail service or an animeLinkMap entry can supply data on this path. The object is
     * returned even when loading fails.
     */
    public AnimeInfo fetchAnime(String animeUrl)
    {
        AnimeInfo info = new AnimeInfo();
        info.name = animeUrl;
        try
        {
            loadAnimeDetails(animeUrl, info, null);
            if(!info.url.isEmpty())
                return info;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Fills animeInfo in place, first from the JSON detail service and, if that gives no episodes,
     * from the HTML page of a template-0 host. animeJsonUrl is the page URL, and an animeLinkMap
     * entry for animeUrl overrides it.
     */
    public void loadAnimeDetails(String animeUrl, AnimeInfo animeInfo, String animeJsonUrl) {
        // Skip when refreshed within the last hour and episodes are already present
        if ((System.currentTimeMillis() - animeInfo.lastUpdate) < 3600000 && animeInfo.episodes.size() > 0)
            return;

        // Current values are copied into locals, and the HTML branch overwrites only these. A
        // failed or partial scrape therefore writes the old values back for any field it did not
        // reach.
        String animeName = animeInfo.name;
        String description = animeInfo.description;
        String rating = animeInfo.rating;
        String views = animeInfo.views;
        String genres = animeInfo.genres;
        String published = animeInfo.published;
        String country = animeInfo.country;
        String imageUrl = animeInfo.imageUrl;
        String status = animeInfo.status;
        String statusCode = animeInfo.statusCode;
        String recentEpisode = animeInfo.recentEpisode;
        String recentEpisodeUrl = animeInfo.recentEpisodeUrl;
        String releaseDate = animeInfo.releaseDate;
        String serie = animeInfo.serie;

        // Trimmed so the animeLinkMap lookup and the storage calls use the same key.
        animeUrl = animeUrl.trim();
        List<AnimeInfo.Episode> episodes = new ArrayList<>();
        try {
            if (AppConfig.useDetailHost) {
                // The request uses animeInfo.url and animeInfo.name, not animeUrl.
                String jsonUrl = String.format(AppConfig.detailHostUrlFormat, "AnimeOnline", AppConfig.encodeUrl(animeInfo.url), animeInfo.name);
                String json = AppConfig.download(jsonUrl, 20000);
                if (json != null && !json.isEmpty()) {
                    AnimeInfo restored = AnimeStorage.fromJson(json);
                    // The service result is used only if it has episodes. Each field is taken from
                    // it when non-empty and kept otherwise. The method then returns without
                    // touching lastUpdate, so the one-hour skip at the top does not apply to data
                    // from this path.
                    if (restored.episodes != null && restored.episodes.size() > 0) {
                        animeInfo.name = AppConfig.isNullOrEmpty(restored.name) ? animeInfo.name : restored.name;
                        animeInfo.description = AppConfig.isNullOrEmpty(restored.description) ? animeInfo.description : restored.description;
                        animeInfo.rating = AppConfig.isNullOrEmpty(restored.rating) ? animeInfo.rating : restored.rating;
                        animeInfo.views = AppConfig.isNullOrEmpty(restored.views) ? animeInfo.views : restored.views;
                        animeInfo.genres = AppConfig.isNullOrEmpty(restored.genres) ? animeInfo.genres : restored.genres;
                        animeInfo.published = AppConfig.isNullOrEmpty(restored.published) ? animeInfo.published : restored.published;
                        animeInfo.imageUrl = AppConfig.isNullOrEmpty(restored.imageUrl) ? animeInfo.imageUrl : restored.imageUrl;
                        animeInfo.url = AppConfig.isNullOrEmpty(restored.url) ? animeInfo.url : restored.url;
                        animeInfo.hasUpdate = false;
                        animeInfo.status = AppConfig.isNullOrEmpty(restored.status) ? animeInfo.status : restored.status;
                        animeInfo.statusCode = AppConfig.isNullOrEmpty(restored.statusCode) ? animeInfo.statusCode : restored.statusCode;
                        animeInfo.country = AppConfig.isNullOrEmpty(restored.country) ? animeInfo.country : restored.country;
                        animeInfo.recentEpisode = AppConfig.isNullOrEmpty(restored.recentEpisode) ? animeInfo.recentEpisode : restored.recentEpisode;
                        animeInfo.recentEpisodeUrl = AppConfig.isNullOrEmpty(restored.recentEpisodeUrl) ? animeInfo.recentEpisodeUrl : restored.recentEpisodeUrl;
                        animeInfo.releaseDate = AppConfig.isNullOrEmpty(restored.releaseDate) ? animeInfo.releaseDate : restored.releaseDate;
                        animeInfo.serie = AppConfig.isNullOrEmpty(restored.serie) ? animeInfo.serie : restored.serie;
                        // clear plus addAll replaces the contents while keeping the same list
                        // object that callers may hold.
                        animeInfo.episodes.clear();
                        animeInfo.episodes.addAll(restored.episodes);
                        if (!AnimeStorage.isCached(animeUrl)) {
                            AnimeStorage.save(animeInfo);
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The last link in the entry is resolved against the host with the same index. An entry
        // with two links uses links[1] on listAnimeHosts[1], so listAnimeHosts must be at least as
        // long as the entry.
        if (AppConfig.animeLinkMap.containsKey(animeUrl)) {
            String[] links = AppConfig.animeLinkMap.get(animeUrl);
            animeJsonUrl = AppConfig.resolveUrl(listAnimeHosts[links.length - 1], links[links.length - 1]);
        }
        // Without a page URL nothing more can be loaded, and this return also skips the write-back
        // below, leaving animeInfo unchanged.
        if (AppConfig.isNullOrEmpty(animeJsonUrl))
            return;
        try {

            // Used to turn relative image and episode hrefs into absolute URLs.
            String sourceHost = AppConfig.getHost(animeJsonUrl, AnimeRepository.mainHost);
            if (getAnimeTemplate(animeJsonUrl) == 0) {
                // The page is always fetched from currentHost, whichever listed host the URL
                // names.
                String pageUrl = animeJsonUrl.replaceAll(AnimeRepository.hostPattern, AnimeRepository.currentHost);
                HtmlSource htmlSource = new HtmlSource(pageUrl);
                Element document = htmlSource.getDocument().body();
                Element title = document.getElementsByClass("bigChar").first();
                Element extraInfo = document.getElementsByClass("static_single").first();
                Element imageBig = document.getElementsByClass("a_center").first();
                Element descriptionBig = document.getElementsByClass("summary").first();
                Element extraInfo2 = document.getElementsByClass("barContent full").first();
                // The loop runs to size() - 1, leaving out the last span. Prefix removal keeps the
                // leading space, so "Status: Ongoing" gives " Ongoing". A missing block throws
                // NullPointerException, which goes to the catch below.
                ArrayList<Element> spans = extraInfo.getElementsByClass("item_static");
                for (int i = 0; i < spans.size() - 1; i++) {
                    String text = spans.get(i).text().trim();
                    if (text.startsWith("Status:"))
                        statusCode = text.replace("Status:", "");
                    if (text.startsWith("Views:"))
                        views = text.replace("Views:", "");
                }
                // Reads genres the same way, also leaving out the last item.
                ArrayList<Element> spans2 = extraInfo2.getElementsByClass("info");
                for (int i = 0; i < spans2.size() - 1; i++) {
                    String text = spans2.get(i).text().trim();
                    if (text.startsWith("Genres:"))
                        genres = text.replace("Genres:", "");
                }
                animeName = title.text().trim();
                if (imageBig != null) {
                    Element img = imageBig.getElementsByTag("img").first();
                    String src = AppConfig.getAttr(img, "src");
                    if(!AppConfig.isNullOrEmpty(src))
                        imageUrl = AppConfig.resolveUrl(sourceHost, src);
                }
                description = AppConfig.getText(descriptionBig, "");
                // Cleared so the latest episode date is used as status below
                status = "";

                // Each non-header row of the first "listing" element becomes one episode: its
                // first link gives the name and URL, and its last div gives the date. Each episode
                // starts with a single "Default" server pointing at the episode page, which
                // findVideoLinks later fills.
                Elements elements = document.getElementsByClass("listing").first().children();
                for(Element element : elements)
                {
                    if(element.className().equalsIgnoreCase("head"))
                        continue;
                    Element a = element.getElementsByTag("a").first();
                    Element div = element.getElementsByTag("div").last();
                    String name = a.text().trim();
                    String url = AppConfig.resolveUrl(sourceHost, a.attr("href").trim());
                    String dateRelease = div.text().trim();
                    AnimeInfo.Episode episode = new AnimeInfo.Episode();
                    episode.name = name;
                    episode.url = url;
                    episode.date = dateRelease;
                    AnimeInfo.ServerLink server = new AnimeInfo.ServerLink();
                    server.name = "Default";
                    server.url = url;
                    episode.servers.add(server);
                    episodes.add(episode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The previous episode list is kept when the scrape produced none.
        if (episodes.size() > 0) {
            animeInfo.episodes.clear();
            animeInfo.episodes.addAll(episodes);
        }
        animeInfo.name = animeName;
        animeInfo.description = description;
        animeInfo.rating = rating;
        animeInfo.views = views;
        animeInfo.genres = genres;
        animeInfo.published = published;
        animeInfo.imageUrl = imageUrl;
        // Set even when the scrape failed, so a non-empty url only shows that a page URL was
        // known.
        animeInfo.url = animeJsonUrl;
        animeInfo.hasUpdate = false;
        animeInfo.status = status;
        animeInfo.statusCode = statusCode;
        animeInfo.country = country;
        animeInfo.releaseDate = releaseDate;
        animeInfo.serie = serie;
        // Starts the one-hour window checked at the top of this method.
        animeInfo.lastUpdate = System.currentTimeMillis();
        // The first episode counts as the newest. Its date fills an empty status, which is always
        // the case after an HTML scrape because status was cleared there.
        if (animeInfo.episodes.size() > 0) {
            recentEpisode = animeInfo.episodes.get(0).name;
            recentEpisodeUrl = animeInfo.episodes.get(0).url;
            if (AppConfig.isNullOrEmpty(animeInfo.status)) {
                animeInfo.status = animeInfo.episodes.get(0).date;
            }
        }
        animeInfo.recentEpisode = recentEpisode;
        animeInfo.recentEpisodeUrl = recentEpisodeUrl;
        // Saves only when this call scraped episodes and the URL is not cached yet, so an update
        // to an already cached anime is never saved here.
        if (!AppConfig.isNullOrEmpty(animeUrl)) {
            if (episodes.size() > 0 && !AnimeStorage.isCached(animeUrl))
                AnimeStorage.save(animeInfo);
        }
    }

    /**
     * Returns the shared AppConfig.animeList, filling it once from the list service. The list can
     * stay empty when the service is off or fails, and callers always get the same list object
     * back.
     */
    public List<AnimeInfo> loadAnimeList() {
        if(AppConfig.animeList.size() == 0 && AppConfig.animeListLoading)
        {
            // Another call is already loading, so this one polls once a second; after 30 polls of
            // 1000 ms it gives up and loads the list itself.
            int waitedMs = 0;
            try {
                while (waitedMs < 30000 && AppConfig.animeList.size() == 0) {
                    Thread.sleep(1000);
                    waitedMs += 1000;
                }

                // The list stayed empty, so control falls through and this call starts its own
                // load.
                if(AppConfig.animeList.size() > 0) {
                    AppConfig.animeListLoading = false;
                    return AppConfig.animeList;
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if(AppConfig.animeList.size() == 0) {
            AppConfig.animeListLoading = true;
            try {
                if (AppConfig.useListHost) {
                    String jsonUrl = String.format(AppConfig.listHostUrlFormat, "AnimeOnline", AppConfig.encodeUrl(listAnimeLinks[0]));
                    String json = AppConfig.download(jsonUrl, 20000);
                    if (json != null && !json.isEmpty()) {
                        List<AnimeInfo> restored = AnimeStorage.listFromJson(json);
                        if (restored != null && restored.size() > 0) {
                            // The HashSet removes duplicates by AnimeInfo equality but loses the
                            // order, so the list is sorted by name afterwards. compareTo is
                            // case-sensitive, and a null name throws into the catch.
                            Set<AnimeInfo> uniqueAnime = new HashSet<>();
                            uniqueAnime.addAll(restored);
                            AppConfig.animeList.clear();
                            AppConfig.animeList.addAll(uniqueAnime);
                            Collections.sort(AppConfig.animeList, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
                            AppConfig.animeListLoading = false;
                            return AppConfig.animeList;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on every non-returning path, so later calls skip the wait even if the load
        // failed.
        AppConfig.animeListLoading = false;
        return AppConfig.animeList;
    }

    /**
     * For a template-0 episode page, loads the page with HtmlSource and goes through the options
     * of its server selector. For each option it runs an injected ajax request to get a player
     * link, fetches that link and pulls video URLs out of it. It stops at the first server that
     * yields any link and returns the server with those links added.
     */
    public AnimeInfo.ServerLink findVideoLinks(AnimeInfo.ServerLink server, String name, String info, String url)
    {
        // A null server is replaced by a "Default" one pointing at url.
        if(server == null)
        {
            server = new AnimeInfo.ServerLink();
            server.name = "Default";
            server.url = url;
        }
        try
        {
            // Pages for other templates come back unchanged, with no videos added.
            if(AnimeRepository.getAnimeTemplate(url) != 0)
                return server;
            // An alias of server.videos, so links are added to the caller's list in place.
            List<String> videos = server.videos;
            List<String> failedLinks = new ArrayList<>();
            // Greedy ".*" removes everything up to the last "id=", so an URL ending in "?id=12345"
            // gives "12345". An URL without "id=" stays whole.
            String episodeId = url.replaceAll(".*id=", "");
            String cookie = AppConfig.getInstance().getCookie(url);
            HtmlSource htmlSource = new HtmlSource(url, true);
            Document document = htmlSource.getWebDocument();
            // If the page has no such element, the NullPointerException reaches the outer catch
            // and the server is returned as it was.
            Element span = document.body().getElementById("selectServer");
            for(Element element : span.getElementsByTag("option"))
            {
                String dataSv = element.text();
                if(AppConfig.isNullOrEmpty(dataSv))
                    continue;
                    // The lower-cased option text is the server name, used both as the s parameter
                    // and in the script.
                    dataSv = dataSv.toLowerCase().trim();
                    try
                    {
                        String animeUrl = url + "&s=" + dataSv;
                        // Posts the server name and episode id to load_episodes_v2 and passes
                        // res.value to window.JSFunction.setData on success. Both values are
                        // escaped for JavaScript string literals, and ctk has to be defined by the
                        // loaded page.
                        String loadContents = "javascript:$.ajax({url: \"" + AnimeRepository.mainHost + "/ajax/anime/load_episodes_v2?s=" + StringEscapeUtils.escapeEcmaScript(dataSv) + "\", type: \"POST\", cache: false, data: {episode_id: \'" + StringEscapeUtils.escapeEcmaScript(episodeId) + "\', ctk: ctk}, dataType: \"json\", success: function (res) {if (res.status) {window.JSFunction.setData(res.value);}}});";
                        // The page is loaded with &s=server first so that the script runs in that
                        // page's context.
                        htmlSource.loadUrl(animeUrl);
                        String playerLink = htmlSource.evaluate(AnimeRepository.embedUrl, loadContents);
                        AppConfig.log("====== getStreamVideo", "playerLink : " + playerLink);
                        if (AppConfig.isNullOrEmpty(playerLink))
                            continue;
                        // The player page is fetched with the cookie taken earlier for the episode
                        // URL.
                        String jsonData = new HtmlSource(playerLink, url).fetch(cookie);
                        boolean foundLink = false;
                        // JSON branch: only the file of the first playlist entry is taken, and
                        // only if it contains a dot.
                        if(jsonData.trim().startsWith("{"))
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject (jsonData);
                                JSONArray arrPlaylist = jsonObject.getJSONArray("playlist");

                                JSONObject object = arrPlaylist.getJSONObject(0);
                                String urlVideo =  object.getString("file");

                                urlVideo = StringEscapeUtils.unescapeJava(urlVideo);
                                if(urlVideo.contains(".")
                                        && !AppConfig.isNullOrEmpty(urlVideo))
                                {
                                    foundLink = true;
                                    videos.add(urlVideo);
                                }
                            }
                            catch(JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Finds a file or urlVideo key followed by separator characters and an
                            // http URL running up to the next quote. The regex replace strips the
                            // key so that only the URL is left, and it is stored as playerLink +
                            // "->" + URL.
                            Pattern pattern = Pattern.compile("(file|urlVideo)[ :\"'=]+http[^'\"]*");
                            Matcher matcher = pattern.matcher(jsonData);
                            while (matcher.find()) {
                                String videoLink = matcher.group(0);
                                videoLink = playerLink + "->" + StringEscapeUtils.unescapeJava(videoLink.replaceAll("(file|urlVideo)[ :\"'=]+http", "http"));
                                if (!videos.contains(videoLink)) {
                                    videos.add(videoLink);
                                    foundLink = true;
                                 }
                            }
                            // For each marker in supportedVideos, the first occurrence is found
                            // and the search for "http" starts 20 characters before it. A marker
                            // at position 100 searches from 80, and a match at position 0 is left
                            // out by index > 0. If no "http" or closing quote follows, substring
                            // throws and the per-server catch moves on to the next server.
                            String[] videoPartList = AppConfig.supportedVideos.split(";");
                            for (int j = 0; j < videoPartList.length; j++) {
                                int index = jsonData.indexOf(videoPartList[j]);
                                if (index > 0) {
                                    index = jsonData.indexOf("http", index - 20);
                                    int indexEnd = jsonData.indexOf("\"", index);
                                    // The link ends at whichever quote comes first; a single quote
                                    // is used when there is no double quote at all.
                                    if (jsonData.indexOf("'", index) >= 0 && (indexEnd < 0 || indexEnd > jsonData.indexOf("'", index)))
                                        indexEnd = jsonData.indexOf("'", index);
                                    String link = StringEscapeUtils.unescapeJava(jsonData.substring(index, indexEnd));
                                    // Links with a query string are left encoded, so escaped
                                    // parameters keep their meaning.
                                    if (!link.contains("?"))
                                        link = URLDecoder.decode(link, "UTF-8");
                                    if (!videos.contains(link)) {
                                        videos.add(link);
                                        foundLink = true;
                                    }
                                }
                            }
                        }
                        // A player link that yielded nothing is recorded as "url->playerLink".
                        if (!foundLink) {
                            String failedUrl = url + "->" + playerLink;
                            if (!failedLinks.contains(failedUrl))
                                failedLinks.add(failedUrl);
                        }
                        // Stops after the first server that produced links. If the passed-in
                        // server already had videos, this also ends the loop after the first
                        // server attempted.
                        if (videos.size() > 0)
                            break;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                // Failed player links are appended after any working links.
                if(failedLinks.size() > 0)
                    videos.addAll(failedLinks);
                server.videos = videos;
                return server;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return server;
    }

    /**
     * Downloads the config file and reads it as "KEY:value" lines. Each known prefix is cut off by
     * its length (for example 12 for "EXCEPT_LINK:"), unknown lines are ignored, and later lines
     * override earlier ones. Nothing here catches errors, so if the download yields null the split
     * throws to the caller.
     */
    public void parseConfig() {
        String content = AppConfig.download(AnimeRepository.englishDataPath, 5000);
        // Split on \n only, so a file with \r\n line endings leaves a trailing \r in every value.
        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.startsWith("EXCEPT_LINK:"))
                AppConfig.exceptLink = line.substring(12);
            if (line.startsWith("VIDEOS_SUPPORT:"))
                AppConfig.supportedVideos = line.substring(15);
            if (line.startsWith("EXCEPT_TEXT:"))
                AppConfig.exceptText = line.substring(12);
            // HOST_URL_CHANGE uses the hostPattern in effect when its own line is read, so this
            // line must come before it to apply.
            if (line.startsWith("HOST_FORMAT_OLD:"))
                AnimeRepository.hostPattern = line.substring(16);
            if (line.startsWith("HOST_URL_CHANGE:")) {
                // Each format has its host replaced through replaceFirst, where $ and \ in
                // currentHost count as replacement syntax. animeListUrlFormat, embedUrl and
                // listAnimeHosts are not changed here.
                AnimeRepository.currentHost = line.substring(16);
                AnimeRepository.genreUrlFormat = AnimeRepository.genreUrlFormat.replaceFirst(AnimeRepository.hostPattern, AnimeRepository.currentHost);
                AnimeRepository.statusUrlFormat = AnimeRepository.statusUrlFormat.replaceFirst(AnimeRepository.hostPattern, AnimeRepository.currentHost);
                AnimeRepository.baseUrl = AnimeRepository.baseUrl.replaceFirst(AnimeRepository.hostPattern, AnimeRepository.currentHost);
                AnimeRepository.mainHost = AnimeRepository.mainHost.replaceFirst(AnimeRepository.hostPattern, AnimeRepository.currentHost);
                AnimeRepository.episodesUrlFormat = AnimeRepository.episodesUrlFormat.replaceFirst(AnimeRepository.hostPattern, AnimeRepository.currentHost);
                AnimeRepository.advanceSearchUrl = AnimeRepository.advanceSearchUrl.replaceFirst(AnimeRepository.hostPattern, AnimeRepository.currentHost);
                AnimeRepository.advanceSearchUrlFormat = AnimeRepository.advanceSearchUrlFormat.replaceFirst(AnimeRepository.hostPattern, AnimeRepository.currentHost);
                AnimeRepository.extraUrl = AnimeRepository.extraUrl.replaceFirst(AnimeRepository.hostPattern, AnimeRepository.currentHost);
            }
            // Only "YES", in any case, turns a flag on; any other value turns it off.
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
            // The host, link and template arrays are replaced independently, so the file has to
            // list the same number of entries for hosts and templates.
            if (line.startsWith("LIST_ANIME_HOST:"))
                AnimeRepository.listAnimeHosts = line.substring(16).split(";");
            if (line.startsWith("LIST_ANIME_LINK:"))
                AnimeRepository.listAnimeLinks = line.substring(16).split(";");
            if (line.startsWith("ANIME_MEDIA_LINK:"))
                AnimeRepository.embedUrl = line.substring(17);
            if (line.startsWith("LIST_SERVER:"))
            {
                line.substring(12).split(";");
            }
            if (line.startsWith("HOST_DELAY_ADS:"))
            {
                try
                {
                    // A value that is not a number keeps the previous hostDelayAds.
                    AppConfig.hostDelayAds = Integer.parseInt(line.substring(15));
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Templates are assigned only after every item parses, so one bad entry keeps the
            // whole old array.
            if (line.startsWith("LIST_ANIME_TEMPLATE:")) {
                String[] items = line.substring(20).split(";");
                try
                {
                    int[] templates = new int[items.length];
                    for(int i = 0; i < items.length; i ++)
                        templates[i] = Integer.parseInt(items[i]);
                    listAnimeTemplates = templates;
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (line.startsWith("LINK:"))
                AppConfig.appLink = line.substring(5);
        }
    }

    /**
     * Merges a downloaded preferences map into local SharedPreferences, reporting progress 50, 60
     * and 80 to the task. Lists are merged only when there is no local data. All writes go through
     * one editor, which is committed only after the worker pool has finished.
     */
    public void restorePreferences(HashMap<String, ?> newUserPrefs, AsyncTask task)
    {
        if(newUserPrefs == null)
            return;
        try
        {
            if(!AppConfig.getInstance().hasLocalData(MyApplication.getContext())) {
                AppConfig.getInstance().mergeList(newUserPrefs, "FAVORITES");
                AppConfig.getInstance().mergeList(newUserPrefs, "FOLLOW");
                AppConfig.getInstance().mergeList(newUserPrefs, "BLOCK");
                AppConfig.getInstance().mergeList(newUserPrefs, "DOWNLOAD");
                AppConfig.getInstance().mergeList(newUserPrefs, "RECENT");
            }
            // The task has to be a MainActivity.RestoreTask. Any other type throws
            // ClassCastException into the outer catch and ends the restore before the commit.
            if(task != null)
                ((MainActivity.RestoreTask)task).setProgress(50);

            // Đồng bộ anime
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(AppConfig.corePoolSize, AppConfig.maxPoolSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
            // The five lists are combined only for the membership check below.
            ArrayList<String> animeList = AppConfig.getInstance().getListStore().getList("FAVORITES");
            animeList.addAll(AppConfig.getInstance().getListStore().getList("FOLLOW"));
            animeList.addAll(AppConfig.getInstance().getListStore().getList("BLOCK"));
            animeList.addAll(AppConfig.getInstance().getListStore().getList("DOWNLOAD"));
            animeList.addAll(AppConfig.getInstance().getListStore().getList("RECENT"));
            AppConfig.getInstance().getListStore();
            SharedPreferences.Editor editor = PrefsHelper.getEditor();
            // The keys are copied to an array before the loop, so it does not iterate over the
            // map's live key set.
            for (String key : newUserPrefs.keySet().toArray(new String[0])) {
                Object value = newUserPrefs.get(key);
                if (key.startsWith("ANIME-")) {
                    // Only anime that appear in one of the user's lists are restored; other ANIME-
                    // entries are dropped.
                    if (animeList.contains(key.replaceFirst("ANIME-", ""))) {
                        threadPoolExecutor.execute(() -> {
                            String json = (String) value;
                            try {
                                String url = key.replaceFirst("ANIME-", "");
                                ArrayList<String> downloadList = AppConfig.getInstance().getListStore().getList("DOWNLOAD");
                                // A cached anime is overwritten with the parsed JSON unless it is
                                // in DOWNLOAD, which keeps its local copy. An uncached one gets
                                // the raw JSON under its ANIME- key. A value that is not a String
                                // throws into this catch.
                                if (AnimeStorage.isCached(url)) {
                                    if (!downloadList.contains(url)) {
                                        AnimeInfo info = AnimeStorage.fromJson(json);
                                        if (info != null && !info.name.isEmpty()) {
                                            AnimeStorage.saveToEditor(info, editor);
                                        }
                                    }
                                } else {
                                    editor.putString("ANIME-" + url, json);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } else {
                    // Other keys are written only if the list store does not already hold them, or
                    // for every key when there is no store. The type is found by trying int, then
                    // boolean, then String, and any other type is logged and skipped. A null value
                    // fails the int unboxing with NullPointerException, which goes to the outer
                    // catch, so nothing is committed.
                    if (AppConfig.getInstance().getListStore() == null || !AppConfig.getInstance().getListStore().hasKey(key)) {
                        try {
                            editor.putInt(key, (int) value);
                        } catch (ClassCastException e) {
                            try {
                                editor.putBoolean(key, (boolean) value);
                            } catch (ClassCastException ee) {
                                try {
                                    editor.putString(key, (String) value);
                                } catch (ClassCastException eee) {
                                    eee.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }
            if(task != null)
                ((MainActivity.RestoreTask)task).setProgress(60);
            // shutdown lets the queued tasks finish, and awaitTermination waits at most 3 minutes.
            // After that the commit runs while any remaining tasks may still be writing to the
            // editor.
            threadPoolExecutor.shutdown();
            threadPoolExecutor.awaitTermination(3, TimeUnit.MINUTES);
            if(task != null)
                ((MainActivity.RestoreTask)task).setProgress(80);
            editor.commit();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a one-time AnimeJobService job with id 0, due between 3 and 5 hours from now.
     * Every existing job is cancelled first, so only this one stays pending.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleJobService(Context context)
    {
        ComponentName component = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, component);
        // 3 hours is 10,800,000 ms and 5 hours is 18,000,000 ms, both within int range.
        builder.setMinimumLatency(3 * 60 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try
        {
            // A failed cancel is only logged, and scheduling goes ahead.
            scheduler.cancelAll();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        scheduler.schedule(builder.build());
    }

    /**
     * Uses the stored Email (empty if absent) as the account token, merges the downloaded user
     * data, saves the user data back, and then reloads the app config. A null download makes
     * restorePreferences return at once, and the save and reload still run.
     */
    public void syncAccount(Context context)
    {
        SharedPreferences info = context.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        String token = info.getString("Email", "");
        restorePreferences(AppConfig.loadUserData("AnimeOnline", token), null);
        AppConfig.saveUserData("AnimeOnline", token);
        AppConfig.getInstance().reload(context, false);
    }
}
