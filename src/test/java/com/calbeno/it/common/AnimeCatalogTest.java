package com.calbeno.it.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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

    private final HashMap<Field, Object> saved = new HashMap<>();
    private final AnimeCatalog catalog = AnimeCatalog.getInstance();
    private AppConfig.ListStore store;

    @Before
    public void setUp() throws Exception {
        SiteServer.start(new File("src/test/resources/sites"));
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().loadPreferences(context, "AnimeItalianInfo");
        store = AppConfig.getInstance().getStore();
        for (Field field : AnimeCatalog.class.getFields()) {
            if (!Modifier.isFinal(field.getModifiers())) saved.put(field, field.get(null));
        }
        for (String name : new String[]{"exceptLink", "useDetailHost", "useListHost", "hostDelayAds", "link"}) {
            Field field = AppConfig.class.getField(name);
            saved.put(field, field.get(null));
        }
        AppConfig.cachedList.clear();
        AppConfig.hostRedirects.clear();
    }

    @After
    public void tearDown() throws Exception {
        for (Field field : saved.keySet()) field.set(null, saved.get(field));
    }

    private static List<String> names(List<AnimeInfo> list) {
        List<String> names = new ArrayList<>();
        for (AnimeInfo info : list) names.add(info.name);
        return names;
    }

    private static List<String> titles(AnimeInfo info) {
        List<String> titles = new ArrayList<>();
        for (AnimeInfo.Episode episode : info.episodes) titles.add(episode.title);
        return titles;
    }

    @Test
    public void configAppliesEachKeyInFileOrder() {
        catalog.loadConfig();
        // HOST_FORMAT_OLD came first: only the host name it matches is changed, the scheme stays
        assertEquals("https://www.dreamsub.online", AnimeCatalog.siteUrl);
        assertTrue(AnimeCatalog.searchUrlTemplate.startsWith("https://www.dreamsub.online/search?"));
        assertEquals("/ads/", AppConfig.exceptLink);
        assertTrue(AppConfig.useDetailHost);
        assertEquals(5, AppConfig.hostDelayAds);
        assertEquals("[0, 3, 1]", Arrays.toString(AnimeCatalog.listTypes));
        assertEquals("https://apps.example/it", AppConfig.link);
    }

    @Test
    public void hostTypeFollowsHostUrlsAndRewritesListedHosts() {
        assertEquals(3, AnimeCatalog.getHostType("https://www.calbeno.tv/anime/zeta"));
        assertEquals(1, AnimeCatalog.getHostType("http://ww1.animeforce.org/x"));
        assertEquals(0, AnimeCatalog.getHostType("https://unknown.example/x"));
        AnimeCatalog.hostUrl = "https://www.calbeno.tv";
        assertEquals(3, AnimeCatalog.getHostType("https://animetubeitalia.it/a"));
    }

    @Test
    public void catalogueReadsEveryHostPageByLayout() {
        store.putList("FAVORITES", Arrays.asList("One Piece"));
        store.putList("FOLLOW", Arrays.asList("Zeta"));

        List<AnimeInfo> list = catalog.getAnimeList();

        // layout 0 pages on to page=1 (same URL dropped), 3 and 1 drop names already seen
        assertEquals(Arrays.asList("Attack on Titan", "Bleach", "One Piece", "Zeta", "naruto"), names(list));
        assertTrue(list == AppConfig.cachedList);
        AnimeInfo onePiece = list.get(2);
        assertEquals("https://www.dreamsub.stream/anime/one-piece", onePiece.url);
        assertEquals("https://www.dreamsub.stream/img/op.jpg", onePiece.imageUrl);
        assertEquals("Azione, Avventura", onePiece.genres);
        assertEquals("8.9 1999 Episodi: 1000", onePiece.rating + " " + onePiece.year + " " + onePiece.latestEpisode);
        assertTrue(onePiece.favorite && list.get(3).followed && !list.get(3).favorite);
        assertEquals("https://www.calbeno.tv/anime/zeta", list.get(3).url);
        assertFalse(AppConfig.loading);
    }

    @Test
    public void catalogueComesFromTheListHostWhenOn() {
        AppConfig.useListHost = true;
        assertEquals(Arrays.asList("A", "b"), names(catalog.getAnimeList()));
    }

    @Test
    public void detailsFollowTheRedirectAndTheCatalogueUrlAndAreStoredOnce() {
        AnimeInfo listed = new AnimeInfo();
        listed.name = "One Piece";
        listed.url = "https://www.dreamsub.stream/anime/one-piece";
        AppConfig.cachedList.add(listed);
        // six parts: the last goes under hostUrls[5], an old host the catalogue's url replaces
        AppConfig.hostRedirects.put("One Piece", new String[]{"", "", "", "", "", "/old"});

        AnimeInfo info = catalog.fetchAnimeInfo("One Piece");

        assertEquals(listed.url, info.url);
        assertEquals(Arrays.asList("Ep 2", "Ep 1"), titles(info));
        assertEquals("Pirati. 8.9/10 TV Azione 100", info.plot + " " + info.rating + " " + info.type + " " + info.genres + " " + info.views);
        assertEquals("https://www.dreamsub.stream/ep/op-2", info.latestEpisodeUrl);
        assertEquals("Pirati.", AnimeStorage.loadAnime("One Piece").plot);

        info.plot = "kept";
        catalog.fetchDetails("One Piece", info, listed.url);
        assertEquals("kept", info.plot);
    }

    @Test
    public void detailsOfLayoutsOneTwoAndThree() {
        AnimeInfo attack = new AnimeInfo();
        catalog.fetchDetails("Attack", attack, "https://ww1.animeforce.org/anime/attack");
        assertEquals("Azione Giganti. https://ww1.animeforce.org/img/a.jpg", attack.genres + " " + attack.plot + " " + attack.imageUrl);
        assertEquals(Arrays.asList("Ep 3", "Ep 1"), titles(attack));

        // episode 2 has no playable link yet (its page is missing): dropped
        AnimeInfo x = new AnimeInfo();
        catalog.fetchDetails("X", x, "https://animepertutti.com/anime/x");
        assertEquals("Commedia Ridere.", x.genres + " " + x.plot);
        assertEquals(Arrays.asList("1"), titles(x));

        AnimeInfo zeta = new AnimeInfo();
        catalog.fetchDetails("Zeta", zeta, "https://www.calbeno.tv/anime/zeta");
        assertEquals("Mecha Tomino Finito Robot. 7/10", zeta.genres + " " + zeta.author + " " + zeta.status + " " + zeta.plot + " " + zeta.rating);
        assertFalse(AnimeStorage.exists("Zeta"));
    }

    @Test
    public void detailsComeFromTheDetailHostWhenOn() {
        AppConfig.useDetailHost = true;
        AnimeInfo info = catalog.fetchAnimeInfo("Remote Show");
        assertEquals("Da remoto.", info.plot);
        assertEquals(Arrays.asList("Ep 1"), titles(info));
        assertTrue(AnimeStorage.exists("Remote Show"));
    }

    @Test
    public void videoLinksOfLayoutsZeroOneAndTwo() {
        assertEquals(Arrays.asList("https://www.dreamsub.stream/dl/op-1.mp4", "https://embed.streamx.me/e/1"),
                catalog.extractVideoLinks(null, "One Piece", "Ep 1", "https://www.dreamsub.stream/ep/op-1", "https://www.dreamsub.stream").links);
        assertEquals(Arrays.asList("https://www.mp4upload.com/a1.mp4", "https://embed.streamx.me/e/2"),
                catalog.extractVideoLinks(null, "Attack", "Ep 1", "https://ww1.animeforce.org/ep1", "https://ww1.animeforce.org").links);
        assertEquals(Arrays.asList("https://ok.ru/v/4", "https://embed.streamx.me/e/3"),
                catalog.extractVideoLinks(null, "X", "1", "https://animepertutti.com/x/1", "https://animepertutti.com").links);
    }

    @Test
    public void syncRestoresTheAccountAndUploadsIt() {
        store.get().edit().putString("Email", "s@x.com").commit();
        catalog.syncRemote(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("Zeta"), store.getList("FOLLOW"));
        assertEquals("it", store.get().getString("lang", ""));
        assertTrue(AppConfig.database().isSynced(RuntimeEnvironment.getApplication()));
        assertTrue(SiteServer.stored("api.calbeno.example", "/users/AnimeItalian/s%40x.com").contains("Zeta"));
    }
}
