/*
 * Exercises AnimeIndoSource against the stub site server: remote config, catalogue building,
 * detail scraping and storage, player link resolution, update notifications, host flags, backup
 * merging and account sync. Both AnimeIndoSource and AppConfig keep their settings in static
 * fields. So setUp snapshots the public non-final ones and tearDown writes them back, which stops
 * a flag set by one test, such as useListHost, from reaching the next. The shared animeList and
 * linkMap are emptied before each test, so a cached result cannot satisfy another test's lookup.
 */
package com.calbeno.id.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.menu.AnimeInfo;

@RunWith(RobolectricTestRunner.class)
public class AnimeIndoSourceTest {

    private static final String ONE_PIECE = "https://animeindo.fun/anime/one-piece/";
    /**
     * Keyed by the reflected Field, so tearDown can write each value straight back with
     * field.set(null, value). Final fields are kept out, because setting a final static throws.
     */
    private final HashMap<Field, Object> saved = new HashMap<>();
    private final AnimeIndoSource source = AnimeIndoSource.getInstance();
    private Context context;

    /** AnimeIndoSource's and AppConfig's settings are static: each test gets them back as they were. */
    @Before
    public void setUp() throws Exception {
        SiteServer.start(new File("src/test/resources/sites"));
        context = RuntimeEnvironment.getApplication();
        // The snapshot is taken after loadPreferences, so the values restored after each test are
        // the ones as loading left them.
        AppConfig.getInstance().loadPreferences(context, "AnimeIndoInfo");
        for (Class<?> type : new Class<?>[]{AnimeIndoSource.class, AppConfig.class})
            for (Field field : type.getFields())
                if (!Modifier.isFinal(field.getModifiers())) saved.put(field, field.get(null));
        // These collections are emptied in place instead of restored: any snapshot would hold the
        // same list and map objects, so tearDown would not bring their contents back.
        AppConfig.animeList.clear();
        AppConfig.linkMap.clear();
    }

    @After
    public void tearDown() throws Exception {
        for (Field field : saved.keySet()) field.set(null, saved.get(field));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
    }

    @Test
    public void loadRemoteConfigAppliesItsKeysAndMovesTheHost() {
        // One call reads the fixture config. It replaces defaultHost, the list URL format,
        // hostList, listTemplates and appLink, and switches on useListHost with an adsDelay of 5.
        source.loadRemoteConfig();
        assertEquals("https://animeindo.to", AnimeIndoSource.defaultHost);
        assertEquals("https://animeindo.to/anime-list/page/%d/?order=%s&status=%s&type=%s&genre[]=%s", AnimeIndoSource.animeListFormat);
        assertEquals("animeindo.fun", AnimeIndoSource.hostList);
        assertTrue(AppConfig.useListHost);
        assertEquals(5, AppConfig.adsDelay);
        assertArrayEquals(new int[]{0, 2}, AnimeIndoSource.listTemplates);
        assertEquals("https://animeindo.to/app", AppConfig.appLink);
    }

    @Test
    public void getAnimeListTakesTheListHostElseTheListPage() {
        AppConfig.useListHost = true;
        List<AnimeInfo> list = source.getAnimeList();
        assertEquals(Arrays.asList("Bleach", "Naruto"), Arrays.asList(list.get(0).title, list.get(1).title));
        assertEquals(2, list.size());

        // The cached list is emptied so the second call has to build the list again, this time
        // from the list page.
        AppConfig.animeList.clear();
        AppConfig.useListHost = false;
        // FAVORITES holds a JSON array of titles. Naming Bleach there makes the first entry come
        // back with favorite set.
        prefs().edit().putString("FAVORITES", "[\"Bleach\"]").commit();
        list = source.getAnimeList();
        assertEquals(2, list.size());
        assertTrue(list.get(0).favorite);
        assertEquals(ONE_PIECE, list.get(1).url);
        // The loading flag has to be cleared when the build ends, or a later call would see a load
        // still running.
        assertFalse(AppConfig.loadingList);
    }

    @Test
    public void getAnimeListWaitsForTheLoadAlreadyRunning() {
        // Setting loadingList by hand makes getAnimeList behave as if another caller is loading.
        // It must return the list that other caller fills, not build its own, and then clear the
        // flag.
        AppConfig.loadingList = true;
        AnimeInfo other = new AnimeInfo();
        other.title = "Loaded elsewhere";
        new Thread(() -> {
            try {
                // With a 1200 ms delay, a call that returned at once would see an empty list and
                // fail the assert.
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                // If interrupted, the entry is never added and the list assert fails.
                return;
            }
            AppConfig.animeList.add(other);
        }).start();
        assertEquals(Arrays.asList(other), source.getAnimeList());
        assertFalse(AppConfig.loadingList);
    }

    @Test
    public void fetchAnimeInfoScrapesTheMappedPageAndStoresIt() {
        // linkMap maps a title to path pieces. The relative "/anime/one-piece/" is resolved
        // against the site host, which gives ONE_PIECE as info.url.
        AppConfig.linkMap.put("One Piece", new String[]{"/anime/one-piece/"});
        AnimeInfo info = source.fetchAnimeInfo("One Piece");
        assertEquals(ONE_PIECE, info.url);
        assertEquals("Action, Comedy", info.genre);
        assertEquals("Luffy sails.\nHe wants the treasure.", info.synopsis);
        assertEquals("Currently Airing", info.status);
        assertEquals("8.5/10", info.rating);
        assertEquals("https://animeindo.fun/img/op.jpg", info.poster);
        assertEquals("2024-01-07", info.aired);
        assertEquals("Episode 1000", info.latestEpisode);
        assertEquals("https://animeindo.fun/one-piece-episode-1000/", info.episodes.get(0).servers.get(0).url);
        // The scraped record is also saved, so a fresh load from AnimeStorage returns the same
        // url.
        assertEquals(ONE_PIECE, AnimeStorage.load("One Piece").url);
    }

    @Test
    public void fetchAnimeInfoTakesTheDetailHostWhenOn() {
        // linkMap was emptied in setUp, so with useDetailHost on the Bleach page is found through
        // the detail host alone; studio and lastDate come from that page.
        AppConfig.useDetailHost = true;
        AnimeInfo info = source.fetchAnimeInfo("Bleach");
        assertEquals("https://animeindo.fun/anime/bleach/", info.url);
        assertEquals("Pierrot", info.studio);
        assertEquals("2024-02-01", info.lastDate);
        assertEquals("Episode 366", AnimeStorage.load("Bleach").episodes.get(0).name);
    }

    @Test
    public void resolveServerLinksPostsEachPlayerButtonWithTheScriptKey() {
        String page = "https://animeindo.fun/one-piece-episode-1000/";
        // The first call with null creates the Server. The second hands the same object back in,
        // and the list still ends with exactly the two player links, not four.
        AnimeInfo.Server server = source.resolveServerLinks(null, ONE_PIECE, ONE_PIECE, page);
        source.resolveServerLinks(server, ONE_PIECE, ONE_PIECE, page);
        assertEquals(page, server.url);
        assertEquals(Arrays.asList("https://video.example/e/1", "https://video.example/e/2"), server.links);
    }

    @Test
    public void resolveServerLinksPostsAnEmptyKeyWhenTheScriptHasNone() {
        // Empty strings for both URL arguments, and the episode page's script carries no key: the
        // single player button is still posted and its link returned.
        AnimeInfo.Server server = source.resolveServerLinks(null, "", "", "https://animeindo.fun/bleach-episode-366/");
        assertEquals(Arrays.asList("https://video.example/e/9"), server.links);
    }

    @Test
    public void refreshAnimeFlagsAndNotifiesANewFirstEpisode() {
        // The stored record's first episode is 999, so the fixture's Episode 1000 counts as new.
        AnimeInfo stored = new AnimeInfo();
        stored.title = "One Piece";
        stored.url = ONE_PIECE;
        stored.episodes.add(new AnimeInfo.Episode());
        stored.episodes.get(0).name = "Episode 999";
        AnimeStorage.save(stored);

        // refreshAnime returns true, saves hasUpdate with the new first episode, and posts exactly
        // one notification.
        assertTrue(source.refreshAnime("One Piece"));
        AnimeInfo info = AnimeStorage.load("One Piece");
        assertTrue(info.hasUpdate);
        assertEquals("Episode 1000", info.episodes.get(0).name);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The aired date is kept in the same preferences file, with the plain title as its key.
        assertEquals("2024-01-07", prefs().getString("One Piece", null));
    }

    @Test
    public void findHostFlagRewritesHostListHostsToTheBaseUrl() {
        // With hostList naming animeindo.xyz, a URL on that host gets the same flag, 2, as the
        // "www1." form of the base host. A host matching neither gives 0.
        AnimeIndoSource.hostList = "animeindo.xyz";
        AnimeIndoSource.baseUrl = "https://animeindo.to";
        AnimeIndoSource.listTemplates = new int[]{0, 2};
        assertEquals(2, AnimeIndoSource.findHostFlag("https://www1.animeindo.to/x"));
        assertEquals(2, AnimeIndoSource.findHostFlag("https://animeindo.xyz/x"));
        assertEquals(0, AnimeIndoSource.findHostFlag("https://other.example/x"));
    }

    @Test
    public void syncPreferencesTreatsListsRecordsAndSettingsApart() {
        // One AnimeInfo object is saved twice under two titles, so Naruto and Bleach both start
        // with synopsis "local".
        AnimeInfo local = new AnimeInfo();
        local.title = "Naruto";
        local.synopsis = "local";
        AnimeStorage.save(local);
        local.title = "Bleach";
        AnimeStorage.save(local);
        // Locally Naruto is followed, Bleach is downloaded and Theme is 1.
        prefs().edit().putString("FOLLOW", "[\"Naruto\"]").putString("DOWNLOAD", "[\"Bleach\"]")
                .putInt("Theme", 1).commit();
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FOLLOW", "[\"One Piece\"]");
        backup.put("ANIME-Naruto", "{\"title\": \"Naruto\", \"synopsis\": \"backup\"}");
        backup.put("ANIME-Bleach", "{\"title\": \"Bleach\", \"synopsis\": \"backup\"}");
        backup.put("ANIME-One Piece", "{\"title\": \"One Piece\"}");
        backup.put("ANIME-Other", "{\"title\": \"Other\"}");
        backup.put("Theme", 2);
        backup.put("Dark", true);
        backup.put("Quality", "720p");
        backup.put("Size", 3L);

        // Results per key type. The FOLLOW lists merge with local entries first: Naruto, then One
        // Piece. Naruto's record is replaced by the backup, while the downloaded Bleach keeps
        // "local". One Piece, followed only through the backup, is written as the raw string, and
        // Other, in no list, is skipped. Theme keeps local 1, the missing Dark and Quality are
        // added, and the long Size is not written.
        source.syncPreferences(backup, null);
        assertEquals(Arrays.asList("Naruto", "One Piece"), AppConfig.getInstance().getStore().getList("FOLLOW"));
        assertEquals("backup", AnimeStorage.load("Naruto").synopsis);
        assertEquals("local", AnimeStorage.load("Bleach").synopsis);
        assertEquals("{\"title\": \"One Piece\"}", prefs().getString("ANIME-One Piece", null));
        assertFalse(AnimeStorage.isStored("Other"));
        assertEquals(1, prefs().getInt("Theme", 0));
        assertTrue(prefs().getBoolean("Dark", false));
        assertEquals("720p", prefs().getString("Quality", null));
        assertFalse(prefs().contains("Size"));
    }

    @Test
    public void syncUserDataRestoresTheBackupAndSendsItBack() {
        // The Email picks the account whose backup is restored. Its "@" appears percent-encoded as
        // %40 in the upload path checked below.
        prefs().edit().putString("Email", "u@x.com").commit();
        source.syncUserData(context);
        assertEquals(Arrays.asList("Bleach"), AppConfig.getInstance().getStore().getList("FAVORITES"));
        assertEquals("720p", prefs().getString("Quality", null));
        // What was sent to that host and path must contain both the restored Quality and Bleach,
        // showing the merged data is uploaded after the restore.
        String sent = SiteServer.stored("api.calbeno.example", "/users/AnimeIndo/u%40x.com");
        assertTrue(sent, sent.contains("\"Quality\":\"720p\"") && sent.contains("Bleach"));
        assertTrue(AppConfig.getInstance().hasSyncedData(context));
    }
}
