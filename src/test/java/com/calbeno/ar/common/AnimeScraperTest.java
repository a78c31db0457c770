/*
 * Robolectric tests of the Arabic AnimeScraper against SiteServer's pages: config loading,
 * choosing a template by host, the catalogue, title details, episode servers, backup restore, sync
 * and job scheduling. setUp loads the AnimeArabicInfo store into AppConfig and resets its switches
 * and caches. It also resets the parallel arrays SOURCE_HOSTS and SOURCE_TEMPLATES, where the host
 * at index i is read with the template at index i. Several tests check both the AnimeInfo returned
 * and what AnimeStorage.load gives back afterwards.
 */
package com.calbeno.ar.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.ar.R;
import com.calbeno.ar.activity.Main;
import com.calbeno.stubs.SiteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.menu.AnimeInfo;

@RunWith(RobolectricTestRunner.class)
public class AnimeScraperTest {

    /**
     * A single shared instance serves every test, so only AppConfig's static state is reset
     * between them.
     */
    private final AnimeScraper scraper = AnimeScraper.getInstance();

    @Before
    public void setUp() {
        SiteServer.start(new File("src/test/resources/sites"));
        AppConfig.getInstance().loadStorage(RuntimeEnvironment.getApplication(), "AnimeArabicInfo");
        AppConfig.useListHost = AppConfig.useDetailHost = AppConfig.loadingList = false;
        AppConfig.animeList.clear();
        AppConfig.linkMap.clear();
        // Index 0 pairs the first host with template 0, and index 1 pairs the second host with
        // template 1.
        AnimeScraper.SOURCE_HOSTS = new String[]{"https://animekom.com", "https://www.shahiid-anime.net"};
        AnimeScraper.SOURCE_TEMPLATES = new int[]{0, 1};
    }

    private static SharedPreferences prefs() {
        // The store loaded in setUp, which is what the scraper reads and writes.
        return AppConfig.getInstance().getStore().get();
    }

    /**
     * Builds an AnimeInfo whose episodes carry the given names in order; every other field keeps
     * its default.
     */
    private static AnimeInfo anime(String id, String link, String... episodes) {
        AnimeInfo anime = new AnimeInfo();
        anime.id = id;
        anime.link = link;
        for (String name : episodes) {
            AnimeInfo.Episode episode = new AnimeInfo.Episode();
            episode.name = name;
            anime.episodes.add(episode);
        }
        return anime;
    }

    @Test
    public void configAppliesEachKeyAndKeepsTemplatesOnABadEntry() {
        // Both arrays are emptied so that the asserts below pass only if loadConfig refills them
        // from the config.
        AnimeScraper.SOURCE_HOSTS = new String[0];
        AnimeScraper.SOURCE_TEMPLATES = new int[0];
        scraper.loadConfig();
        assertTrue(AppConfig.useListHost);
        assertTrue(AppConfig.autoSync);
        assertEquals(5, AppConfig.hostDelayAds);
        assertEquals("https://api.calbeno.example/apps/arabic", AppConfig.appLink);
        assertArrayEquals(new String[]{"https://animekom.com", "https://www.shahiid-anime.net"}, AnimeScraper.SOURCE_HOSTS);
        // "LIST_ANIME_TEMPLATE:1;x" comes last but does not parse: "0;1" stays.
        assertArrayEquals(new int[]{0, 1}, AnimeScraper.SOURCE_TEMPLATES);
        // setUp does not reset these statics, so the test puts them back for the tests that
        // follow.
        AppConfig.autoSync = false;
        AppConfig.exceptLink = "";
        AppConfig.appLink = null;
        AppConfig.hostDelayAds = 0;
    }

    @Test
    public void theTemplateIsPickedByTheHost() {
        // Hosts match across http and https and across www and www2 prefixes; an unknown host
        // falls back to template 0.
        assertEquals(0, AnimeScraper.getTemplate("https://animekom.com/anime/naruto/"));
        assertEquals(1, AnimeScraper.getTemplate("http://www2.shahiid-anime.net/episode/x/"));
        assertEquals(0, AnimeScraper.getTemplate("https://unknown.example/a"));
        // Swapping the templates shows that the result comes from SOURCE_TEMPLATES at the host's
        // index, not from the host itself.
        AnimeScraper.SOURCE_TEMPLATES = new int[]{1, 0};
        assertEquals(1, AnimeScraper.getTemplate("https://www.animekom.com/a"));
    }

    @Test
    public void catalogueFromTheListHostIsDistinctAndSortedById() {
        // From the list host the catalogue has two distinct titles with Bleach first, and
        // loadingList is cleared once the catalogue is built.
        AppConfig.useListHost = true;
        List<AnimeInfo> list = scraper.getAnimeList();
        assertEquals(2, list.size());
        assertEquals("Bleach", list.get(0).id);
        assertFalse(AppConfig.loadingList);
    }

    @Test
    public void catalogueWaitsForALoadAlreadyRunning() {
        AppConfig.useListHost = true;
        // A load is marked as running, so getAnimeList must wait for the other thread's title
        // instead of loading its own, then clear the flag.
        AppConfig.loadingList = true;
        new Thread(() -> {
            try {
                // The delay lets getAnimeList start waiting on the flag before the title arrives.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // If interrupted, nothing is added.
                return;
            }
            AppConfig.animeList.add(anime("Naruto", ""));
        }).start();
        assertEquals(1, scraper.getAnimeList().size());
        assertFalse(AppConfig.loadingList);
    }

    @Test
    public void detailsOfAMappedTitleFromTheAnimekomPageAreStoredOnce() {
        // A one-element linkMap entry resolves as a path on the first host.
        AppConfig.linkMap.put("Naruto", new String[]{"/anime/naruto/"});
        AnimeInfo anime = scraper.fetchAnimeInfo("Naruto");
        assertEquals("https://animekom.com/anime/naruto/", anime.link);
        assertEquals("https://animekom.com/img/naruto.jpg", anime.cover);
        assertEquals("نينجا شاب يحلم بأن يصبح الهوكاجي", anime.summary);
        assertEquals("أكشن مغامرة", anime.genres);
        assertEquals("مترجم", anime.language);
        // firstEpisode is stored as well as returned, as the AnimeStorage.load check shows.
        assertEquals("الحلقة 2", anime.firstEpisode);
        assertEquals("الحلقة 2", AnimeStorage.load("Naruto").firstEpisode);
        // a card whose title has no link
        assertEquals("OneShot https://animekom.com/episode/naruto-ova/", anime.episodes.get(2).name + " " + anime.episodes.get(2).link);

        // Fresh within the hour: nothing is fetched.
        anime.episodes.remove(1);
        // An episode is removed first so that a refetch would show: it would bring the count back
        // to three.
        scraper.fillAnimeInfo("Naruto", anime, anime.link);
        assertEquals(2, anime.episodes.size());
    }

    @Test
    public void detailsOfAShahiidTitleGatherEveryPage() {
        // With two elements the title resolves on the second host, and its episodes from every
        // page come together newest first.
        AppConfig.linkMap.put("One Piece", new String[]{"anime", "/anime/one-piece/"});
        AnimeInfo anime = scraper.fetchAnimeInfo("One Piece");
        assertEquals("https://www.shahiid-anime.net/anime/one-piece/", anime.link);
        assertEquals(Arrays.asList("3", "2", "1"), names(anime));
        assertEquals("مستمر", anime.duration);
        assertEquals("مسلسل", anime.trailer);
    }

    @Test
    public void detailsFromTheDetailHostWinWhenOn() {
        // With the detail host on, its summary replaces the page's, lastUpdate stays 0, and the
        // result is stored.
        AppConfig.useDetailHost = true;
        AnimeInfo anime = anime("Bleach", "https://animekom.com/anime/bleach/");
        scraper.fillAnimeInfo("Bleach", anime, anime.link);
        assertEquals("قصة بليتش", anime.summary);
        assertEquals(0, anime.lastUpdate);
        assertEquals("قصة بليتش", AnimeStorage.load("Bleach").summary);
    }

    private static List<String> names(AnimeInfo anime) {
        List<String> names = new ArrayList<>();
        for (AnimeInfo.Episode episode : anime.episodes) names.add(episode.name);
        return names;
    }

    @Test
    public void serversAreTheEpisodePagesVideoLinks() {
        // The server is named Default, and its urls are the embed links of the episode page, in
        // page order.
        AnimeInfo.ServerLink server = scraper.fillServers(null, "Naruto", "الحلقة 2", "https://animekom.com/episode/naruto-2/");
        assertEquals("Default", server.name);
        assertEquals(Arrays.asList("https://ok.ru/videoembed/222", "https://www.mp4upload.com/embed-n2.html"), server.urls);

        // An episode page on the second host is read with template 1.
        server = scraper.fillServers(null, "One Piece", "3", "https://www.shahiid-anime.net/episode/one-piece-3/");
        assertEquals(Arrays.asList("https://file-upload.com/embed-op3.html", "https://ok.ru/videoembed/333"), server.urls);
    }

    @Test
    public void restoreImportsTheThreeKindsOfKeyWithProgress() throws Exception {
        // Local state before the restore: Naruto and Bleach are stored, only Naruto is followed,
        // and an Email is set.
        AnimeStorage.save(anime("Naruto", "old"));
        AnimeStorage.save(anime("Bleach", "local"));
        prefs().edit().putString("FOLLOW", "[\"Naruto\"]").putString("Email", "local@x.com").commit();
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FOLLOW", "[\"Bleach\",\"One Piece\"]");
        backup.put("DOWNLOAD", "[\"Bleach\"]");
        backup.put("ANIME-Naruto", anime("Naruto", "new").toJson().toString());
        backup.put("ANIME-Bleach", anime("Bleach", "backup").toJson().toString());
        backup.put("ANIME-One Piece", anime("One Piece", "backup").toJson().toString());
        backup.put("ANIME-Other", anime("Other", "backup").toJson().toString());
        backup.put("OTHER_SORT", 2);
        backup.put("Email", "backup@x.com");
        backup.put("Stamp", 5L);

        Main main = Robolectric.setupActivity(Main.class);
        List<Integer> progress = new ArrayList<>();
        // The subclass records each progress value, then calls through so the real progress view
        // still updates.
        Main.ProgressCallback task = new Main.ProgressCallback(main) {
            @Override
            public void updateProgress(int value) {
                progress.add(value);
                super.updateProgress(value);
            }
        };
        task.execute(backup).get();
        shadowOf(Looper.getMainLooper()).idle();

        // Progress steps through 50, 60 and 80, and the progress view is hidden at the end.
        assertEquals(Arrays.asList(50, 60, 80), progress);
        assertEquals(View.GONE, main.findViewById(R.id.ar_progress).getVisibility());
        // FOLLOW is merged: the local Naruto first, then the backup's titles that were not yet
        // followed.
        assertEquals(Arrays.asList("Naruto", "Bleach", "One Piece"), AppConfig.getInstance().getStore().getList("FOLLOW"));
        // Naruto, followed locally, takes the backup copy; Bleach, stored but followed only in the
        // backup, keeps its local copy; One Piece, new, comes from the backup; Other, in no list,
        // is not imported.
        assertEquals("new", AnimeStorage.load("Naruto").link);
        assertEquals("local", AnimeStorage.load("Bleach").link);
        assertEquals("backup", AnimeStorage.load("One Piece").link);
        assertFalse(AnimeStorage.exists("Other"));
        // OTHER_SORT is restored, Email keeps its local value, and Stamp is not copied.
        assertEquals(2, prefs().getInt("OTHER_SORT", 0));
        assertEquals("local@x.com", prefs().getString("Email", ""));
        assertFalse(prefs().contains("Stamp"));
    }

    @Test
    public void syncRestoresTheUsersBackupAndSendsTheState() {
        // With an Email set, startSync restores that user's backup (FOLLOW becomes Bleach, with
        // its link), sets SYNCED and uploads the state under a path with the address URL-encoded.
        prefs().edit().putString("Email", "u@x.com").commit();
        scraper.startSync(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("Bleach"), AppConfig.getInstance().getStore().getList("FOLLOW"));
        assertEquals("https://animekom.com/anime/bleach/", AnimeStorage.load("Bleach").link);
        assertTrue(prefs().getBoolean("SYNCED", false));
        assertTrue(SiteServer.stored("api.calbeno.example", "/users/AnimeArabic/u%40x.com").contains("u@x.com"));
    }

    @Test
    public void backgroundCheckIsScheduledAndCancelled() {
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Exactly one job is pending and it targets the Arabic AnimeJobService;
        // cancelScheduledJobs removes it.
        scraper.scheduleSync(RuntimeEnvironment.getApplication());
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals("com.calbeno.ar.notifications.AnimeJobService",
                jobs.getAllPendingJobs().get(0).getService().getClassName());
        scraper.cancelScheduledJobs(RuntimeEnvironment.getApplication());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
