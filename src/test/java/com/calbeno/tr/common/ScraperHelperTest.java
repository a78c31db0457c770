/*
 * Robolectric tests that drive ScraperHelper against SiteServer, which answers every host from the
 * files under src/test/resources/sites. The helper's state lives in static fields of ScraperHelper
 * and AppConfig, so setUp resets them before each test. The tests cover config loading, catalogue
 * building, detail and video lookups, refresh, backup restore, account sync, the background job
 * and two small parsers, each checked only through the values it leaves behind.
 */
package com.calbeno.tr.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.stubs.SiteServer;
import com.calbeno.tr.activity.Main;
import com.calbeno.tr.notifications.AnimeJobService;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.menu.AnimeInfo;
import app.menu.ApiClient;
import app.menu.PutRequest;
import app.menu.RequestPayload;

@RunWith(RobolectricTestRunner.class)
public class ScraperHelperTest {

    /**
     * One helper serves every test, so results depend on the statics that setUp rewrites, not on
     * this field.
     */
    private final ScraperHelper helper = ScraperHelper.getInstance();
    private Context context;

    @Before
    public void setUp() {
        // SiteServer adds the data dir and starts its servers only on the first call, so calling
        // this before every test is harmless.
        SiteServer.start(new File("src/test/resources/sites"));
        context = RuntimeEnvironment.getApplication();
        // This loads the preference store that prefs() reads later; the fields below are
        // overwritten afterwards, so each test starts from the same flags.
        AppConfig.getInstance().loadPreferences(context, "AnimeTurkishInfo");
        AppConfig.animeList.clear();
        AppConfig.loadingList = false;
        AppConfig.useListHost = AppConfig.useDetailHost = AppConfig.autoSync = false;
        // hosts and templates are parallel arrays: templates[i] is the template for hosts[i], as
        // getTemplate shows in helpersReadDatesAndTemplates.
        ScraperHelper.hosts = new String[]{"http://www.anizm.tv"};
        ScraperHelper.listLinks = new String[]{"http://www.anizm.tv/json/TumAnimeListe.asp"};
        ScraperHelper.templates = new int[]{0};
        // Zero means no refresh has happened yet, so the first loadAnimeList in a test loads the
        // list instead of reusing one.
        ScraperHelper.lastListRefresh = 0;
    }

    private SharedPreferences prefs() {
        return AppConfig.getInstance().getStore().get();
    }

    /**
     * SiteServer keeps a PUT body in memory and returns it to later GETs of the same address, so
     * the next loadConfig reads this text instead of the file.
     */
    private static void putConfig(String text) {
        new PutRequest(new ApiClient(5000), ScraperHelper.CONFIG_URL, "", new RequestPayload("text/plain", text)).send();
    }

    /** An old copy of Naruto that knows only episode 1. */
    private static void storeOldNaruto() {
        // The job test calls this twice: the second call puts back the one-episode copy, so
        // refreshAnime sees episode 2 as new again.
        AnimeInfo old = new AnimeInfo();
        old.name = "Naruto";
        old.url = "http://www.anizm.tv/naruto-izle";
        AnimeInfo.Episode episode = new AnimeInfo.Episode();
        episode.title = "1";
        old.episodes.add(episode);
        AnimeStorage.save(old);
    }

    @Test
    public void configAppliesItsKeysAndKeepsTemplatesOnABadNumber() throws Exception {
        // The first load reads the config file served from the resources, and the asserts below
        // pin its values.
        helper.loadConfig();
        assertEquals("reklam", AppConfig.exceptLink);
        assertEquals("Fragman", AppConfig.exceptText);
        assertTrue(AppConfig.autoSync);
        assertFalse(AppConfig.useDetailHost);
        assertEquals(3, AppConfig.hostDelayAds);
        assertEquals("http://www.anizm.tv", AppConfig.linkUrl);

        // The hosts are split on ';' into two entries. The second template line holds a
        // non-number, and the test expects templates to stay {0, 2} from the first line.
        putConfig("USE_LIST_HOST:yes\nLIST_ANIME_HOST:http://a.example;http://b.example\n"
                + "LIST_ANIME_TEMPLATE:0;2\nLIST_ANIME_TEMPLATE:1;x");
        try {
            helper.loadConfig();
        } finally {
            // The server's in-memory store outlives this test and a GET prefers it over the files.
            // Without putting the file's text back, later tests would read the changed config.
            putConfig(new String(Files.readAllBytes(new File(
                    "src/test/resources/sites/api.calbeno.example/config/turkish.tvt").toPath()), "UTF-8"));
        }
        assertTrue(AppConfig.useListHost);
        assertEquals(2, ScraperHelper.hosts.length);
        assertArrayEquals(new int[]{0, 2}, ScraperHelper.templates);
    }

    @Test
    public void catalogueIsOneSortedEntryPerNameWithTheUsersMarks() throws Exception {
        // The user's marks are kept as JSON arrays of names.
        prefs().edit().putString("FAVORITES", "[\"Naruto\"]").putString("FOLLOW", "[\"Bleach\"]").commit();
        List<AnimeInfo> list = helper.loadAnimeList();
        // The list returned is AppConfig.allAnime itself, not a copy, so callers share it.
        assertSame(AppConfig.allAnime, list);
        // Entries are sorted by name, and each one carries its own follow and favorite flags.
        assertEquals("Bleach", list.get(0).name);
        assertTrue(list.get(0).followed && !list.get(0).favorite);
        assertEquals("Naruto", list.get(1).name);
        assertEquals("http://www.anizm.tv/naruto", list.get(1).url);
        assertTrue(list.get(1).favorite);
        assertEquals(3, list.size());

        // A day later the list host answers, duplicates dropped.
        AppConfig.useListHost = true;
        // Subtracting 86400001 ms, one millisecond more than a day, makes the last refresh look
        // older than a day, so the list is expected to load again, this time from the list host.
        ScraperHelper.lastListRefresh -= 86400001;
        assertEquals("[Bleach, Monster]", names(helper.loadAnimeList()));

        // A load already running: the caller waits for its list.
        AppConfig.animeList.clear();
        // With loadingList set and animeList empty, loadAnimeList is expected to wait until the
        // thread below adds an entry after 300 ms, return that list, then clear the flag.
        AppConfig.loadingList = true;
        AnimeInfo late = new AnimeInfo();
        late.name = "Late";
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            AppConfig.animeList.add(late);
        }).start();
        assertEquals("[Late]", names(helper.loadAnimeList()));
        assertFalse(AppConfig.loadingList);
    }

    private static String names(List<AnimeInfo> list) {
        StringBuilder out = new StringBuilder();
        // This builds a string in List.toString form so a whole list of names can be compared in
        // one assert.
        for (AnimeInfo info : list) out.append(out.length() > 0 ? ", " : "").append(info.name);
        return "[" + out + "]";
    }

    @Test
    public void detailsFollowTheWatchButtonAndKeepTheHourRule() {
        AnimeInfo info = new AnimeInfo();
        // Starting from /naruto, the watch button leads to /naruto-izle, which becomes info.url
        // and is saved to AnimeStorage. Episodes come newest first: index 0 is "2" and index 1
        // points to naruto-1.
        helper.fillAnimeDetails("Naruto", info, "http://www.anizm.tv/naruto");
        assertEquals("http://www.anizm.tv/naruto-izle", info.url);
        assertEquals("http://www.anizm.tv/resim/naruto.jpg", info.imageUrl);
        assertEquals("Genç bir ninja.", info.description);
        assertEquals("Aksiyon, Macera", info.genres);
        assertEquals("2002", info.year);
        assertEquals("2", info.episodes.get(0).title);
        assertEquals("http://www.anizm.tv/naruto-1", info.episodes.get(1).url);
        assertEquals("2", info.latestEpisodeTitle);
        assertEquals("http://www.anizm.tv/naruto-izle", AnimeStorage.load("Naruto").url);

        // Fetched less than an hour ago: not fetched again.
        info.description = "kept";
        // A second call within the hour must leave the field changed above as it is, which shows
        // no fetch happened.
        helper.fillAnimeDetails("Naruto", info, "http://www.anizm.tv/naruto");
        assertEquals("kept", info.description);

        // The detail host: an answer without episodes is ignored.
        AppConfig.useDetailHost = true;
        // With the detail host on, Monster's answer has episodes, so it is applied and stored.
        AnimeInfo monster = helper.fetchAnimeInfo("Monster");
        assertEquals("Doktor Tenma.", monster.description);
        assertEquals(2, monster.episodes.size());
        assertTrue(AnimeStorage.exists("Monster"));
        // Bleach's answer has no episodes, so the returned info keeps an empty description and no
        // episodes.
        AnimeInfo bleach = helper.fetchAnimeInfo("Bleach");
        assertEquals("", bleach.description);
        assertTrue(bleach.episodes.isEmpty());
    }

    /** A WebView that shows the page as the server sends it and runs no script. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Before any load, evaluateJavascript reports an empty quoted string.
         */
        private String html = "";

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // onPageFinished is called synchronously at the end of this method, with a null view.
            // The code under test must therefore set a WebViewClient before it loads a URL.
            super.loadUrl(url, headers);
            try {
                // This fetches the raw page from SiteServer, so the helper sees the HTML as
                // served, with no script run. Any failure leaves an empty page.
                html = Jsoup.connect(url).get().outerHtml();
            } catch (Exception e) {
                html = "";
            }
            getWebViewClient().onPageFinished(null, url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is ignored. The answer is the page as a JSON string literal, the form
            // evaluateJavascript uses for a string result.
            if (callback != null) callback.onReceiveValue(JSONObject.quote(html));
        }
    }

    @Test
    @Config(shadows = PageWebView.class)
    public void videoSourcesComeFromTheIframeOrTheFansubAnswer() {
        // Episode 1 is expected to get its source from the page's iframe, and episode 2 from the
        // fansub answer.
        AnimeInfo.ServerLink first = helper.resolveVideoSources(null, "Naruto", "1", "http://www.anizm.tv/naruto-1");
        assertEquals("Default", first.name);
        assertEquals(Arrays.asList("https://video.example/embed/n1"), first.sources);
        AnimeInfo.ServerLink second = helper.resolveVideoSources(null, "Naruto", "2", "http://www.anizm.tv/naruto-2");
        assertEquals(Arrays.asList("https://video.example/embed/n2"), second.sources);
    }

    @Test
    public void aFlaggedTitleAnswersAtOnceAndOneWithoutUrlIsLookedUp() {
        AnimeInfo flagged = new AnimeInfo();
        flagged.name = "Naruto";
        flagged.hasNewEpisode = true;
        AnimeStorage.save(flagged);
        // A stored title already flagged with a new episode makes refreshAnime return true without
        // any fetch.
        assertTrue(helper.refreshAnime("Naruto"));

        // No url: looked up instead.
        AppConfig.useDetailHost = true;
        // Monster has no stored url, so it is looked up on the detail host. No new episode is
        // reported, but the lookup stores the title.
        assertFalse(helper.refreshAnime("Monster"));
        assertTrue(AnimeStorage.exists("Monster"));
    }

    @Test
    public void restoreImportsTheBackupWithProgress() throws Exception {
        // Naruto is both followed and in the local DOWNLOAD list. Because of that, its local copy
        // is expected to win over the backup below, while Bleach takes the backup's copy.
        prefs().edit().putString("FOLLOW", "[\"Naruto\"]").putString("DOWNLOAD", "[\"Naruto\"]")
                .putString("Email", "u@x.com").commit();
        AnimeInfo local = new AnimeInfo();
        for (String name : new String[]{"Naruto", "Bleach"}) {
            local.name = name;
            local.description = "yerel";
            AnimeStorage.save(local);
        }
        // In the expected result, FOLLOW merges local names first, then new backup names. Dragon
        // belongs to no list and is not stored. The local Email is kept, while Layout comes from
        // the backup.
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FOLLOW", "[\"Bleach\",\"Monster\"]");
        backup.put("FAVORITES", "[\"One Piece\"]");
        backup.put("ANIME-Naruto", "{\"name\":\"Naruto\",\"description\":\"yedek\"}");
        backup.put("ANIME-Bleach", "{\"name\":\"Bleach\",\"description\":\"yedek\"}");
        backup.put("ANIME-Monster", "{\"name\":\"Monster\"}");
        backup.put("ANIME-Dragon", "{\"name\":\"Dragon\"}");
        backup.put("Email", "other@x.com");
        backup.put("Layout", 2);

        Main main = Robolectric.buildActivity(Main.class).create().get();
        // get() waits for the task to finish. The progress updates are posted to the main looper,
        // so idle() runs them before the bar is read.
        new Main.ProgressCallback(main).execute(backup).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, ((ProgressBar) main.findViewById(R.id.tr_progress)).getProgress());

        assertEquals(Arrays.asList("Naruto", "Bleach", "Monster"), AppConfig.getInstance().getStore().getList("FOLLOW"));
        assertEquals(Arrays.asList("One Piece"), AppConfig.getInstance().getStore().getList("FAVORITES"));
        assertEquals("yerel", AnimeStorage.load("Naruto").description);
        assertEquals("yedek", AnimeStorage.load("Bleach").description);
        assertTrue(AnimeStorage.exists("Monster"));
        assertFalse(AnimeStorage.exists("Dragon"));
        assertEquals("u@x.com", prefs().getString("Email", ""));
        assertEquals(2, prefs().getInt("Layout", 0));

        // After the first sync the lists are left alone.
        prefs().edit().putBoolean("SYNCED", true).commit();
        backup.put("FOLLOW", "[\"Dragon\"]");
        helper.restoreSettings(backup, null);
        assertEquals(3, AppConfig.getInstance().getStore().getList("FOLLOW").size());
    }

    @Test
    public void syncRestoresTheUsersBackupAndSendsTheMergedData() {
        prefs().edit().putString("Email", "sync@x.com").putString("FOLLOW", "[\"Naruto\"]").commit();
        helper.syncAccount(context);
        assertEquals(Arrays.asList("Naruto", "Bleach"), AppConfig.getInstance().getStore().getList("FOLLOW"));
        // SiteServer keys by raw path, so the address must carry the '@' percent-encoded as %40.
        String sent = SiteServer.stored("api.calbeno.example", "/users/AnimeTurkish/sync%40x.com");
        // The list is sent as a JSON string inside the body, so its quotes appear escaped.
        assertTrue(sent, sent.contains("[\\\"Naruto\\\",\\\"Bleach\\\"]"));
        assertTrue(AppConfig.getInstance().hasSyncedData(context));
        assertEquals(Arrays.asList("Ecchi"), AppConfig.hiddenNames);
    }

    @Test
    public void theBackgroundJobNotifiesANewEpisodeOfAFollowedTitleAndComesBack() throws Exception {
        storeOldNaruto();
        prefs().edit().putString("FOLLOW", "[\"Naruto\"]").commit();
        AnimeJobService service = Robolectric.setupService(AnimeJobService.class);
        // The job runs its check off this thread and schedules itself again when done.
        service.onStartJob(null);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // This polls up to 100 times at 100 ms, about 10 s, for the rescheduled job; the asserts
        // below depend on the check having finished.
        for (int i = 0; i < 100 && scheduler.getAllPendingJobs().isEmpty(); i++) Thread.sleep(100);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        AnimeInfo stored = AnimeStorage.load("Naruto");
        assertTrue(stored.hasNewEpisode);
        assertEquals("2", stored.episodes.get(0).title);
        assertTrue(prefs().contains("Naruto"));
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(0, job.getId());
        // The next run may start after 3 h (10,800,000 ms) and must start within 5 h.
        assertEquals(3 * 3600000L, job.getMinLatencyMillis());
        assertEquals(5 * 3600000L, job.getMaxExecutionDelayMillis());
        assertEquals(AnimeJobService.class.getName(), job.getService().getClassName());
        // cancelSync is expected to remove the pending job.
        helper.cancelSync(context);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        // the check reports what it found
        storeOldNaruto();
        assertTrue(helper.refreshAnime("Naruto"));
    }

    @Test
    public void helpersReadDatesAndTemplates() {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Calendar day = Calendar.getInstance();
        // Both sides use the dd.MM.yyyy form in the default locale.
        assertEquals(format.format(day.getTime()), ScraperHelper.parseRelativeDate("bugün"));
        day.add(Calendar.DAY_OF_YEAR, -60);
        // "2 ay önce" is expected to go back 60 days, i.e. 30 days per month.
        assertEquals(format.format(day.getTime()), ScraperHelper.parseRelativeDate("2 ay önce"));

        ScraperHelper.hosts = new String[]{"http://www.anizm.tv", "https://www2.other.example"};
        ScraperHelper.templates = new int[]{0, 1};
        assertEquals(1, ScraperHelper.getTemplate("http://other.example/seri"));
        // An unknown host falls back to template 0.
        assertEquals(0, ScraperHelper.getTemplate("http://unknown.example/seri"));
    }
}
