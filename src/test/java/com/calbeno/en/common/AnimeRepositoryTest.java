/*
 * Exercises AnimeRepository's config parsing, catalogue load, page scraping, template lookup,
 * backup restore, account sync and job scheduling against SiteServer and the AnimeOnlineInfo
 * preferences. The repository writes its results into public static fields of itself and
 * AppConfig. So setUp binds AppConfig to the preferences, snapshots those fields and empties the
 * anime list and link map, and tearDown writes the fields back. Each test sets only the static
 * switches it needs, such as useListHost or useDetailHost, calls one repository method and checks
 * the fields, the returned objects, AnimeStorage or the data sent to the server.
 */
package com.calbeno.en.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.en.notifications.AnimeJobService;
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
public class AnimeRepositoryTest {

    private final HashMap<Field, Object> saved = new HashMap<>();
    /**
     * The repository from getInstance; because its results land in static fields, those fields are
     * what tearDown restores.
     */
    private final AnimeRepository repository = AnimeRepository.getInstance();
    private Context context;

    /** AnimeRepository's and AppConfig's settings are static: each test gets them back as they were. */
    @Before
    public void setUp() throws Exception {
        SiteServer.start(new File("src/test/resources/sites"));
        context = RuntimeEnvironment.getApplication();
        // AppConfig is bound to AnimeOnlineInfo before the snapshot, so the stores the tests read
        // and write use this file.
        AppConfig.getInstance().loadPreferences(context, "AnimeOnlineInfo");
        for (Class<?> type : new Class<?>[]{AnimeRepository.class, AppConfig.class})
            for (Field field : type.getFields())
                if (!Modifier.isFinal(field.getModifiers())) saved.put(field, field.get(null));
        // The list and map are emptied in place, since restoring the field references would not
        // undo changes to their contents.
        AppConfig.animeList.clear();
        AppConfig.animeLinkMap.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Every non-final public static field saved in setUp gets its value back.
        for (Field field : saved.keySet()) field.set(null, saved.get(field));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
    }

    @Test
    public void parseConfigAppliesTheBackendKeys() {
        // parseConfig reads the backend keys and sets the video types, hosts, URL formats, host
        // switches, template numbers, ad delay and app link checked below.
        repository.parseConfig();
        assertEquals(".mp4;.m3u8;.webm", AppConfig.supportedVideos);
        assertEquals("Trailer", AppConfig.exceptText);
        assertEquals("https://kissanime.si", AnimeRepository.mainHost);
        assertEquals("https://kissanime.si/Genre/%s/%s/?page=%d", AnimeRepository.genreUrlFormat);
        assertEquals("https://kissanime.nz/AnimeListOnline/%s?page=%d", AnimeRepository.animeListUrlFormat);
        // The two host switches come out opposite: the list host is on and the detail host is off.
        assertTrue(AppConfig.useListHost);
        assertFalse(AppConfig.useDetailHost);
        assertArrayEquals(new String[]{"https://kissanime.nz", "https://kissanime.ac"}, AnimeRepository.listAnimeHosts);
        assertEquals("https://kissanime.nz/AnimeList", AnimeRepository.listAnimeLinks[0]);
        // one unparsable template keeps the old ones
        assertArrayEquals(new int[]{0, 0, 0}, AnimeRepository.listAnimeTemplates);
        // The ad delay and app link are plain values copied from the config.
        assertEquals(5, AppConfig.hostDelayAds);
        assertEquals("https://kissanime.nz/app", AppConfig.appLink);
    }

    @Test
    public void loadAnimeListTakesTheListHostsEntriesOncePerTitleSortedByName() {
        // With useListHost on, titles come from the list hosts. Repeats are dropped and the result
        // is sorted by name, so two entries remain with Bleach first.
        AppConfig.useListHost = true;
        List<AnimeInfo> list = repository.loadAnimeList();
        assertEquals(2, list.size());
        assertEquals("Bleach", list.get(0).name);
        assertEquals("https://kissanime.nz/Anime/Naruto", list.get(1).url);
        // The loading flag is cleared once the load ends.
        assertFalse(AppConfig.animeListLoading);
    }

    @Test
    public void loadAnimeListWaitsForTheLoadAlreadyRunning() {
        AppConfig.useListHost = true;
        // The flag is set as if another load were already running. The call is expected to wait,
        // and it returns exactly the list the thread fills after 1.2 seconds.
        AppConfig.animeListLoading = true;
        AnimeInfo other = new AnimeInfo();
        other.name = "Loaded elsewhere";
        new Thread(() -> {
            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                return;
            }
            // This late entry is the only content of the returned list, so the waiting call did
            // not load the catalogue itself.
            AppConfig.animeList.add(other);
        }).start();
        assertEquals(Arrays.asList(other), repository.loadAnimeList());
        assertFalse(AppConfig.animeListLoading);
    }

    @Test
    public void fetchAnimeScrapesThePageOfTheMappedLinkOnTheCurrentHost() {
        // the link's last part goes under kissanime.ac, a hostList host: the page is read from kissanime.nz
        AppConfig.animeLinkMap.put("Naruto", new String[]{"", "/Anime/Naruto"});
        // fetchAnime fills the name, status, views, genres, description, image, episodes with
        // their server links, the recent episode and the date from that page, and caches the
        // record in AnimeStorage.
        AnimeInfo info = repository.fetchAnime("Naruto");
        assertEquals("https://kissanime.ac/Anime/Naruto", info.url);
        assertEquals("Naruto", info.name);
        assertEquals("Ongoing", info.statusCode);
        assertEquals("1200", info.views);
        assertEquals("Action, Comedy", info.genres);
        assertEquals("A young ninja.", info.description);
        assertEquals("https://kissanime.ac/img/naruto.jpg", info.imageUrl);
        assertEquals(2, info.episodes.size());
        // Episode 2 comes first: the newest episode leads the list, and recentEpisode names it.
        assertEquals("https://kissanime.ac/Anime/Naruto/Episode-2?id=2", info.episodes.get(0).servers.get(0).url);
        assertEquals("Naruto Episode 2", info.recentEpisode);
        assertEquals("2024-01-08", info.status);
        assertTrue(AnimeStorage.isCached("Naruto"));
    }

    @Test
    public void fetchAnimeTakesTheDetailHostWhenOn() {
        // With useDetailHost on, the page comes from the detail host, and the stored record gets
        // its status as well.
        AppConfig.useDetailHost = true;
        AnimeInfo info = repository.fetchAnime("One Piece");
        assertEquals("https://kissanime.nz/Anime/One-Piece", info.url);
        assertEquals("One Piece Episode 1000", info.episodes.get(0).name);
        assertEquals("Ongoing", AnimeStorage.load("One Piece").status);
    }

    @Test
    public void getAnimeTemplateMatchesTheHostAfterRewritingHostListHosts() {
        // Hosts and template numbers pair by index: the host at index i uses the template at index
        // i.
        AnimeRepository.listAnimeHosts = new String[]{"https://kissanime.nz", "https://animekom.com"};
        AnimeRepository.listAnimeTemplates = new int[]{2, 5};
        // A host-list host is rewritten to the first entry and gets 2; the second host also
        // matches over plain http and gets 5; an unknown host gives 0; a string with no host gives
        // 2, the first template.
        assertEquals(2, AnimeRepository.getAnimeTemplate("https://www2.kissanime.si/Anime/x"));
        assertEquals(5, AnimeRepository.getAnimeTemplate("http://animekom.com/x"));
        assertEquals(0, AnimeRepository.getAnimeTemplate("https://other.example/x"));
        assertEquals(2, AnimeRepository.getAnimeTemplate("no host"));
    }

    @Test
    public void restorePreferencesTreatsListsRecordsAndSettingsApart() {
        // Two local records are saved: Naruto is also followed and Bleach is in DOWNLOAD.
        AnimeInfo local = new AnimeInfo();
        local.name = "Naruto";
        local.description = "local";
        AnimeStorage.save(local);
        local.name = "Bleach";
        AnimeStorage.save(local);
        prefs().edit().putString("FOLLOW", "[\"Naruto\"]").putString("DOWNLOAD", "[\"Bleach\"]")
                .putInt("Theme", 1).commit();
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FOLLOW", "[\"One Piece\"]");
        backup.put("ANIME-Naruto", "{\"name\": \"Naruto\", \"description\": \"backup\"}");
        backup.put("ANIME-Bleach", "{\"name\": \"Bleach\", \"description\": \"backup\"}");
        backup.put("ANIME-One Piece", "{\"name\": \"One Piece\"}");
        backup.put("ANIME-Other", "{\"name\": \"Other\"}");
        backup.put("Theme", 2);
        backup.put("Dark", true);
        backup.put("Quality", "720p");

        // After the restore, FOLLOW holds the local title then the backup's. Naruto's record takes
        // the backup's description while Bleach keeps its local one. One Piece is stored as raw
        // preference text and Other is not cached. The stored Theme stays 1, and settings not yet
        // stored are added.
        repository.restorePreferences(backup, null);
        assertEquals(Arrays.asList("Naruto", "One Piece"), AppConfig.getInstance().getListStore().getList("FOLLOW"));
        assertEquals("backup", AnimeStorage.load("Naruto").description);
        assertEquals("local", AnimeStorage.load("Bleach").description);
        assertEquals("{\"name\": \"One Piece\"}", prefs().getString("ANIME-One Piece", null));
        assertFalse(AnimeStorage.isCached("Other"));
        assertEquals(1, prefs().getInt("Theme", 0));
        assertTrue(prefs().getBoolean("Dark", false));
        assertEquals("720p", prefs().getString("Quality", null));
    }

    @Test
    public void syncAccountRestoresTheUsersDataAndSendsItBack() {
        // A stored email makes syncAccount fetch that user's data and merge it, adding Bleach to
        // FOLLOW.
        prefs().edit().putString("Email", "u@x.com").putString("FOLLOW", "[\"Naruto\"]").commit();
        repository.syncAccount(context);
        assertEquals(Arrays.asList("Naruto", "Bleach"), AppConfig.getInstance().getListStore().getList("FOLLOW"));
        // The merged data is sent back under the user path with the email URL-encoded, @ becoming
        // %40, and it carries both Quality and Bleach.
        String sent = SiteServer.stored("api.calbeno.example", "/users/AnimeOnline/u%40x.com");
        assertTrue(sent, sent.contains("\"Quality\":\"720p\"") && sent.contains("Bleach"));
        // The synced flag is set once the round trip ends.
        assertTrue(AppConfig.getInstance().hasSyncedData(context));
    }

    @Test
    public void scheduleJobServicePlansTheCheckAndCancelJobsDropsIt() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The scheduled job targets AnimeJobService with a minimum delay of 3 hours, that is 3 ×
        // 60 × 60 × 1000 = 10,800,000 ms; cancelJobs removes it.
        repository.scheduleJobService(context);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(AnimeJobService.class.getName(), job.getService().getClassName());
        assertEquals(3 * 60 * 60 * 1000, job.getMinLatencyMillis());
        repository.cancelJobs(context);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
