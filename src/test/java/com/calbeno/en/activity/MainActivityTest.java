/*
 * Drives the English MainActivity under Robolectric and checks its restore task and its settings
 * menu. Each test reaches the screen either through Root, where open picks list item 1 and
 * launches the intent Root started, or bare, where restart builds it with no intent. Either way it
 * waits for the configLoad thread, then taps or selects menu rows and checks intents, dialogs,
 * preferences and static AppConfig fields. setUp snapshots every non-final public static field of
 * AnimeRepository and AppConfig and tearDown writes them back, so one test's config load or source
 * pick does not leak into the next. row, tap, opened and click each idle the main looper so posted
 * binds, dialogs and listeners have run before anything is read.
 */
package com.calbeno.en.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.Root;
import com.calbeno.SourceList;
import com.calbeno.en.common.AnimeRepository;
import com.calbeno.stubs.SiteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.menu.ItemViewHolder;

/** The English main screen: its restore, and its settings menu as the user taps it from Root (h3000dp: every row laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class MainActivityTest {

    /**
     * Values of the static fields taken in setUp, keyed by their reflective Field and written back
     * in tearDown; only non-final public fields are kept, since a final field could not be set
     * back.
     */
    private final HashMap<Field, Object> saved = new HashMap<>();
    private MainActivity main;

    /** The settings the config load at start sets are static: each test gives them back as they were. */
    @Before
    public void setUp() throws Exception {
        // SiteServer is started on the sites resource folder before any activity or repository
        // runs its config load.
        SiteServer.start(new File("src/test/resources/sites"));
        // The snapshot is taken before the resets below, so tearDown restores the values from
        // before this test rather than the blank ones it sets.
        for (Class<?> type : new Class<?>[]{AnimeRepository.class, AppConfig.class})
            for (Field field : type.getFields())
                if (!Modifier.isFinal(field.getModifiers())) saved.put(field, field.get(null));
        // A blank source list, activity mode 0 and an empty anime list give every test the same
        // starting state.
        AppConfig.sourceList = new ArrayList<>();
        AppConfig.activityMode = 0;
        AppConfig.animeList.clear();
    }

    @After
    public void tearDown() throws Exception {
        // SDK_INT is changed by reflection in the notification test and would otherwise stay
        // changed for later tests, so it is written back to 35 here.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        // Each saved field gets its value back, undoing what the config load, source picks or the
        // test set.
        for (Field field : saved.keySet()) field.set(null, saved.get(field));
        // Restoring a field does not undo changes made inside the list object it points to, so the
        // list contents are emptied separately.
        AppConfig.animeList.clear();
    }

    /** The activity once its config load has ended. */
    private static MainActivity loaded(MainActivity activity) {
        try {
            // Blocks until the activity's configLoad thread ends, so assertions see the settings
            // it applies.
            activity.configLoad.join();
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of handing back a half-loaded activity.
            throw new AssertionError(e);
        }
        return activity;
    }

    private static SharedPreferences prefs(String name) {
        // Opens the app's private preferences file by name; these tests read RootInfo and
        // AnimeOnlineInfo.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Root, the English source picked, MainActivity as Root opens it. */
    private void open() {
        Root root = Robolectric.setupActivity(Root.class);
        // Clicking item 1 of Root's list picks the English source, and Root then starts the next
        // activity.
        shadowOf((ListView) shadowOf(root).getContentView()).performItemClick(1);
        // The intent Root started is passed to buildActivity, so MainActivity is created exactly
        // as Root launched it, and then the config load is awaited.
        main = loaded(Robolectric.buildActivity(MainActivity.class, shadowOf(root).getNextStartedActivity()).setup().get());
    }

    private void restart() {
        // Building with no intent, as after a restart, shows what stored preferences bring back.
        main = loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** The titles the search field lists for query. */
    private List<String> search(String query) throws InterruptedException {
        // Clearing the adapter first lets the loop below tell this search's results apart from the
        // previous one's.
        main.results.setAdapter(null);
        main.searchBox.setText(query);
        main.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Polls up to 100 times at 50 ms, about five seconds, for the search to set an adapter,
        // idling the main looper each round so posted work runs. If none arrives, getCount is 0
        // and the result is an empty list.
        for (int i = 0; i < 100 && main.results.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> titles = new ArrayList<>();
        // Each item is read as a String, so the results adapter is expected to hold plain titles.
        for (int i = 0; i < main.results.getCount(); i++) titles.add((String) main.results.getItemAtPosition(i));
        return titles;
    }

    private ItemViewHolder row(int position) {
        // Idling first lets pending layout and binds run; with the h3000dp screen every row is
        // laid out, so the holder at any position exists.
        shadowOf(Looper.getMainLooper()).idle();
        return (ItemViewHolder) main.menuList.findViewHolderForAdapterPosition(position);
    }

    private void tap(int position) {
        row(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the tap opened (inside a chooser: the chosen intent). */
    private Intent opened(int position) {
        tap(position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Share rows start a chooser around the real intent; unwrapping it lets the tests compare
        // the link or text directly.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restoreTaskRestoresTheBackupAndShowsItsProgress() throws Exception {
        // Built bare, with loadPreferences binding AppConfig to AnimeOnlineInfo before the restore
        // writes the FOLLOW list.
        MainActivity activity = loaded(Robolectric.setupActivity(MainActivity.class));
        AppConfig.getInstance().loadPreferences(activity, "AnimeOnlineInfo");
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FOLLOW", "[\"Naruto\"]");

        List<Integer> shown = new ArrayList<>();
        // The subclass records the bar's progress only while it is visible. For this one-key
        // backup that yields exactly 50, 60 and 80.
        MainActivity.RestoreTask task = activity.new RestoreTask(backup) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (activity.progressBar.getVisibility() == View.VISIBLE) shown.add(activity.progressBar.getProgress());
            }
        };
        // get() waits for the background work; idling afterwards runs the progress and completion
        // callbacks posted to the main looper.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(50, 60, 80), shown);
        // After completion the bar is hidden again and FOLLOW holds the backup's title.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(Arrays.asList("Naruto"), AppConfig.getInstance().getListStore().getList("FOLLOW"));
    }

    @Test
    public void linkRowsOpenTheirPages() throws Exception {
        // Preference key holding a companion app's package and web link as JSON; row 0 reads it.
        String companion = "APP-INFO-com.mangaworld.appworld5";
        prefs("AnimeOnlineInfo").edit().putString(companion,
                new JSONObject().put("package", "com.x").put("weblink", "https://w.example/").toString()).apply();
        open();
        // The installer package is set before the taps; the rows below are expected to produce
        // market: links.
        main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.android.vending");

        // With a web link, row 0 opens it; once the link is emptied, the same row falls back to
        // the store page of com.x.
        assertEquals("https://w.example/", opened(0).getDataString());
        prefs("AnimeOnlineInfo").edit().putString(companion, "{\"package\":\"com.x\",\"weblink\":\"\"}").apply();
        assertEquals("market://details?id=com.x", opened(0).getDataString());
        // Rows 13 to 21 open, in order: the app's store page, a share text with the download link,
        // the publisher search, the download page, the website, a mail with source and version in
        // the subject, and the social page.
        assertEquals("market://details?id=com.calbeno", opened(13).getDataString());
        assertTrue(opened(14).getStringExtra(Intent.EXTRA_TEXT).contains("https://download.example"));
        assertEquals("market://search?q=pub:Example+Studio", opened(15).getDataString());
        assertEquals("https://download.example", opened(16).getDataString());
        assertEquals(AppConfig.websiteUrl, opened(19).getDataString());
        Intent mail = opened(20);
        assertEquals("contact@support.example", mail.getData().getSchemeSpecificPart());
        assertEquals("[CalbeNo-Android][English] v2.6.5", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://facebook.com/exampleapp", opened(21).getDataString());

        // Row 17 asks first in a dialog, and only the positive button opens the app's store page.
        tap(17);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.calbeno", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchAndChangeSourceRows() throws InterruptedException {
        open();
        // Row 1 swaps the menu list for the search box.
        tap(1);
        assertEquals(View.VISIBLE, main.searchBox.getVisibility());
        assertEquals(View.GONE, main.menuList.getVisibility());
        // The catalogue comes from the list host that the config loaded at start names.
        assertEquals(Arrays.asList("Naruto", "Naruto Shippuden"), search("NARUTO"));
        // A query with no hits lists nothing and shows a toast.
        assertEquals(Arrays.asList(), search("Dragon"));
        assertEquals("No anime found!", ShadowToast.getTextOfLatestToast());
        // Back closes the results and brings the menu back rather than leaving the screen.
        main.onBackPressed();
        assertEquals(View.GONE, main.results.getVisibility());
        assertEquals(View.VISIBLE, main.menuList.getVisibility());

        // Row 2, once confirmed, removes the stored source, starts Root and finishes this screen.
        tap(2);
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs("RootInfo").contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void blockListDropsUncheckedTitlesForGood() {
        // Two blocked titles are stored before open, so row 12's subtitle counts 2.
        prefs("AnimeOnlineInfo").edit().putString("BLOCK", "[\"Naruto\",\"Bleach\"]").apply();
        open();
        assertEquals("2", row(12).subtitle.getText().toString());

        tap(12);
        // Clicking the first item unchecks it; after the confirm only Naruto remains, so the
        // dialog lists Bleach first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Naruto"), AppConfig.getInstance().getListStore().getList("BLOCK"));
        assertEquals("1", row(12).subtitle.getText().toString());

        // After restart the count still reads 1, so the drop was written to preferences.
        restart();
        assertEquals("1", row(12).subtitle.getText().toString());
    }

    /** A download in the English folder, the French source picked, the move confirmed. */
    private File pickFrenchWithADownload() throws Exception {
        // A 4096-byte file is placed in the English source's download folder, which buildPath
        // derives from the package and folder names.
        File old = new File(AppConfig.getInstance().buildPath("com.calbeno.en", "Anime World", "AnimeOnline_DL"), "ep1.mp4");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[4096]);
        open();
        // Row 9 counts the files in the current download folder.
        assertEquals("1 files", row(9).subtitle.getText().toString());
        // Spinner position 2 is French. With animate false the selection listener fires once the
        // looper idles, and it asks whether to move the downloads.
        row(10).spinner.setSelection(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the move; what follows depends on the free space StatFs reports.
        click(AlertDialog.BUTTON_POSITIVE);
        return old;
    }

    @Test
    public void sourcePickMovesTheDownloadsWhenThereIsRoom() throws Exception {
        // Registering stats for external storage reports free room for the move; the next test
        // registers none and gets the not-enough-space dialog.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        File old = pickFrenchWithADownload();
        File moved = new File(AppConfig.getInstance().buildPath("com.calbeno.fr", "Anime World", "AnimeOnline_DL"), "ep1.mp4");
        // The move runs off the main thread, so the test waits up to about five seconds for the
        // old folder to go, then idles for the UI updates.
        for (int i = 0; i < 100 && old.getParentFile().exists(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(moved.exists());
        assertFalse(old.exists());
        assertEquals("French", prefs("RootInfo").getString("ANIME-SOURCE-NAME", ""));
        // The file count follows the file into the French folder.
        assertEquals("1 files", row(9).subtitle.getText().toString());
        restart();
        // After restart, row 10's detail shows the French folder, so the new path was stored.
        assertEquals(moved.getParent(), row(10).detailText.getText().toString());
    }

    @Test
    public void sourcePickWithoutRoomKeepsTheDownloads() throws Exception {
        File old = pickFrenchWithADownload();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no stats registered, the not-enough-space dialog appears instead of a move; its
        // negative button leaves the file in place.
        assertEquals(main.getString(R.string.not_enough_space_title), shadowOf(dialog).getTitle().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(old.exists());
    }

    @Test
    public void lockedSourceIsRefusedDeclinedMoveKeepsFilesAndPickPastTheListIsNotAvailable() throws Exception {
        // PackageEntry's JSON constructor is not public, so reflection is used to build an extra
        // entry marked locked.
        Constructor<SourceList.PackageEntry> entry = SourceList.PackageEntry.class.getDeclaredConstructor(JSONObject.class);
        entry.setAccessible(true);
        // The source list is SourceList.load's entries plus the locked one, replacing the blank
        // list setUp put there.
        AppConfig.sourceList = new ArrayList<>(SourceList.load(RuntimeEnvironment.getApplication()));
        AppConfig.sourceList.add(entry.newInstance(new JSONObject("{\"code\":\"xx\",\"name\":\"Locked\",\"locked\":true}")));
        File old = new File(AppConfig.getInstance().buildPath("com.calbeno.en", "Anime World", "AnimeOnline_DL"), "ep1.mp4");
        old.getParentFile().mkdirs();
        old.createNewFile();
        open();

        // Picking position 5 shows the lock warning; English stays stored and the spinner goes
        // back to position 1.
        row(10).spinner.setSelection(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.warn_lock_source), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("English", prefs("RootInfo").getString("ANIME-SOURCE-NAME", ""));
        assertEquals(1, row(10).spinner.getSelectedItemPosition());

        // Declining the move still switches to French but leaves the file in the English folder,
        // so the new folder counts 0 files.
        row(10).spinner.setSelection(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(old.exists());
        assertEquals("French", prefs("RootInfo").getString("ANIME-SOURCE-NAME", ""));
        assertEquals("0 files", row(9).subtitle.getText().toString());

        // Cutting the list to its first two entries makes position 4 point past its end, and the
        // row then reports Not Available!.
        AppConfig.sourceList.subList(2, AppConfig.sourceList.size()).clear();
        row(10).spinner.setSelection(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not Available!", row(10).detailText.getText().toString());
    }

    @Test
    public void settingRowsStoreWhatSurvivesARestart() {
        open();
        // A spinner choice, the row 9 toggle, the orientation and the notification toggle are set
        // here, and each is checked again after restart.
        row(4).spinner.setSelection(3, false);
        tap(9);
        row(6).radioGroup.check(R.id.landscape);
        // The landscape choice applies at once, not only after a restart.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        tap(7);
        // Turning notifications on schedules a JobScheduler job with id 0.
        assertEquals(0, ((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getId());

        restart();
        assertEquals(3, row(4).spinner.getSelectedItemPosition());
        assertTrue(row(9).toggle.isChecked());
        assertEquals(R.id.landscape, row(6).radioGroup.getCheckedRadioButtonId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(row(7).toggle.isChecked());

        // Turning them off cancels that job and clears the stored notification flag.
        tap(7);
        assertTrue(((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertFalse(AppConfig.getInstance().isNotifyOn(main));

        // With SDK_INT forced to N_MR1, the same toggle uses AlarmManager instead: on sets an
        // alarm and off removes it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        tap(7);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        tap(7);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void sourceListPickAppliesTheSourceAndRecreatesOnce() {
        open();
        // Spinner position 4 of row 5 picks Turkish, which recreates the activity.
        // AppConfig.getActivity returns the new instance, and its config load is awaited as well.
        row(5).spinner.setSelection(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity recreated = loaded((MainActivity) AppConfig.getInstance().getActivity());

        assertNotSame(main, recreated);
        assertEquals("Turkish", prefs("RootInfo").getString("ANIME-SOURCE-NAME", ""));
        // activityMode is back at 0 once the new instance is up.
        assertEquals(0, AppConfig.activityMode);
        main = recreated;
        assertEquals(4, row(5).spinner.getSelectedItemPosition());
        // dlPath now points at the Turkish package's download folder.
        assertEquals(AppConfig.getInstance().buildPath("com.calbeno.tr", "Anime World", "AnimeOnline_DL"), AppConfig.dlPath);
    }

    @Test
    public void rowsShowTheFocusOnTvWhereTheUpdateRowIsOff() {
        // Television mode is set before open, so the rows are built with focus handling.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        open();
        View search = row(1).itemView;
        // Gaining focus paints the row light gray.
        search.getOnFocusChangeListener().onFocusChange(search, true);
        assertEquals(Color.LTGRAY, ((ColorDrawable) search.getBackground()).getColor());
        // On TV, tapping row 16 starts nothing.
        tap(16);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
