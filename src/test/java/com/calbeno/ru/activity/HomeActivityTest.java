/*
 * Tests the Russian source's settings menu in HomeActivity under Robolectric. The window is 4000dp
 * tall so every menu row is bound at once. open() goes through Root's source list, and restart()
 * rebuilds the activity from an intent or from nothing, relying on the stored source. The helpers
 * drain the main looper before looking up rows or dialogs, so listener work has run before each
 * assertion. setUp and tearDown reset the static AppConfig fields and the Build.VERSION.SDK_INT
 * value that the tests change.
 */
package com.calbeno.ru.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import app.menu.ItemViewHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class HomeActivityTest {

    /**
     * The controller is kept so a test can compare controller.get() with home and see whether the
     * activity was recreated.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() {
        // The tests change these static fields: one adds a locked source, one disables feedback
        // and one checks pendingMenuItem. Each test therefore starts from known values.
        AppConfig.sources = new ArrayList<>();
        AppConfig.feedbackDisabled = false;
        AppConfig.pendingMenuItem = 0;
        // The property is cleared again in tearDown, so it holds only for the current test.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // One test lowers SDK_INT to N_MR1 to reach the alarm path; setting it back to 35 keeps
        // later tests on the scheduler path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static SharedPreferences prefs() {
        // These are the preferences the activity reads, so a test seeds them here before open().
        return RuntimeEnvironment.getApplication().getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
    }

    /** Root, the Russian source picked (the fourth), HomeActivity as Root opens it. */
    private void open() {
        Root root = Robolectric.setupActivity(Root.class);
        // The click makes Root start the next activity, and that intent is captured and replayed
        // below.
        shadowOf((ListView) shadowOf(root).getContentView()).performItemClick(3);
        restart(shadowOf(root).getNextStartedActivity());
    }

    private void restart(Intent intent) {
        // setup() drives the activity through create, start and resume. A null intent relies on
        // the source saved by the earlier open().
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
    }

    private ItemViewHolder row(int position) {
        RecyclerView menu = home.findViewById(R.id.ru_menu);
        // Idling runs pending adapter and layout work. findViewHolderForAdapterPosition returns
        // null for a row that is not bound yet.
        shadowOf(Looper.getMainLooper()).idle();
        return (ItemViewHolder) menu.findViewHolderForAdapterPosition(position);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the dialog in front. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling after the click lets anything the button's listener posted take effect before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(int position) {
        row(position).itemView.performClick();
        return started();
    }

    /** The activity last started, the one offered when it was a chooser. */
    private Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The method returns the wrapped EXTRA_INTENT when a chooser was started. It returns null
        // when nothing was started, which the scrolling test relies on.
        return next != null && next.hasExtra(Intent.EXTRA_INTENT) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
    }

    /** Picks the spinner entry of a row as the user does. */
    private void pick(int position, int entry) {
        row(position).spinner.setSelection(entry);
        // idleFor advances the looper clock by 100 ms instead of only running due tasks, so work
        // posted with a delay up to that long also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void rowsShowWhatIsStoredAndLinksOpen() throws Exception {
        // One blocked genre makes row 12 read "1", and the APP-INFO weblink is what row 0 opens.
        prefs().edit().putString("BLOCK", "[\"Drama\"]")
                .putString("APP-INFO-com.mangaworld.appworld5", "{\"package\":\"p\",\"weblink\":\"https://manga.example/\"}").apply();
        open();
        // The rows are fixed by position. Row 9 counts downloads, 10 shows the source, 12 counts
        // blocked genres, and 13 to 20 open links, share and send mail.
        assertEquals("0 downloaded", row(9).subtitle.getText().toString());
        assertEquals("Russian", row(10).value.getText().toString());
        assertEquals("1", row(12).subtitle.getText().toString());

        assertEquals("https://manga.example/", tap(0).getDataString());
        // Without a recorded installer, row 13 opens the web store link.
        assertEquals("https://demo-store.en.aptoide.com/?store_name=demo-store", tap(13).getDataString());
        assertEquals(Intent.ACTION_SEND, tap(14).getAction());
        assertEquals("market://search?q=pub:Demo+Publisher", tap(15).getDataString());
        assertEquals(AppConfig.websiteUrl, tap(18).getDataString());
        assertEquals("[CalbeNo-Android][Russian] v2.6.5", tap(19).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://facebook.com/demo.page", tap(20).getDataString());

        // Once the installer is recorded as com.android.vending, the same row switches to a market
        // details link for the app's own package.
        home.getPackageManager().setInstallerPackageName(home.getPackageName(), "com.android.vending");
        assertEquals("market://details?id=" + home.getPackageName(), tap(13).getDataString());
    }

    @Test
    public void homeFeedbackDisclaimerAndChangeSource() {
        open();
        // Row 1 hides the menu, and the ru_settings view brings it back.
        tap(1);
        assertEquals(View.GONE, home.findViewById(R.id.ru_menu).getVisibility());
        home.findViewById(R.id.ru_settings).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ru_menu).getVisibility());

        // Row 16 asks for confirmation first; only the positive button leads to the feedback mail.
        tap(16);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[CalbeNo-Android] Feedback", started().getStringExtra(Intent.EXTRA_SUBJECT));
        tap(17);
        assertEquals("Disclaimer", shadowOf(dialog()).getTitle().toString());

        // Row 2 forgets the chosen source. On confirm, it removes ANIME-SOURCE from RootInfo,
        // starts Root and finishes.
        tap(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(home.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", null));
        assertEquals(Root.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        // With feedback disabled, the rebuilt row 16 must not take clicks at all.
        AppConfig.feedbackDisabled = true;
        restart(null);
        assertFalse(row(16).itemView.hasOnClickListeners());
    }

    @Test
    public void blockedGenresUnblockedStayUnblocked() {
        // Unchecking the first dialog item leaves ["Drama"], so that first item is Action. The
        // count drops from 2 to 1 and stays at 1 after a restart.
        prefs().edit().putString("BLOCK", "[\"Drama\",\"Action\"]").apply();
        open();
        tap(12);
        shadowOf(dialog().getListView()).performItemClick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Drama]", AppConfig.getInstance().getStorage(home).getList("BLOCK").toString());
        assertEquals("1", row(12).subtitle.getText().toString());
        restart(null);
        assertEquals("1", row(12).subtitle.getText().toString());
    }

    @Test
    public void cacheSubtitlesAndOrientationAreStored() {
        open();
        // The test sets entry 3 of the row 4 spinner, the row 6 toggle and landscape in row 7. It
        // then checks that a restart restores all three and applies the orientation again.
        pick(4, 3);
        tap(6);
        row(7).radioGroup.check(R.id.pref_screen_orientation_landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, home.getRequestedOrientation());
        restart(null);
        assertEquals(3, row(4).spinner.getSelectedItemPosition());
        assertTrue(row(6).toggle.isChecked());
        assertEquals(R.id.pref_screen_orientation_landscape, row(7).radioGroup.getCheckedRadioButtonId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, home.getRequestedOrientation());
    }

    @Test
    public void themeIsStoredAndTheActivityRecreatedOnce() {
        open();
        // Picking theme entry 2 recreates the activity, so controller.get() returns a new
        // instance.
        pick(5, 2);
        HomeActivity recreated = controller.get();
        assertTrue(recreated != home);
        assertEquals(2, prefs().getInt("THEME", 0));
        home = recreated;
        assertEquals(2, row(5).spinner.getSelectedItemPosition());
        // pendingMenuItem must be back at 0 after the recreate.
        assertEquals(0, AppConfig.pendingMenuItem);
        // The final check fails if binding row 5 in the new activity triggered a second recreate.
        assertTrue(controller.get() == recreated);
    }

    @Test
    public void dailyNotificationsUseTheSchedulerAboveNougatAndTheAlarmBelow() {
        open();
        JobScheduler jobs = home.getSystemService(JobScheduler.class);
        // On this SDK, the first tap of row 8 schedules job id 0 and the second tap cancels it.
        tap(8);
        assertEquals(0, jobs.getAllPendingJobs().get(0).getId());
        tap(8);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        // From N_MR1 downward the same toggle sets an alarm instead. After a restart the row shows
        // as checked, and the next tap clears the alarm and stores NOTIFICATIONS as false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        tap(8);
        AlarmManager alarms = home.getSystemService(AlarmManager.class);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        restart(null);
        assertTrue(row(8).toggle.isChecked());
        tap(8);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(prefs().getBoolean("NOTIFICATIONS", true));
    }

    @Test
    public void sourcePickRefusesADisabledSourceAndSavesANewOne() throws Exception {
        open();
        // The entry is built through its declared JSONObject constructor by reflection with
        // setAccessible. The new source is "locked".
        Constructor<SourceList.PackageEntry> entry = SourceList.PackageEntry.class.getDeclaredConstructor(JSONObject.class);
        entry.setAccessible(true);
        AppConfig.sources.add(entry.newInstance(new JSONObject("{\"name\":\"Korean\",\"code\":\"ko\",\"locked\":true}")));
        restart(null);
        // The list starts at index 0 with Arabic, so the appended Korean entry is index 5. Picking
        // it shows the lock warning and leaves the source as Russian.
        pick(10, 5);
        assertEquals(home.getString(R.string.warn_lock_source), shadowOf(dialog()).getMessage().toString());
        assertEquals("Russian", AppConfig.getSourceName(home, true));

        pick(10, 0);
        assertEquals("Arabic", row(10).value.getText().toString());
        restart(null);
        assertEquals("Arabic", row(10).value.getText().toString());
    }

    /** A download in the Russian source's folder, the folder of the source at index 4 (Turkish). */
    private static File[] folders() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File old = new File(storage, "Anime World/com.calbeno.ru/AnimeRussian_DL/ep1.mp4");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[100]);
        return new File[]{old, new File(storage, "Anime World/com.calbeno.tr/AnimeRussian_DL/ep1.mp4")};
    }

    @Test
    public void newSourceMovesTheDownloadsWhenThereIsRoom() throws Exception {
        File[] files = folders();
        // The stats register 100 total, free and available blocks for the storage root, so the
        // 100-byte download fits. Without this call the next test gets the not-enough-space
        // message.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        open();
        assertEquals("1 downloaded", row(9).subtitle.getText().toString());
        pick(10, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        // The move has not finished when press returns, so the test polls for up to 100 × 50 ms =
        // 5 s until the old file is gone.
        for (int i = 0; i < 100 && files[0].exists(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(files[1].exists());
        assertFalse(files[0].exists());
        restart(null);
        // The count of 1 survives because the file moved with the source.
        assertEquals("1 downloaded", row(9).subtitle.getText().toString());
        assertEquals("Turkish", row(10).value.getText().toString());
    }

    @Test
    public void downloadsStayWithoutRoomOrWhenDeclined() throws Exception {
        File[] files = folders();
        open();
        pick(10, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.not_enough_space), shadowOf(dialog()).getMessage().toString());
        assertTrue(files[0].exists());

        // The source is set back to list entry 3, Russian, so that picking entry 4 is a change
        // again and opens the move dialog.
        AppConfig.setSource(home, SourceList.load(home).get(3));
        restart(null);
        pick(10, 4);
        // Declining leaves the file where it was and creates nothing at the new path. The source
        // is still switched to Turkish.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(files[0].exists());
        assertFalse(files[1].exists());
        assertEquals("Turkish", AppConfig.getSourceName(home, true));
    }

    /** On a phone-size screen, rows scrolled off and back keep only their own taps and switches. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void scrollingTheMenuChangesNothing() {
        open();
        RecyclerView menu = home.findViewById(R.id.ru_menu);
        // The test scrolls 30 × 150 px down and then 30 × 150 px up, so rows are unbound and bound
        // again. Rebinding must not fire the notification or subtitle switches.
        for (int dy : new int[]{150, -150})
            for (int i = 0; i < 30; i++) {
                menu.scrollBy(0, dy);
                shadowOf(Looper.getMainLooper()).idle();
            }
        assertFalse(prefs().contains("NOTIFICATIONS") || prefs().contains("SUBTITLES"));
        assertTrue(home.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        menu.scrollToPosition(3); // the separator
        // Row 3 is not clickable: no activity starts and no dialog opens.
        assertNull(tap(3));
        assertNull(dialog());
    }

    @Test
    public void rowsShowTheFocusOnTv() {
        UiModeManager modes = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
        // In television mode, a focused row gets a light grey ColorDrawable background.
        shadowOf(modes).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        open();
        View row = row(1).itemView;
        row.requestFocus();
        assertEquals(Color.LTGRAY, ((ColorDrawable) row.getBackground()).getColor());
    }
}
