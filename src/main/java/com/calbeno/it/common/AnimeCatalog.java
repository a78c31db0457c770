/*
 * Builds an anime catalog by scraping a configurable set of hosts, fills per-title details and
 * episode lists, and collects playable links for single episodes. getAnimeList fills the shared
 * AppConfig.cachedList, either from a list proxy or by walking hostUrls, listUrls and listTypes
 * index by index. fetchDetails turns one title into a filled AnimeInfo by choosing a page parser
 * through getHostType, and extractVideoLinks uses the same type number to read one episode page.
 * loadConfig rewrites the static host fields and parallel arrays from a remote text file, so it
 * needs to run before the scraping methods for its values to apply. restoreBackup and syncRemote
 * copy user lists, stored titles and preferences back into local storage, and scheduleJob and
 * cancelJobs manage a single background job.
 */
package com.calbeno.it.common;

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
import com.calbeno.it.activity.BackupActivity;
import com.calbeno.it.notifications.AnimeJobService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.menu.AnimeInfo;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Stateless apart from the static fields below, which every method reads and loadConfig
 * overwrites; callers reach the methods through the lazily created shared instance.
 */
public class AnimeCatalog {

    /**
     * Location of the key/value configuration text that loadConfig downloads and parses line by
     * line.
     */
    public static final String italianDataPath = AppConfig.dataDir + "italian.tvt";
    public static final String mapDataPath = AppConfig.mapDir + "map_italian.tvt";

    public static final String[] sortOptions = {"popolarita", "recenti", "A-Z", "rating", "views", "episodi", "anno"};
    public static final String[] statusOptions = {"concluse", "inCorso"};

    public static final List<String> adultGenres = Arrays.asList("18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut");

    /**
     * Semicolon-separated host fragments; getHostType and fetchDetails test a URL with substring
     * containment against each fragment, so a URL matches if its host text contains a fragment
     * anywhere. Replaced as a whole by the HOST_LIST_OLD config line.
     */
    public static String hostList = "animetubeitalia.it;www.dreamsub.co;www.dreamsub.online;www.dreamsub.org";

    /**
     * Replacement scheme-and-host written over any hostPattern match; getHostType, fetchDetails
     * and loadConfig all use it to move an old URL onto the current host.
     */
    public static String hostUrl = "https://www.dreamsub.stream";
    /**
     * Matches a scheme, "://", then a run of word characters, digits, dots, hyphens or "://";
     * because "/" alone is not in the class, a match stops at the first slash of the path, so
     * replacing it swaps only the scheme and host and keeps the path.
     */
    public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Format placeholders are genre, state, order (strings) and page number (integer); loadConfig
     * moves its host on HOST_URL_CHANGE.
     */
    public static String searchUrlTemplate = "https://www.dreamsub.stream/search?genereY=%s&statesY=%s&order=%s&show=list&page=%d";
    /**
     * Used to resolve relative image links for type-0 pages in both fetchDetails and getAnimeList;
     * methods that declare a local variable of the same name shadow this one.
     */
    public static String baseUrl = hostUrl;
    /**
     * Default host handed to AppConfig.normalizeHost and the base for resolving catalog links of
     * type-0 lists.
     */
    public static String siteUrl = "https://www.dreamsub.stream";
    public static String alternateUrl = "";

    /**
     * Parallel with listUrls and listTypes by index: entry i is the host, listUrls[i] its catalog
     * page and listTypes[i] the parser used for it. The first entry holds hostUrl's value at class
     * load, so a later change to hostUrl leaves it as it is unless a LIST_ANIME_HOST line replaces
     * the whole array.
     */
    public static String[] hostUrls = {
            hostUrl, "https://www.calbeno.tv", "https://ww1.animeforce.org", "https://animepertutti.com",
            "https://sitoanime.com", "https://www.dreamsub.org", "www.dreamsub.online", "https://www.animeforce.org", "https://animeleggendari.com",
            "https://animeleggendari.xyz", "https://animepertutti.net"
    };

    /**
     * Catalog page per host; getAnimeList skips hosts whose entry is blank, and entry 0 is also
     * the URL passed to the list proxy.
     */
    public static String[] listUrls = {
            siteUrl + "/search?order=A-Z&page=0", "https://www.calbeno.tv/az-list", "https://ww1.animeforce.org/lista-anime",
            "https://animepertutti.com/?s=", "https://sitoanime.com/?s=", "", "", "", "", "", ""
    };

    /**
     * Parser number per host: fetchDetails and extractVideoLinks handle 0 to 3, while getAnimeList
     * only has list parsers for 0, 1 and 3, so type-2 hosts add no catalog titles.
     */
    public static int[] listTypes = {0, 3, 1, 2, 2, 0, 0, 1, 2, 2, 2};

    /**
     * Both this array and genreIds hold 40 entries, so the name at index i pairs with the id at
     * the same index.
     */
    public static String[] genreNames = {
            "Arti Marziali", "Avventura", "Azione", "Bambini", "Commedia",
            "Crimine", "Demenziale", "Demoni", "Dramma", "Ecchi",
            "Fantascienza", "Fantasy", "Giallo", "Harem", "Hentai",
            "Horror", "Josei", "Magia", "Mecha", "Militare",
            "Mistero", "Musica", "Parodia", "Poliziesco", "Psicologico",
            "Samurai", "Scuola", "Seinen", "Sentimentale", "Shojo",
            "Shonen", "Slice of Life", "Sovrannaturale", "Spazio", "Sport",
            "Storico", "Superpoteri", "Vampiri", "Videogame", "Yaoi"
    };

    public static String[] genreIds = {
            "2", "4", "5", "6", "9",
            "10", "11", "12", "14", "15",
            "17", "18", "19", "22", "23",
            "24", "25", "27", "28", "20",
            "47", "30", "32", "33", "35",
            "36", "37", "38", "39", "40",
            "41", "52", "42", "21", "43",
            "44", "45", "48", "49", "53"
    };

    private static final HashMap<String, AnimeInfo> itemCache = new HashMap<>();
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 10, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

    private static AnimeCatalog instance;

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static AnimeCatalog getInstance() {
        if (instance == null) {
            instance = new AnimeCatalog();
        }
        return instance;
    }

    /**
     * Maps any URL to the parser number of the matching hostUrls entry. The input and each
     * candidate are normalized the same way before a case-insensitive comparison, the first match
     * wins, and anything unmatched returns 0, so unknown hosts fall through to the type-0 parsers.
     */
    public static int getHostType(String host) {
        String normalizedHost = AppConfig.normalizeHost(host, siteUrl).replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//");

        String[] siteList = hostList.split(";");
        for (String site : siteList) {
            // A host listed in hostList is rewritten onto hostUrl and normalized again, so several
            // listed hosts all resolve to the parser type of hostUrl's entry.
            if (normalizedHost.contains(site)) {
                normalizedHost = normalizedHost.replaceAll(hostPattern, hostUrl).replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//");
                break;
            }
        }

        for (int i = 0; i < hostUrls.length; i++) {
            if (hostUrls[i].replace("https", "http").replaceAll("\\/\\/www\\d?\\.", "//").equalsIgnoreCase(normalizedHost)) {
                return listTypes[i];
            }
        }

        return 0;
    }

    /**
     * Returns true when a stored title has a new latest episode. A title already flagged updated
     * returns at once, and a title with no stored URL only triggers a lookup and reports false.
     */
    public boolean checkForUpdates(String animeName) {
        try {
            AnimeInfo cachedInfo = AnimeStorage.loadAnime(animeName);
            if (cachedInfo.updated) {
                return true;
            }

            if (cachedInfo.url.isEmpty()) {
                fetchAnimeInfo(animeName);
                return false;
            }

            // Rescrapes into cachedInfo itself, unless its details are under an hour old and it
            // has episodes, in which case nothing changes.
            fetchDetails(animeName, cachedInfo, cachedInfo.url);

            // fetchDetails has already replaced cachedInfo's episodes, so this is the newly
            // fetched first title; if cachedInfo has no episodes, get(0) throws and the catch
            // returns false.
            String oldLatestTitle = cachedInfo.episodes.get(0).title;

            // fetchDetails saves only when AnimeStorage.exists is false, so for a stored title
            // this reload still holds the earlier episodes and acts as the old copy in the
            // comparison below.
            AnimeInfo freshInfo = AnimeStorage.loadAnime(animeName);
            // A blank new title never counts as a change; only a differing, non-blank title marks
            // the title updated, saves it to the database and to AnimeStorage.
            if (freshInfo.episodes.size() > 0 && !oldLatestTitle.isEmpty() && !oldLatestTitle.equalsIgnoreCase(freshInfo.episodes.get(0).title)) {
                AppConfig.database().saveAnimeInfo(cachedInfo);
                cachedInfo.updated = true;
                AnimeStorage.saveAnime(cachedInfo);
            }

            // Runs whether or not a change was found, storing the title's referer for the current
            // user.
            AppConfig.saveSource(AppConfig.database().currentUserEmail(), animeName, cachedInfo.referer);
            return cachedInfo.updated;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
    }

    /**
     * Looks up a title by name alone: fetchDetails gets no page link, so it succeeds through the
     * detail proxy or a hostRedirects entry, and otherwise returns an object with only the name
     * set. Both return paths hand back the same object.
     */
    public AnimeInfo fetchAnimeInfo(String animeName) {
        AnimeInfo animeInfo = new AnimeInfo();
        animeInfo.name = animeName;

        try {
            fetchDetails(animeName, animeInfo, null);
            if (!animeInfo.url.isEmpty()) {
                return animeInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return animeInfo;
    }

    /**
     * Fills animeInfo in place. It returns early for fresh data, then tries the detail proxy, and
     * only if that yields episodes does it skip page scraping. Otherwise it resolves a page URL,
     * picks a parser by getHostType, and writes back metadata plus an episode list whose index 0
     * is treated as the latest episode. Parse failures are caught, so the caller always gets the
     * object back, keeping whatever fields were set before the failure.
     */
    public void fetchDetails(String animeName, AnimeInfo animeInfo, String animeLink) {
        // details fetched less than an hour ago are still fresh
        if (System.currentTimeMillis() - animeInfo.lastUpdate < 3600000L && animeInfo.episodes.size() > 0) {
            return;
        }

        // Each field starts as the current value and is replaced only when a parser finds it, so
        // data a host does not show keeps its previous value when written back below.
        String plot = animeInfo.plot;
        String rating = animeInfo.rating;
        String views = animeInfo.views;
        String genres = animeInfo.genres;
        String author = animeInfo.author;
        String extraInfo = animeInfo.extraInfo;
        String imageUrl = animeInfo.imageUrl;
        String referer = animeInfo.referer;
        String status = animeInfo.status;
        String latestEpisode = animeInfo.latestEpisode;
        String latestEpisodeUrl = animeInfo.latestEpisodeUrl;
        String year = animeInfo.year;
        String type = animeInfo.type;

        // The trimmed name is the key for redirects, catalog matching and storage, so names that
        // differ only in surrounding spaces map to the same record.
        String trimmedName = animeName.trim();

        String targetUrl;
        ArrayList<AnimeInfo.Episode> episodeList = new ArrayList<>();

        try {
            // Proxy path: the detail service gets the current URL and name and returns a
            // serialized AnimeInfo. Non-blank remote fields overwrite local ones, the episodes are
            // replaced wholesale, and the method returns without touching lastUpdate.
            if (AppConfig.useDetailHost) {
                String detailUrl = String.format(AppConfig.detailTemplate, "AnimeItalian", AppConfig.encode(animeInfo.url), animeInfo.name);
                String htmlResponse = AppConfig.fetchPage(detailUrl, 20000);

                if (htmlResponse != null && !htmlResponse.isEmpty()) {
                    AnimeInfo remoteData = AnimeStorage.parseAnime(htmlResponse);
                    // A proxy answer without episodes counts as a miss, so control falls through
                    // to direct scraping with all local fields untouched.
                    if (remoteData.episodes != null && remoteData.episodes.size() > 0) {
                        animeInfo.plot = AppConfig.isBlank(remoteData.plot) ? animeInfo.plot : remoteData.plot;
                        animeInfo.rating = AppConfig.isBlank(remoteData.rating) ? animeInfo.rating : remoteData.rating;
                        animeInfo.views = AppConfig.isBlank(remoteData.views) ? animeInfo.views : remoteData.views;
                        animeInfo.genres = AppConfig.isBlank(remoteData.genres) ? animeInfo.genres : remoteData.genres;
                        animeInfo.author = AppConfig.isBlank(remoteData.author) ? animeInfo.author : remoteData.author;
                        animeInfo.imageUrl = AppConfig.isBlank(remoteData.imageUrl) ? animeInfo.imageUrl : remoteData.imageUrl;
                        animeInfo.url = AppConfig.isBlank(remoteData.url) ? animeInfo.url : remoteData.url;
                        animeInfo.updated = false;
                        animeInfo.referer = AppConfig.isBlank(remoteData.referer) ? animeInfo.referer : remoteData.referer;
                        animeInfo.status = AppConfig.isBlank(remoteData.status) ? animeInfo.status : remoteData.status;
                        animeInfo.extraInfo = AppConfig.isBlank(remoteData.extraInfo) ? animeInfo.extraInfo : remoteData.extraInfo;
                        animeInfo.latestEpisode = AppConfig.isBlank(remoteData.latestEpisode) ? animeInfo.latestEpisode : remoteData.latestEpisode;
                        animeInfo.latestEpisodeUrl = AppConfig.isBlank(remoteData.latestEpisodeUrl) ? animeInfo.latestEpisodeUrl : remoteData.latestEpisodeUrl;
                        animeInfo.year = AppConfig.isBlank(remoteData.year) ? animeInfo.year : remoteData.year;
                        animeInfo.type = AppConfig.isBlank(remoteData.type) ? animeInfo.type : remoteData.type;

                        animeInfo.episodes.clear();
                        animeInfo.episodes.addAll(remoteData.episodes);

                        // A record that already exists is not overwritten here, so the stored copy
                        // that checkForUpdates compares against stays unchanged.
                        if (!AnimeStorage.exists(trimmedName)) {
                            AnimeStorage.saveAnime(animeInfo);
                        }

                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Redirect entries are string arrays whose last element is the path and whose length picks
        // the host index; a 3-element entry resolves element 2 against hostUrls[2]. These take
        // priority over the link the caller passed.
        if (AppConfig.hostRedirects.containsKey(trimmedName)) {
            String[] hostParts = AppConfig.hostRedirects.get(trimmedName);
            targetUrl = AppConfig.resolveLink(hostUrls[hostParts.length - 1], hostParts[hostParts.length - 1]);
        } else {
            targetUrl = animeLink;
        }

        // With no redirect and no usable link there is nothing to scrape, so the object is
        // returned unchanged, not even its lastUpdate.
        if (AppConfig.isBlank(targetUrl)) {
            return;
        }

        // Links on a listed host are looked up in the full catalog instead, which may block while
        // getAnimeList waits or scrapes every host. The first case-insensitive name match supplies
        // the URL; with no match the original link stays.
        if (AppConfig.matchesHostList(targetUrl, hostList, ";")) {
            AnimeCatalog.getInstance().getAnimeList();

            for (AnimeInfo item : AppConfig.cachedList) {
                if (item.name.equalsIgnoreCase(trimmedName)) {
                    targetUrl = item.url;
                    break;
                }
            }
        }

        try {
            // Local base for resolving relative links; it shadows the static baseUrl, which the
            // type-0 image line below still uses explicitly.
            String baseUrl = AppConfig.normalizeHost(targetUrl, siteUrl);
            int sourceType = AnimeCatalog.getHostType(targetUrl);

            // Table layout: in the first table, rows labelled "Genere" and "Trama" give genres and
            // plot; each row of the last table that has a link is one episode. The row's first
            // cell gives the title and its last anchor gives the URL.
            if (sourceType == 1) {
                Element body = new HtmlSource(targetUrl).getDocument().body();
                Element genreTab = body.getElementsByClass("entry-content").first();

                for (Element row : genreTab.getElementsByTag("table").first().getElementsByTag("tr")) {
                    String text = row.text().trim();
                    if (text.startsWith("Genere")) {
                        genres = text.replace("Genere", "").trim();
                    }
                    if (text.startsWith("Trama")) {
                        plot = text.replace("Trama", "").trim();
                    }
                }

                Node imgElement = genreTab.getElementsByTag("img").first();
                imageUrl = imgElement.attr("src").trim();
                imageUrl = AppConfig.resolveLink(baseUrl, imageUrl);

                for (Element row : genreTab.getElementsByTag("table").last().getElementsByTag("tr")) {
                    Node linkElement = row.getElementsByTag("a").last();
                    if (linkElement != null) {
                        // Rows showing the no-streaming icon are left out entirely, so they never
                        // count as episodes.
                        if (row.html().contains("/DDL/nostreaming.png")) {
                            continue;
                        }

                        String episodeName = row.getElementsByTag("td").first().text().trim();
                        String episodeLink = AppConfig.resolveLink(baseUrl, linkElement.attr("href").trim());

                        AnimeInfo.Episode episode = new AnimeInfo.Episode();
                        episode.title = episodeName;
                        episode.url = episodeLink;

                        AnimeInfo.ServerLink server = new AnimeInfo.ServerLink();
                        server.name = "Default";
                        server.url = episodeLink;

                        episode.servers.add(server);
                        episodeList.add(episode);
                    }
                }

                // Reversed so the last table row ends up at index 0, which becomes latestEpisode
                // below; the same reversal is done for every list-type parser.
                Collections.reverse(episodeList);
            } else if (sourceType == 0) {
                // Moves the page onto the current host before fetching, so stored links from an
                // old host still load.
                targetUrl = targetUrl.replaceAll(AnimeCatalog.hostPattern, AnimeCatalog.hostUrl);

                Element body = new HtmlSource(targetUrl).getDocument().body();
                Element mainContent = body.getElementsByClass("detail-content").first();

                Node imgElement = mainContent.getElementsByClass("dc-thumb").first().getElementsByTag("img").first();

                Element ratingElement = mainContent.getElementsByClass("vote_percent").first();
                ArrayList<Element> statsElements = mainContent.getElementsByClass("dcis");
                Element descriptionElement = mainContent.getElementsByAttributeValue("id", "tramaLong").first();

                // Pages without the long-plot element fall back to the short description block; if
                // both are missing, the plot keeps its old value.
                descriptionElement = descriptionElement == null ? mainContent.getElementsByClass("dci-desc").first() : descriptionElement;

                imageUrl = imgElement.attr("src");
                imageUrl = AppConfig.resolveLink(AnimeCatalog.baseUrl, imageUrl);

                for (Element stat : statsElements) {
                    String text = stat.text().trim();

                    if (text.startsWith("Visualizzazioni:")) {
                        views = text.replace("Visualizzazioni:", "").trim();
                    }

                    if (text.startsWith("Tipo:")) {
                        type = text.replace("Tipo:", "").trim();
                    }

                    if (text.startsWith("Genere:")) {
                        genres = text.replace("Genere:", "").trim();
                    }
                }

                if (descriptionElement != null) {
                    plot = descriptionElement.text().trim();
                }

                if (ratingElement != null) {
                    // The site shows a bare number, so "7.8" is stored as "7.8/10".
                    rating = ratingElement.text().trim() + "/10";
                }

                Element episodeListContainer = body.getElementsByAttributeValue("id", "episodes-sv").first();

                // An episode container marks a series; without it the page itself becomes one
                // episode titled "Movie" with a single default server.
                if (episodeListContainer != null) {
                    // cleared so that the first episode's referer is taken below
                    referer = "";

                    try {
                        for (Element episodeItem : episodeListContainer.getElementsByClass("ep-item")) {
                            Element episodeLink = episodeItem.getElementsByTag("a").first();
                            // Disabled anchors and items marked unavailable are skipped, so they
                            // never become the latest episode.
                            if (episodeLink == null || episodeLink.attr("class").equalsIgnoreCase("disabled")) {
                                continue;
                            }

                            if (AppConfig.containsText(episodeItem.text(), "(Non disponibile)")) {
                                continue;
                            }

                            String episodeName = episodeLink.text().trim();
                            String episodeHref = episodeLink.attr("href").trim();
                            String episodeUrl = AppConfig.resolveLink(baseUrl, episodeHref);

                            AnimeInfo.Episode episode = new AnimeInfo.Episode();
                            episode.title = episodeName;
                            episode.url = episodeUrl;

                            AnimeInfo.ServerLink server = new AnimeInfo.ServerLink();
                            server.name = "Default";
                            server.url = episodeUrl;

                            episode.servers.add(server);
                            episodeList.add(episode);
                        }

                        Collections.reverse(episodeList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AnimeInfo.Episode episode = new AnimeInfo.Episode();
                    episode.title = "Movie";
                    episode.url = targetUrl;

                    AnimeInfo.ServerLink server = new AnimeInfo.ServerLink();
                    server.name = "Default";
                    server.url = targetUrl;

                    episode.servers.add(server);
                    episodeList.add(episode);
                }
            } else if (sourceType == 2) {
                Element body = new HtmlSource(targetUrl).getDocument().body();
                Element mainContent = body.getElementsByClass("entry-content").first();

                Node imgElement = mainContent.getElementsByClass("entry-thumbnail").first().getElementsByTag("img").first();

                Element paragraph1 = mainContent.getElementsByTag("p").first();
                Element paragraph2 = mainContent.getElementsByTag("p").size() > 1 ? mainContent.getElementsByTag("p").get(1) : null;

                String[] lines = AppConfig.htmlToText(paragraph1.html()).split("\n");
                for (String line : lines) {
                    if (line.startsWith("Genere:")) {
                        genres = line.replace("Genere:", "").trim();
                    }
                }

                plot = paragraph2 != null ? paragraph2.text().replace("Trama:", "").trim() : plot;

                imageUrl = imgElement.attr("src").trim();
                imageUrl = AppConfig.resolveLink(baseUrl, imageUrl);

                for (Element linkItem : mainContent.getElementsByClass("pagination").first().children()) {
                    String episodeName = linkItem.text().trim();
                    String episodeHref = linkItem.attr("href");

                    // The current page in the pagination has no href, so it links back to the page
                    // being parsed.
                    episodeHref = AppConfig.isBlank(episodeHref) ? targetUrl : episodeHref;

                    String episodeUrl = AppConfig.resolveLink(baseUrl, episodeHref);

                    AnimeInfo.Episode episode = new AnimeInfo.Episode();
                    episode.title = episodeName;
                    episode.url = episodeUrl;

                    AnimeInfo.ServerLink server = new AnimeInfo.ServerLink();
                    server.name = "Default";
                    server.url = episodeUrl;

                    episode.servers.add(server);
                    episodeList.add(episode);
                }

                Collections.reverse(episodeList);

                // drop the first episode when it has no playable links yet
                if (episodeList.size() > 0 && extractVideoLinks(null, trimmedName, episodeList.get(0).title, episodeList.get(0).url, targetUrl).links.size() == 0) {
                    // Only index 0 is tested, costing one extra page fetch through
                    // extractVideoLinks; a second empty episode would stay.
                    episodeList.remove(0);
                }
            } else if (sourceType == 3) {
                Element body = new HtmlSource(targetUrl).getDocument().body();
                Element infoWidget = body.getElementsByClass("widget info").first();

                Node imgElement = infoWidget.getElementsByTag("img").first();
                Element ratingElement = infoWidget.getElementsByClass("rating").first();
                Element descriptionElement = infoWidget.getElementsByClass("desc").first();
                ArrayList<Element> terms = infoWidget.getElementsByTag("dt");
                ArrayList<Element> definitions = infoWidget.getElementsByTag("dd");

                // the last term is skipped
                for (int i = 0; i < terms.size() - 1; i++) {
                    // Pairing is by index only, so the i-th dt labels the i-th dd; a page with
                    // fewer dd than dt elements throws here and leaves the rest to the outer
                    // catch.
                    String term = terms.get(i).text().trim();
                    String value = definitions.get(i).text().trim();

                    if (term.startsWith("Genere:")) {
                        genres = value;
                    }

                    if (term.startsWith("Autore:")) {
                        author = value;
                    }

                    if (term.startsWith("Visualizzazioni:")) {
                        views = value;
                    }

                    if (term.startsWith("Stato:")) {
                        status = value;
                    }
                }

                plot = descriptionElement.text().trim();
                rating = ratingElement.text().trim() + "/10";

                imageUrl = imgElement.attr("src").trim();
                imageUrl = AppConfig.resolveLink(baseUrl, imageUrl);

                for (Element linkItem : body.getElementsByClass("server  active ").first().getElementsByTag("a")) {
                    String episodeName = linkItem.text().trim();
                    String episodeHref = linkItem.attr("href");

                    episodeHref = AppConfig.isBlank(episodeHref) ? targetUrl : episodeHref;

                    String episodeUrl = AppConfig.resolveLink(baseUrl, episodeHref);

                    AnimeInfo.Episode episode = new AnimeInfo.Episode();
                    episode.title = episodeName;
                    episode.url = episodeUrl;

                    AnimeInfo.ServerLink server = new AnimeInfo.ServerLink();
                    server.name = "Default";
                    server.url = episodeUrl;

                    episode.servers.add(server);
                    episodeList.add(episode);
                }

                Collections.reverse(episodeList);

                // drop the first episode when it has no playable links yet
                if (episodeList.size() > 0 && extractVideoLinks(null, trimmedName, episodeList.get(0).title, episodeList.get(0).url, targetUrl).links.size() == 0) {
                    episodeList.remove(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty scrape keeps the existing episodes, so a failed fetch does not erase a stored
        // list.
        if (episodeList.size() > 0) {
            animeInfo.episodes.clear();
            animeInfo.episodes.addAll(episodeList);
        }

        animeInfo.plot = plot;
        animeInfo.rating = rating;
        animeInfo.views = views;
        animeInfo.genres = genres;
        animeInfo.author = author;
        animeInfo.imageUrl = imageUrl;
        // The URL stored is the one actually scraped, which may be a redirect, a catalog match or
        // a host-rewritten link rather than the one passed in.
        animeInfo.url = targetUrl;
        animeInfo.updated = false;
        animeInfo.referer = referer;
        animeInfo.status = status;
        animeInfo.extraInfo = extraInfo;
        animeInfo.year = year;
        animeInfo.type = type;
        // Stamped even when scraping found nothing; the freshness check at the top also needs
        // episodes, so an empty result is retried on the next call.
        animeInfo.lastUpdate = System.currentTimeMillis();

        if (animeInfo.episodes.size() > 0) {
            latestEpisode = animeInfo.episodes.get(0).title;
            latestEpisodeUrl = animeInfo.episodes.get(0).url;
            // An empty referer falls back to the first episode's referer; in the type-0 series
            // branch the referer was cleared on purpose so this fallback applies.
            animeInfo.referer = AppConfig.isBlank(animeInfo.referer) ? animeInfo.episodes.get(0).referer : animeInfo.referer;
        }

        animeInfo.latestEpisode = latestEpisode;
        animeInfo.latestEpisodeUrl = latestEpisodeUrl;

        // Only titles that are not stored yet and produced episodes are saved; updating existing
        // records is left to checkForUpdates.
        if (!AppConfig.isBlank(trimmedName) && episodeList.size() > 0 && !AnimeStorage.exists(trimmedName)) {
            AnimeStorage.saveAnime(animeInfo);
        }
    }

    /**
     * Returns the shared AppConfig.cachedList and fills it only when it is empty.
     * AppConfig.loading acts as a flag so that a second caller waits instead of starting its own
     * load. Sources are tried in order: the list proxy, then each configured host.
     */
    public List<AnimeInfo> getAnimeList() {
        // While another caller loads, this one polls once a second for at most 30 seconds (30
        // polls). If the list is still empty after that, it falls through and loads the list
        // itself.
        if (AppConfig.cachedList.size() == 0 && AppConfig.loading) {
            try {
                int elapsed = 0;
                while (elapsed < 30000 && AppConfig.cachedList.size() == 0) {
                    Thread.sleep(1000);
                    elapsed += 1000;
                }

                if (AppConfig.cachedList.size() > 0) {
                    AppConfig.loading = false;
                    return AppConfig.cachedList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (AppConfig.cachedList.size() == 0) {
            AppConfig.loading = true;

            try {
                // Proxy path: the list service gets listUrls[0]. Duplicates are removed through a
                // HashSet, so AnimeInfo's equals and hashCode decide what counts as the same
                // title, and the set's arbitrary order is then sorted by name.
                if (AppConfig.useListHost) {
                    String url = String.format(AppConfig.listTemplate, "AnimeItalian", AppConfig.encode(listUrls[0]));

                    String htmlResponse = AppConfig.fetchPage(url, 20000);
                    if (htmlResponse != null && !htmlResponse.isEmpty()) {
                        List<AnimeInfo> animeList = AnimeStorage.parseAnimeList(htmlResponse);

                        if (animeList != null && animeList.size() > 0) {
                            Set<AnimeInfo> uniqueSet = new HashSet<>();
                            uniqueSet.addAll(animeList);

                            AppConfig.cachedList.clear();
                            AppConfig.cachedList.addAll(uniqueSet);

                            // String.compareTo is case-sensitive, so every uppercase initial sorts
                            // before any lowercase one, for example "Zeta" before "alpha".
                            Collections.sort(AppConfig.cachedList, (anime1, anime2) -> anime1.name.compareTo(anime2.name));

                            AppConfig.loading = false;
                            return AppConfig.cachedList;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<AnimeInfo> fullAnimeList = new ArrayList<>();
            // The current user's favourites and follows set the flags on each scraped title by
            // exact, case-sensitive name match.
            List<String> favorites = AppConfig.database().userStore(AppConfig.database().currentUserEmail()).getList("FAVORITES");
            List<String> follows = AppConfig.database().userStore(AppConfig.database().currentUserEmail()).getList("FOLLOW");

            // Each host is scraped inside its own try, so a failing host, or an index past the end
            // of listUrls or listTypes, drops only that host and keeps titles already gathered.
            for (int i = 0; i < hostUrls.length; i++) {
                try {
                    String siteUrl = hostUrls[i];
                    String listUrl = listUrls[i];

                    if (AppConfig.isBlank(listUrl)) {
                        continue;
                    }

                    int type = listTypes[i];

                    // Paginated search results: each page adds every tvBlock entry, and the loop
                    // follows the page number until the pager no longer offers a next page.
                    if (type == 0) {
                        int pageNumber = 0;
                        String currentPageUrl = listUrl;

                        while (!currentPageUrl.isEmpty()) {
                            Element body = new HtmlSource(currentPageUrl).fetchDocument().body();
                            ArrayList<Element> items = body.getElementsByClass("tvBlock");

                            for (Element item : items) {
                                try {
                                    Element titleElement = item.getElementsByClass("title").first();
                                    Node linkElement = item.getElementsByTag("a").first();
                                    Node imgElement = item.getElementsByClass("cover").first();
                                    ArrayList<Element> genreItems = item.getElementsByAttributeValueMatching("href", "/genere/");

                                    // The description block becomes plain text lines such as
                                    // "Rating: 8.1", which the loop below reads by label.
                                    String description = AppConfig.htmlToText(item.getElementsByClass("desc").first().html());

                                    String animeName = titleElement.text().trim();
                                    String animeUrl = linkElement.attr("href").trim();
                                    animeUrl = AppConfig.resolveLink(AnimeCatalog.siteUrl, animeUrl);

                                    // The cover sits in an inline style, so everything through
                                    // "url(" and from ");" onward is cut; "background:
                                    // url(/c/a.jpg); x" yields "/c/a.jpg".
                                    String imageUrl = imgElement.attr("style").replaceAll(".*url\\(", "").replaceAll("\\);.*", "");
                                    imageUrl = AppConfig.resolveLink(AnimeCatalog.baseUrl, imageUrl);

                                    String genres = "";
                                    for (Element genreLink : genreItems) {
                                        if (!genres.isEmpty()) {
                                            genres += ", ";
                                        }

                                        genres += genreLink.text().trim();
                                    }

                                    String rating = "";
                                    String year = "";
                                    String episodeCount = "";

                                    String[] lines = description.split("\n");
                                    for (String line : lines) {
                                        if (line.contains("Rating")) {
                                            // The greedy pattern removes everything up to the last
                                            // colon, so "Rating: 8.1" gives "8.1".
                                            rating = line.replaceAll(".*:", "").trim();
                                        }
                                        if (line.contains("Anno di inizio")) {
                                            year = line.replaceAll(".*:", "").trim();
                                        }
                                        if (line.contains("Episodi")) {
                                            // The episode count is stored in latestEpisode as
                                            // "Episodi: N" and shown in place of a latest-episode
                                            // title in the catalog.
                                            episodeCount = "Episodi: " + line.replaceAll(".*:", "").trim();
                                        }
                                    }

                                    AnimeInfo animeInfo = new AnimeInfo();
                                    animeInfo.name = animeName;
                                    animeInfo.url = animeUrl;
                                    animeInfo.imageUrl = imageUrl;
                                    animeInfo.genres = genres;
                                    animeInfo.latestEpisode = episodeCount;
                                    animeInfo.year = year;
                                    animeInfo.rating = rating;
                                    animeInfo.favorite = favorites.contains(animeName);
                                    animeInfo.followed = follows.contains(animeName);

                                    // Type-0 entries are deduplicated by exact URL, whereas the
                                    // type-3 and type-1 branches below compare names
                                    // case-insensitively. Each check scans the whole list gathered
                                    // so far.
                                    boolean exists = false;
                                    for (AnimeInfo existing : fullAnimeList) {
                                        if (existing.url.contentEquals(animeInfo.url)) {
                                            exists = true;
                                            break;
                                        }
                                    }

                                    if (!exists) {
                                        fullAnimeList.add(animeInfo);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            pageNumber++;

                            // A missing pager element throws here, which ends this host through
                            // the outer catch while keeping the titles already added.
                            if (!body.getElementsByClass("search-split").first().text().contains("Pagina Successiva")) {
                                currentPageUrl = "";
                            } else {
                                // Only the page=N query parameter changes: after the first page,
                                // pageNumber is 1 and "page=0" becomes "page=1".
                                currentPageUrl = currentPageUrl.replaceAll("page=\\d+", "page=" + pageNumber);
                            }
                        }
                    } else if (type == 3) {
                        Element body = new HtmlSource(listUrl).fetchDocument();
                        ArrayList<Element> items = body.getElementsByClass("widget az-list").first().getElementsByClass("name");

                        for (Element item : items) {
                            String title = item.text().trim();
                            String href = item.attr("href").trim();
                            String finalHref = AppConfig.resolveLink(siteUrl, href);

                            AnimeInfo animeInfo = new AnimeInfo();
                            animeInfo.name = title.trim();
                            animeInfo.url = finalHref;
                            animeInfo.favorite = favorites.contains(title);
                            animeInfo.followed = follows.contains(title);

                            boolean exists = false;
                            for (AnimeInfo existing : fullAnimeList) {
                                if (existing.name.equalsIgnoreCase(animeInfo.name)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                fullAnimeList.add(animeInfo);
                            }
                        }
                    } else if (type == 1) {
                        Element body = new HtmlSource(listUrl).fetchDocument();
                        ArrayList<Element> items = body.getElementsByClass("item-wrapper");

                        for (Element item : items) {
                            Element linkElement = item.getElementsByTag("a").first();
                            String title = linkElement.text().trim();
                            String href = linkElement.attr("href").trim();
                            String finalHref = AppConfig.resolveLink(siteUrl, href);

                            AnimeInfo animeInfo = new AnimeInfo();
                            animeInfo.name = title.trim();
                            animeInfo.url = finalHref;
                            animeInfo.favorite = favorites.contains(title);
                            animeInfo.followed = follows.contains(title);

                            boolean exists = false;
                            for (AnimeInfo existing : fullAnimeList) {
                                if (existing.name.equalsIgnoreCase(animeInfo.name)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                fullAnimeList.add(animeInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The case-sensitive sort and the wholesale replacement run only after every host was
            // tried. If all hosts fail, the cache stays empty and a later call tries again.
            Collections.sort(fullAnimeList, (anime1, anime2) -> anime1.name.compareTo(anime2.name));

            AppConfig.cachedList.clear();
            AppConfig.cachedList.addAll(fullAnimeList);
        }

        // Cleared on every exit that reaches here, so waiting callers stop polling even when
        // nothing was loaded.
        AppConfig.loading = false;
        return AppConfig.cachedList;
    }

    /**
     * Appends playable links for one episode to serverInfo.links, creating a "Default" server for
     * the episode URL when none is passed. Existing links are never cleared, and the same object
     * is returned even if parsing fails.
     */
    public AnimeInfo.ServerLink extractVideoLinks(AnimeInfo.ServerLink serverInfo, String animeName, String episodeName, String episodeUrl, String siteUrl) {
        if (serverInfo == null) {
            serverInfo = new AnimeInfo.ServerLink();
            serverInfo.name = "Default";
            serverInfo.url = episodeUrl;
        }

        try {
            // The parser is chosen from the anime page's host, not the episode URL, so an episode
            // hosted elsewhere is still parsed with its catalog's layout.
            int sourceType = AnimeCatalog.getHostType(siteUrl);

            String baseUrl = AppConfig.normalizeHost(siteUrl, AnimeCatalog.siteUrl);

            if (sourceType == 0) {
                // A URL without a query string is percent-decoded as UTF-8 before fetching; one
                // with "?" is used as is, so encoded query values are not changed.
                String safeUrl = episodeUrl.contains("?") ? episodeUrl : URLDecoder.decode(episodeUrl, "UTF-8");

                Element body = new HtmlSource(safeUrl).fetchDocument();

                // Anchors in each main content's download block are resolved and added if
                // AppConfig.isValidLink accepts them; a link already collected is not added again.
                for (Element contentElem : body.getElementsByAttributeValue("id", "main-content")) {
                    for (Element linkElem : contentElem.getElementsByClass("goblock-content").first().getElementsByTag("a")) {
                        String linkHref = linkElem.attr("href").trim();

                        if (AppConfig.isValidLink(linkHref)) {
                            linkHref = AppConfig.resolveLink(baseUrl, linkHref);

                            if (!AppConfig.isBlank(linkHref) && !serverInfo.links.contains(linkHref)) {
                                serverInfo.links.add(linkHref);
                            }
                        }
                    }
                }

                // The embedded player's iframe is added without a duplicate check.
                Element directLink = body.getElementsByAttributeValue("id", "media-play").first();
                if (directLink != null) {
                    Node frame = directLink.getElementsByTag("iframe").first();
                    if (frame != null) {
                        String frameSrc = frame.attr("src").trim();
                        frameSrc = AppConfig.resolveLink(baseUrl, frameSrc);

                        serverInfo.links.add(frameSrc);
                    }
                }

                // Links marked nofollow are used only as a fallback when the two sources above
                // gave nothing.
                if (serverInfo.links.size() == 0) {
                    for (Element linkElem : body.getElementsByAttributeValue("rel", "nofollow")) {
                        String linkHref = linkElem.attr("href").trim();

                        if (!AppConfig.isBlank(linkHref) && !serverInfo.links.contains(linkHref)) {
                            serverInfo.links.add(linkHref);
                        }
                    }
                }
            } else if (sourceType == 1) {
                String safeUrl = episodeUrl.contains("?") ? episodeUrl : URLDecoder.decode(episodeUrl, "UTF-8");

                Element body = new HtmlSource(safeUrl).fetchDocument();

                // When the page declares an og:url, that page is fetched and parsed instead of the
                // one requested.
                Node linkElem = body.getElementsByAttributeValue("property", "og:url").first();
                if (linkElem != null) {
                    String linkHref = linkElem.attr("content").trim();
                    body = new HtmlSource(linkHref).fetchDocument();
                }

                // The download button is optional, so a missing one is caught here and does not
                // stop the player lookup below.
                try {
                    Element buttonElem = body.getElementsByClass("button").first().getElementsByTag("a").first();

                    if (buttonElem != null && buttonElem.text().toLowerCase().contains("download")) {
                        String linkHref = buttonElem.attr("href").trim();

                        if (!AppConfig.isBlank(linkHref)) {
                            serverInfo.links.add(linkHref);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Element mainContainer = body.getElementsByClass("main-container").first();
                Node sourceElem = mainContainer.getElementsByTag("source").first();
                // A video source element is preferred; an iframe is used only when no source
                // element is present.
                sourceElem = sourceElem == null ? mainContainer.getElementsByTag("iframe").first() : sourceElem;

                String linkHref = sourceElem.attr("src").trim();

                if (!AppConfig.isBlank(linkHref)) {
                    serverInfo.links.add(linkHref);
                }
            } else if (sourceType == 2) {
                String safeUrl = episodeUrl.contains("?") ? episodeUrl : URLDecoder.decode(episodeUrl, "UTF-8");

                Element body = new HtmlSource(safeUrl).getDocument();
                // Every iframe except blank placeholders counts as a server link.
                for (Element frame : body.getElementsByTag("iframe")) {
                    String frameSrc = frame.attr("src").trim();

                    if (!AppConfig.isBlank(frameSrc) && !"about:blank".equalsIgnoreCase(frameSrc)) {
                        frameSrc = AppConfig.resolveLink("", frameSrc);
                        serverInfo.links.add(frameSrc);
                    }
                }

                // Reversed so the last iframe on the page comes first, matching the reversal in
                // fetchDetails.
                Collections.reverse(serverInfo.links);
            } else if (sourceType == 3) {
                // The page is rendered with a script that clicks the cover so the player iframe
                // appears. If no player or iframe shows up, an ajax player URL is built from the
                // episode URL's last path segment, for example a URL ending in "/ep-12" gives
                // "id=ep-12".
                Element body = new HtmlSource(episodeUrl).renderWithScript("allowfullscreen=\"yes\" style=\"width: 100%; height: 100%;\"", "", "document.getElementsByClassName(\"cover\")[0].click();").getElementById("player");
                Node frameElem = body != null ? body.getElementsByTag("iframe").first() : null;
                String frameSrc = frameElem != null ? frameElem.attr("src").trim() : baseUrl + "/ajax/episode/serverPlayer?id=" + episodeUrl.replaceAll(".*/", "").trim();

                if (!AppConfig.isBlank(frameSrc)) {
                    // A player on the same base host is fetched once more and its first source
                    // element is used; a foreign player URL is added as it is.
                    if (frameSrc.contains(baseUrl)) {
                        body = new HtmlSource(frameSrc).getDocument();

                        String linkHref = body.getElementsByTag("source").first().attr("src").trim();

                        if (!AppConfig.isBlank(linkHref)) {
                            linkHref = AppConfig.resolveLink("", linkHref);
                            serverInfo.links.add(linkHref);
                        }
                    } else {
                        frameSrc = AppConfig.resolveLink("", frameSrc);
                        serverInfo.links.add(frameSrc);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serverInfo;
    }

    /**
     * Each line has the form KEY:value, and each substring offset equals the length of its key
     * plus colon, for example 9 for "USE_HOST:". Flags become true only for a case-insensitive
     * "YES", and list values split on ";". Lines are applied in file order, so HOST_FORMAT_OLD
     * must come before HOST_URL_CHANGE if the new pattern is to drive that rewrite.
     */
    public void loadConfig() {
        for (String line : AppConfig.fetchPage(italianDataPath, 5000).split("\n")) {
            if (line.startsWith("EXCEPT_LINK:")) {
                AppConfig.exceptLink = line.substring(12);
            }

            if (line.startsWith("VIDEOS_SUPPORT:")) {
                AppConfig.videosSupport = line.substring(15);
            }

            if (line.startsWith("EXCEPT_TEXT:")) {
                AppConfig.exceptText = line.substring(12);
            }

            if (line.startsWith("USE_HOST:")) {
                AppConfig.useHost = line.substring(9).equalsIgnoreCase("YES");
            }

            if (line.startsWith("HOST_FORMAT_OLD:")) {
                hostPattern = line.substring(16);
            }

            if (line.startsWith("HOST_URL_CHANGE:")) {
                // Rewrites the first match of the current hostPattern in each derived URL field.
                // hostUrls and listUrls are left alone, so their entries change only through
                // LIST_ANIME_HOST and LIST_ANIME_LINK.
                hostUrl = line.substring(16);

                searchUrlTemplate = searchUrlTemplate.replaceFirst(hostPattern, hostUrl);
                baseUrl = baseUrl.replaceFirst(hostPattern, hostUrl);
                siteUrl = siteUrl.replaceFirst(hostPattern, hostUrl);
                alternateUrl = alternateUrl.replaceFirst(hostPattern, hostUrl);
            }

            if (line.startsWith("HOST_LIST_OLD:")) {
                hostList = line.substring(14);
            }

            if (line.startsWith("USE_LIST_HOST:")) {
                AppConfig.useListHost = line.substring(14).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_REDIRECT:")) {
                AppConfig.useHostRedirect = line.substring(18).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_HOST_WEB:")) {
                AppConfig.useHostWeb = line.substring(13).equalsIgnoreCase("YES");
            }

            if (line.startsWith("USE_DETAIL_HOST:")) {
                AppConfig.useDetailHost = line.substring(16).equalsIgnoreCase("YES");
            }

            if (line.startsWith("AUTO_SYNC:")) {
                AppConfig.autoSync = line.substring(10).equalsIgnoreCase("YES");
            }

            if (line.startsWith("LIST_ANIME_HOST:")) {
                // Replaces the host array wholesale; the link and template lines should give the
                // same number of entries, because the three arrays are read by shared index.
                AnimeCatalog.hostUrls = line.substring(16).split(";");
            }

            if (line.startsWith("LIST_ANIME_LINK:")) {
                AnimeCatalog.listUrls = line.substring(16).split(";");
            }

            if (line.startsWith("HOST_DELAY_ADS:")) {
                try {
                    // A non-numeric value is caught, leaving the previous delay in place.
                    AppConfig.hostDelayAds = Integer.parseInt(line.substring(15));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The new types apply only if every entry parses, so "0;3;1" gives {0, 3, 1}, while
            // one bad entry keeps the old listTypes.
            if (line.startsWith("LIST_ANIME_TEMPLATE:")) {
                String[] templateNames = line.substring(20).split(";");

                try {
                    int[] templateTypes = new int[templateNames.length];
                    for (int i = 0; i < templateNames.length; i++) {
                        templateTypes[i] = Integer.parseInt(templateNames[i]);
                    }

                    AnimeCatalog.listTypes = templateTypes;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (line.startsWith("LINK:")) {
                AppConfig.link = line.substring(5);
            }
        }
    }

    /**
     * Restores a backup map in which "ANIME-" keys hold serialized titles and other keys hold
     * preferences. List keys are copied first unless the database reports it is synced, then
     * titles are restored in parallel and other keys are written only if absent locally.
     * Everything goes through one editor committed at the end, and progress is reported at 50, 60
     * and 80 when a task is given.
     */
    public void restoreBackup(HashMap<String, ?> map, AsyncTask task) {
        if (map == null) {
            return;
        }

        try {
            if (!AppConfig.database().isSynced(MyApplication.getAppContext())) {
                AppConfig.database().putList(map, "FAVORITES");
                AppConfig.database().putList(map, "FOLLOW");
                AppConfig.database().putList(map, "BLOCK");
                AppConfig.database().putList(map, "DOWNLOAD");
                AppConfig.database().putList(map, "RECENT");
            }

            if (task != null) {
                ((BackupActivity.RestoreTask) task).updateProgress(50);
            }

            // A new pool per call, sized from AppConfig, is used for parsing titles and shut down
            // below.
            ThreadPoolExecutor threadPool = new ThreadPoolExecutor(AppConfig.threadCount, AppConfig.maxThreads, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());

            // Names from all five local lists; a backed-up title is restored only if one of them
            // still mentions it.
            ArrayList<String> listedNames = AppConfig.database().localStore().getList("FAVORITES");
            listedNames.addAll(AppConfig.database().localStore().getList("FOLLOW"));
            listedNames.addAll(AppConfig.database().localStore().getList("BLOCK"));
            listedNames.addAll(AppConfig.database().localStore().getList("DOWNLOAD"));
            listedNames.addAll(AppConfig.database().localStore().getList("RECENT"));

            AppConfig.database().localStore();
            SharedPreferences.Editor editor = PrefsHelper.edit();

            String[] keysArray = new String[0];
            Set<String> keySet = map.keySet();

            // Keys are copied to an array so the loop works on a snapshot of the map's key set.
            keysArray = keySet.toArray(keysArray);

            for (String mapKey : keysArray) {
                Object value = map.get(mapKey);

                if (mapKey.startsWith("ANIME-")) {
                    if (listedNames.contains(mapKey.replaceFirst("ANIME-", ""))) {
                        threadPool.execute(() -> {
                            String animeJson = (String) value;

                            try {
                                String key = mapKey.replaceFirst("ANIME-", "");

                                ArrayList<String> downloadList = AppConfig.database().localStore().getList("DOWNLOAD");

                                // A title already stored locally is rewritten from the backup
                                // unless it is in the download list; one missing locally is stored
                                // as the raw serialized string without parsing.
                                if (AnimeStorage.exists(key)) {
                                    if (!downloadList.contains(key)) {
                                        AnimeInfo animeInfo = AnimeStorage.parseAnime(animeJson);

                                        // Entries that fail to parse into a named title are
                                        // skipped, so an empty record never replaces the local
                                        // one.
                                        if (animeInfo != null && !animeInfo.name.isEmpty()) {
                                            AnimeStorage.saveTo(animeInfo, editor);
                                        }
                                    }
                                } else {
                                    editor.putString("ANIME-" + key, animeJson);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } else if (AppConfig.database().localStore() == null || !AppConfig.database().localStore().contains(mapKey)) {
                    try {
                        // The type is found by trying casts in the order Integer, Boolean, String.
                        // A value of another type, such as a Long or Float, fails all three and is
                        // skipped after the last exception is printed.
                        editor.putInt(mapKey, (int) value);
                    } catch (ClassCastException e1) {
                        try {
                            editor.putBoolean(mapKey, (boolean) value);
                        } catch (ClassCastException e2) {
                            try {
                                editor.putString(mapKey, (String) value);
                            } catch (ClassCastException e3) {
                                e3.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (task != null) {
                ((BackupActivity.RestoreTask) task).updateProgress(60);
            }

            // New tasks are refused after shutdown, and the wait lasts up to three minutes for
            // queued title restores before moving on.
            threadPool.shutdown();
            threadPool.awaitTermination(3, TimeUnit.MINUTES);

            if (task != null) {
                ((BackupActivity.RestoreTask) task).updateProgress(80);
            }

            // Nothing written to the editor is saved before this commit, so a failure earlier in
            // the method saves none of it.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, AnimeJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);

        builder.setMinimumLatency(TimeUnit.HOURS.toMillis(3));
        builder.setOverrideDeadline(TimeUnit.HOURS.toMillis(5));

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            // Clears every existing job of this app first so only the new one stays pending; a
            // failure here is printed and scheduling continues.
            scheduler.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        scheduler.schedule(builder.build());
    }

    /**
     * Restores the remotely stored account for the saved email, defaulting to an empty string,
     * without progress reporting, then clears the session and asks the database to sync with false
     * as its flag.
     */
    public void syncRemote(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);

        String userEmail = preferences.getString("Email", "");

        HashMap account = AppConfig.loadAccount("AnimeItalian", userEmail);

        restoreBackup(account, null);

        AppConfig.clearSession("AnimeItalian", userEmail);
        AppConfig.database().sync(context, false);
    }
}
