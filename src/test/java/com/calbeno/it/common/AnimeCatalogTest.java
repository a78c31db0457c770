/*
 * Tests AnimeCatalog against stub pages: ordered config loading, host layout types, catalogue
 * building across layouts, detail and episode scraping per layout, video link extraction and
 * account sync. AnimeCatalog's public non-final statics and five named AppConfig settings are
 * saved in setUp and written back in tearDown. The cached list and host redirects are emptied, so
 * static state one test changes does not reach the next. names() flattens a result into a
 * ";"-joined string, so one assert checks a whole list and its order.
 */
package com.calbeno.it.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.stubs.SiteServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.menu.AnimeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimeCatalogTest {

    /**
     * Base address of the layout-0 fixtures; the expected URLs below are built from it.
     */
    private static final String DS = "https://www.dreamsub.stream";
    private final HashMap<Field, Object> saved = new HashMap<>();
    private final AnimeCatalog catalog = AnimeCatalog.getInstance();
    private AppConfig.ListStore store;

    @Before
    public void setUp() throws Exception {
        SiteServer.start(new File("src/test/resources/sites"));
        AppConfig.getInstance().loadPreferences(RuntimeEnvironment.getApplication(), "AnimeItalianInfo");
        store = AppConfig.getInstance().getStore();
        List<Field> fields = new ArrayList<>(Arrays.asList(AnimeCatalog.class.getFields()));
        // Only these five AppConfig fields are saved. Unlike the whole-class snapshot of
        // AnimeCatalog, any other AppConfig static a test changes keeps its new value.
        for (String name : new String[]{"exceptLink", "useDetailHost", "useListHost", "hostDelayAds", "link"}) {
            // getField finds public fields only, so a missing or non-public name throws
            // NoSuchFieldException and fails setUp.
            fields.add(AppConfig.class.getField(name));
        }
        for (Field field : fields) if (!Modifier.isFinal(field.getModifiers())) saved.put(field, field.get(null));
        AppConfig.cachedList.clear();
        AppConfig.hostRedirects.clear();
    }

    @After
    public void tearDown() throws Exception {
        for (Field field : saved.keySet()) field.set(null, saved.get(field));
    }

    private static String names(List<?> list) {
        StringBuilder names = new StringBuilder();
        for (Object item : list) {
            // Any item that is not an AnimeInfo is cast to AnimeInfo.Episode, so names() works
            // only on lists of those two types; anything else throws ClassCastException.
            names.append(item instanceof AnimeInfo ? ((AnimeInfo) item).name : ((AnimeInfo.Episode) item).title).append(";");
        }
        return names.toString();
    }

    @Test
    public void configAppliesEachKeyInFileOrder() {
        catalog.loadConfig();
        // HOST_FORMAT_OLD came first: only the host name it matches is changed, the scheme stays
        assertEquals("https://www.dreamsub.online", AnimeCatalog.siteUrl);
        assertTrue(AnimeCatalog.searchUrlTemplate.startsWith("https://www.dreamsub.online/search?"));
        assertEquals("/ads/ true https://apps.example/it", AppConfig.exceptLink + " " + AppConfig.useDetailHost + " " + AppConfig.link);
        // a bad HOST_DELAY_ADS and a LIST_ANIME_TEMPLATE with a non-number keep the earlier value
        assertEquals(5, AppConfig.hostDelayAds);
        assertEquals("[0, 3, 1]", Arrays.toString(AnimeCatalog.listTypes));
    }

    @Test
    public void hostTypeFollowsHostUrlsAndRewritesListedHosts() {
        assertEquals(3, AnimeCatalog.getHostType("https://www.calbeno.tv/anime/zeta"));
        assertEquals(1, AnimeCatalog.getHostType("http://ww1.animeforce.org/x"));
        assertEquals(0, AnimeCatalog.getHostType("https://unknown.example/x"));
        // Once hostUrl is set, a listed host such as animetubeitalia.it is taken as that host and
        // gets its layout, 3, where an unknown host gives 0.
        AnimeCatalog.hostUrl = "https://www.calbeno.tv";
        assertEquals(3, AnimeCatalog.getHostType("https://animetubeitalia.it/a"));
    }

    @Test
    public void catalogueReadsEveryHostPageByLayout() {
        // The lists are set before the build so the favorite and followed flags on the entries can
        // be checked.
        store.putList("FAVORITES", Arrays.asList("One Piece"));
        store.putList("FOLLOW", Arrays.asList("Zeta"));
        List<AnimeInfo> list = catalog.getAnimeList();

        // layout 0 pages on to page=1 (same URL dropped), 3 and 1 drop names already seen
        assertEquals("Attack on Titan;Bleach;One Piece;Zeta;naruto;", names(list));
        // The identity check shows the returned list is the cache object itself. The loading flag
        // must be off once the build ends.
        assertTrue(list == AppConfig.cachedList && !AppConfig.loading);
        AnimeInfo onePiece = list.get(2);
        assertEquals(DS + "/anime/one-piece https://www.dreamsub.stream/img/op.jpg Azione, Avventura 8.9 1999 Episodi: 1000",
                onePiece.url + " " + onePiece.imageUrl + " " + onePiece.genres + " " + onePiece.rating + " " + onePiece.year + " " + onePiece.latestEpisode);
        // Zeta is followed but not a favorite, which tells the two flags apart.
        assertTrue(onePiece.favorite && list.get(3).followed && !list.get(3).favorite);
        assertEquals("https://www.calbeno.tv/anime/zeta", list.get(3).url);
    }

    @Test
    public void listAndDetailsComeFromTheMakersHostsWhenOn() {
        // With both flags on, the list and the details both come from the configured hosts, and
        // the fetched record is stored.
        AppConfig.useListHost = true;
        AppConfig.useDetailHost = true;
        assertEquals("A;b;", names(catalog.getAnimeList()));
        AnimeInfo info = catalog.fetchAnimeInfo("Remote Show");
        assertEquals("Da remoto. Ep 1;", info.plot + " " + names(info.episodes));
        assertTrue(AnimeStorage.exists("Remote Show"));
    }

    @Test
    public void detailsFollowTheRedirectAndTheCatalogueUrlAndAreStoredOnce() {
        AnimeInfo listed = AnimeStorage.parseAnime("{name:'One Piece',url:'" + DS + "/anime/one-piece'}");
        AppConfig.cachedList.add(listed);
        // six parts: the last goes under hostUrls[5], an old host the catalogue's url replaces
        AppConfig.hostRedirects.put("One Piece", new String[]{"", "", "", "", "", "/old"});

        // The redirect's last part "/old" is not used: info.url equals the catalogue entry's url,
        // and episodes come newest first.
        AnimeInfo info = catalog.fetchAnimeInfo("One Piece");
        assertEquals(listed.url, info.url);
        assertEquals("Ep 2;Ep 1;", names(info.episodes));
        assertEquals("Pirati. 8.9/10 TV Azione https://www.dreamsub.stream/ep/op-2",
                info.plot + " " + info.rating + " " + info.type + " " + info.genres + " " + info.latestEpisodeUrl);
        assertEquals("Pirati.", AnimeStorage.loadAnime("One Piece").plot);

        // fetched less than an hour ago: left as it is
        info.plot = "kept";
        // A second fetch within the hour leaves the object untouched, so the changed plot "kept"
        // survives.
        catalog.fetchDetails("One Piece", info, listed.url);
        assertEquals("kept", info.plot);
    }

    @Test
    public void detailsOfLayoutsOneTwoAndThree() {
        AnimeInfo attack = new AnimeInfo();
        // Layout 1 page: genres, plot, image and episodes are read, episodes listed newest first.
        catalog.fetchDetails("Attack", attack, "https://ww1.animeforce.org/anime/attack");
        assertEquals("Azione Giganti. https://ww1.animeforce.org/img/a.jpg Ep 3;Ep 1;", attack.genres + " " + attack.plot + " " + attack.imageUrl + " " + names(attack.episodes));

        // episode 2 has no playable link yet (its page is missing): dropped
        AnimeInfo x = new AnimeInfo();
        catalog.fetchDetails("X", x, "https://animepertutti.com/anime/x");
        assertEquals("Commedia Ridere. 1;", x.genres + " " + x.plot + " " + names(x.episodes));

        AnimeInfo zeta = new AnimeInfo();
        catalog.fetchDetails("Zeta", zeta, "https://www.calbeno.tv/anime/zeta");
        assertEquals("Mecha Tomino Finito Robot. 7/10", zeta.genres + " " + zeta.author + " " + zeta.status + " " + zeta.plot + " " + zeta.rating);
        // Calling fetchDetails alone does not save Zeta, while the fetchAnimeInfo calls above did
        // save their titles.
        assertFalse(AnimeStorage.exists("Zeta"));
    }

    @Test
    public void videoLinksOfLayoutsZeroOneAndTwo() {
        // Each call passes null for the result and gets back two links: the page's direct video
        // file first, then the embed player.
        assertEquals("[https://www.dreamsub.stream/dl/op-1.mp4, https://embed.streamx.me/e/1]",
                catalog.extractVideoLinks(null, "One Piece", "Ep 1", DS + "/ep/op-1", DS).links.toString());
        assertEquals("[https://www.mp4upload.com/a1.mp4, https://embed.streamx.me/e/2]",
                catalog.extractVideoLinks(null, "Attack", "Ep 1", "https://ww1.animeforce.org/ep1", "https://ww1.animeforce.org").links.toString());
        assertEquals("[https://ok.ru/v/4, https://embed.streamx.me/e/3]",
                catalog.extractVideoLinks(null, "X", "1", "https://animepertutti.com/x/1", "https://animepertutti.com").links.toString());
    }

    @Test
    public void syncRestoresTheAccountAndUploadsIt() {
        store.get().edit().putString("Email", "s@x.com").commit();
        // The Email picks the account. Afterwards FOLLOW and lang come from the backup, the store
        // is marked synced, and the upload under the percent-encoded address contains Zeta.
        catalog.syncRemote(RuntimeEnvironment.getApplication());
        assertEquals("[Zeta] it", store.getList("FOLLOW") + " " + store.get().getString("lang", ""));
        assertTrue(AppConfig.database().isSynced(RuntimeEnvironment.getApplication()));
        assertTrue(SiteServer.stored("api.calbeno.example", "/users/AnimeItalian/s%40x.com").contains("Zeta"));
    }
}
