/*
 * Drives the French MainController under Robolectric the same way as the English screen. open goes
 * through Root and picks list item 2, restart builds the screen with no intent, and row, tap,
 * opened and click find fr_menu rows, press them and idle the main looper. Preferences live in
 * AnimeFrenchInfo and RootInfo. setUp and tearDown only clear AppConfig.sourceEntries, zero
 * pendingRestart and put SDK_INT back to 35. The tests cover link rows, the drawer and
 * change-source rows, the block list, download moves on a source pick, stored settings, the
 * orientation recreate, scrolling and TV focus.
 */
package com.calbeno.fr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.Root;
import com.calbeno.SourceList;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;

import app.menu.ItemViewHolder;

/** The French settings menu as the user taps it, from Root (h3000dp: every row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class MainControllerTest {

    private MainController main;

    @Before
    public void setUp() {
        // An empty sourceEntries list and pendingRestart 0 give each test the same start; the
        // locked-source test fills the list itself.
        AppConfig.sourceEntries.clear();
        AppConfig.pendingRestart = 0;
    }

    @After
    public void tearDown() {
        AppConfig.sourceEntries.clear();
        // SDK_INT is changed by reflection in the notification test, so 35 is written back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Root, the French source picked, MainController as Root opens it. */
    private void open() {
        Root root = Robolectric.setupActivity(Root.class);
        // Item 2 of Root's list is the French source; the intent Root starts is used to build
        // MainController.
        shadowOf((ListView) shadowOf(root).getContentView()).performItemClick(2);
        main = Robolectric.buildActivity(MainController.class, shadowOf(root).getNextStartedActivity()).setup().get();
    }

    private void restart() {
        // Built with no intent to see what the stored preferences bring back.
        main = Robolectric.buildActivity(MainController.class).setup().get();
    }

    private ItemViewHolder row(int position) {
        // Idling first lets pending binds run before the holder is looked up in fr_menu.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.fr_menu);
        return (ItemViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private void tap(int position) {
        row(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the tap opened (inside a chooser: the chosen intent). */
    private Intent opened(int position) {
        tap(position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Share rows start a chooser, so the intent inside it is the one compared.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkRowsOpenTheirPages() throws Exception {
        prefs("AnimeFrenchInfo").edit().putString("APP-INFO-com.mangaworld.appworld5",
                new JSONObject().put("package", "com.x").put("weblink", "https://w.example/").toString()).apply();
        open();
        // The installer package is set before the taps; the store rows below are expected to
        // produce market: links.
        main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.android.vending");

        // With a web link set, row 0 opens it.
        assertEquals("https://w.example/", opened(0).getDataString());
        // Rows 5, 6, 7, 18, 19 and 20 open the app's store page, a share text, the publisher
        // search, the support page, a mail with source and version in the subject, and the social
        // page.
        assertEquals("market://details?id=com.calbeno", opened(5).getDataString());
        assertTrue(opened(6).getStringExtra(Intent.EXTRA_TEXT).contains("https://app.example"));
        assertEquals("market://search?q=pub:Sample+Publisher", opened(7).getDataString());
        assertEquals(AppConfig.supportUrl, opened(18).getDataString());
        Intent mail = opened(19);
        assertEquals("contact@app.example", mail.getData().getSchemeSpecificPart());
        assertEquals("[CalbeNo-Android][French] v2.6.5", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://facebook.com/example.page", opened(20).getDataString());

        // Row 8 asks in a dialog first, and only the positive button opens the store page.
        tap(8);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.calbeno", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void closeVipAndChangeSourceRows() {
        open();
        // Row 3 hides the menu, and the fr_settings view shows it again.
        tap(3);
        assertEquals(View.GONE, main.findViewById(R.id.fr_menu).getVisibility());
        main.findViewById(R.id.fr_settings).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fr_menu).getVisibility());

        // Row 1 opens the navigation drawer on the start side.
        tap(1);
        assertTrue(((DrawerLayout) main.findViewById(R.id.fr_drawer)).isDrawerOpen(GravityCompat.START));

        // Row 4, once confirmed, removes the stored source, starts Root and finishes this screen.
        tap(4);
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs("RootInfo").contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void blockListDropsUncheckedTitlesForGood() {
        // Two blocked entries are stored before open, so row 12's subtitle counts 2.
        prefs("AnimeFrenchInfo").edit().putString("BLOCK", "[\"Horror\",\"Ecchi\"]").apply();
        open();
        assertEquals("2", row(12).subtitle.getText().toString());

        tap(12);
        // Unchecking the first dialog item and confirming leaves only Horror in the list read
        // through getStorage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Horror"), AppConfig.getInstance().getStorage(main).getList("BLOCK"));
        assertEquals("1", row(12).subtitle.getText().toString());

        // The count stays 1 after restart, so the drop was stored.
        restart();
        assertEquals("1", row(12).subtitle.getText().toString());
    }

    /** A download in the French folder, the English source picked, the move confirmed. */
    private File pickEnglishWithADownload() throws Exception {
        // A 4096-byte file is placed in the French source's download folder before open.
        File old = new File(AppConfig.getInstance().buildPath("com.calbeno.fr", "Anime World", "AnimeFrench_DL"), "ep1.mp4");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[4096]);
        open();
        assertEquals("1 files", row(9).subtitle.getText().toString());
        // Spinner position 1 is English; the selection listener runs once the looper idles and
        // asks about moving the downloads.
        row(10).spinner.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(AlertDialog.BUTTON_POSITIVE);
        return old;
    }

    @Test
    public void sourcePickMovesTheDownloadsWhenThereIsRoom() throws Exception {
        // Registering stats for external storage reports room for the move; the next test
        // registers none.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        File old = pickEnglishWithADownload();
        // The moved file keeps the AnimeFrench_DL folder name, placed under the English package's
        // path.
        File moved = new File(AppConfig.getInstance().buildPath("com.calbeno.en", "Anime World", "AnimeFrench_DL"), "ep1.mp4");
        // The move runs off the main thread, so the test waits up to about five seconds for the
        // old folder to go.
        for (int i = 0; i < 100 && old.getParentFile().exists(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(moved.exists());
        assertFalse(old.exists());
        assertEquals("English", prefs("RootInfo").getString("ANIME-SOURCE-NAME", ""));
        assertEquals("1 files", row(9).subtitle.getText().toString());
        restart();
        // After restart, row 10's detail shows the new folder, so the path was stored.
        assertEquals(moved.getParent(), row(10).detail.getText().toString());
    }

    @Test
    public void sourcePickWithoutRoomKeepsTheDownloads() throws Exception {
        File old = pickEnglishWithADownload();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without stats the not-enough-space dialog appears; its negative button leaves the file
        // where it was.
        assertEquals(main.getString(R.string.not_enough_space_title), shadowOf(dialog).getTitle().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(old.exists());
    }

    @Test
    public void declinedMoveKeepsTheDownloadsAndLockedSourceIsRefused() throws Exception {
        // The JSON constructor is not public, so reflection is used to build an extra entry marked
        // locked.
        Constructor<SourceList.PackageEntry> locked = SourceList.PackageEntry.class.getDeclaredConstructor(JSONObject.class);
        locked.setAccessible(true);
        // sourceEntries gets SourceList.load's entries plus the locked one.
        AppConfig.sourceEntries.addAll(SourceList.load(RuntimeEnvironment.getApplication()));
        AppConfig.sourceEntries.add(locked.newInstance(new JSONObject("{\"code\":\"xx\",\"name\":\"Locked\",\"locked\":true}")));
        File old = new File(AppConfig.getInstance().buildPath("com.calbeno.fr", "Anime World", "AnimeFrench_DL"), "ep1.mp4");
        old.getParentFile().mkdirs();
        old.createNewFile();
        open();

        // Picking position 5 shows a dialog with the source_download_progress message; French
        // stays stored and the spinner goes back to 2.
        row(10).spinner.setSelection(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.source_download_progress), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("French", prefs("RootInfo").getString("ANIME-SOURCE-NAME", ""));
        assertEquals(2, row(10).spinner.getSelectedItemPosition());

        // Declining the move still switches to English but leaves the file behind, so the new
        // folder counts 0 files.
        row(10).spinner.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(old.exists());
        assertEquals("English", prefs("RootInfo").getString("ANIME-SOURCE-NAME", ""));
        assertEquals("0 files", row(9).subtitle.getText().toString());
    }

    @Test
    public void settingRowsStoreWhatSurvivesARestart() {
        open();
        // A spinner choice, the row 9 toggle, the orientation and the notification toggle are set
        // here, and each is checked again after restart.
        row(13).spinner.setSelection(3, false);
        tap(9);
        row(15).radioGroup.check(R.id.landscape);
        tap(16);
        // Turning notifications on schedules a JobScheduler job with id 0.
        assertEquals(0, ((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getId());

        restart();
        assertEquals(3, row(13).spinner.getSelectedItemPosition());
        assertTrue(row(9).toggle.isChecked());
        assertEquals(R.id.landscape, row(15).radioGroup.getCheckedRadioButtonId());
        // The stored landscape choice is applied again on the fresh instance.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(row(16).toggle.isChecked());

        // Turning notifications off cancels the job and clears the stored flag.
        tap(16);
        assertTrue(((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertFalse(AppConfig.getInstance().isNotificationsOn(main));

        // With SDK_INT forced to N_MR1, the toggle uses AlarmManager instead: on sets an alarm and
        // off removes it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        tap(16);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        tap(16);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void orientationNameIsStoredAppliedAndRecreatesOnce() {
        open();
        // Row 14 position 2 stores the landscape orientation and recreates the screen; AppConfig
        // holds the new instance, which requests sensor landscape.
        row(14).spinner.setSelection(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        MainController recreated = (MainController) AppConfig.getInstance().getActivity();

        assertNotSame(main, recreated);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, recreated.getRequestedOrientation());
        // pendingRestart is back at 0 and AppConfig points only at the recreated instance, so one
        // recreate took place.
        assertEquals(0, AppConfig.pendingRestart);
        main = recreated;
        assertEquals(2, row(14).spinner.getSelectedItemPosition());
        assertSame(recreated, AppConfig.getInstance().getActivity());
    }

    /** On a phone-size screen, rows scrolled off and back keep only their own taps and switches. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void scrollingTheMenuChangesNothing() {
        // The phone-size screen keeps most rows off screen, so scrolling recycles their holders.
        open();
        RecyclerView list = main.findViewById(R.id.fr_menu);
        // Scrolls down 30 steps of 150 px, then back up the same distance, so rows are unbound and
        // rebound with other rows' data.
        for (int dy : new int[]{150, -150})
            for (int i = 0; i < 30; i++) {
                list.scrollBy(0, dy);
                shadowOf(Looper.getMainLooper()).idle();
            }
        // Rebinding must leave the preferences and the job scheduler untouched: no download or
        // notification key is written and no job is scheduled.
        assertFalse(prefs("AnimeFrenchInfo").contains("DOWNLOAD_ENABLED") || prefs("AnimeFrenchInfo").contains("NOTIFICATIONS"));
        assertTrue(main.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        tap(2); // the separator
        // Tapping the separator opens no page and no dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void rowsShowTheFocusOnTv() {
        // Television mode is set before open, so rows are built with focus handling.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        open();
        View close = row(3).itemView;
        // Gaining focus paints the row light gray.
        close.getOnFocusChangeListener().onFocusChange(close, true);
        assertEquals(Color.LTGRAY, ((ColorDrawable) close.getBackground()).getColor());
    }
}
