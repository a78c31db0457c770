/*
 * Tests the settings menu that the Turkish source's Main opens from its options menu. setUp saves
 * the source in RootInfo, which is what lets Root start Main. open() shows the menu and stretches
 * menuList so every row is bound. row() idles the looper before each lookup so listener work has
 * run. The tests cover row taps, source changes that move or keep downloads, settings that survive
 * a restart, and the focus colour on TV.
 */
package com.calbeno.tr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.Root;
import com.calbeno.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Downloads live under "Anime World/<package>/AnimeTurkish_DL". Changing source changes only
     * the package folder.
     */
    private final File trDownloads = new File(storage, "Anime World/com.calbeno.tr/AnimeTurkish_DL");
    private final File enDownloads = new File(storage, "Anime World/com.calbeno.en/AnimeTurkish_DL");
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        saveSource("Turkish");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        // startScreen is a static field, so it is reset to 0 before every test.
        AppConfig.startScreen = 0;
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // picks fire after layout, as on a device
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void saveSource(String name) {
        // RootInfo holds the activity class and display name of the chosen source.
        RuntimeEnvironment.getApplication().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit()
                .putString("ANIME-SOURCE", "com.calbeno.tr.activity.Main").putString("ANIME-SOURCE-NAME", name).commit();
    }

    /** Main with its settings menu opened from the options menu. */
    private Main open(ActivityController<Main> controller) {
        Main main = controller.setup().get();
        // Main is shown first; the menu appears only after tr_settings is clicked.
        shadowOf(main).clickMenuItem(R.id.tr_settings);
        return tall(main);
    }

    /** Main as Root opens it for the saved source. */
    private static ActivityController<Main> fromRoot() {
        return Robolectric.buildActivity(Main.class, shadowOf(Robolectric.setupActivity(Root.class)).getNextStartedActivity());
    }

    /** Every row laid out at once, once Main's config load has ended. */
    private static Main tall(Main main) {
        try {
            // Main's config thread must finish before rows are read. The interrupt becomes an
            // AssertionError because the helper declares no checked exceptions.
            main.configLoad.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A 40000 px height lets every row lay out without scrolling, so
        // findViewHolderForAdapterPosition finds each one.
        main.menuList.getLayoutParams().height = 40000;
        main.menuList.requestLayout();
        return main;
    }

    private View row(Main main, int i) {
        idle();
        return main.menuList.findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(Main main, int i, int id) {
        return ((TextView) row(main, i).findViewById(id)).getText().toString();
    }

    private void pick(Main main, int i, int position) {
        ((Spinner) row(main, i).findViewById(R.id.spinner)).setSelection(position);
        // Calling row() again idles the looper, so the spinner's selection listener has run before
        // the caller checks anything.
        row(main, i);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String started(Main main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A chooser is unwrapped to the intent it offers, so contains() sees the real action, data
        // and extras.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + " " + intent.getData() + " " + intent.getExtras();
    }

    @Test
    public void rowTapsDoWhatTheySay() {
        // Two blocked genres make row 12 read "2".
        prefs.edit().putString("BLOCK", "[\"Drama\",\"Action\"]").putString("APP-INFO-com.mangaworld.appworld5",
                "{\"package\":\"com.mangaworld.appworld5\",\"weblink\":\"https://manga.example/\"}").commit();
        Main main = open(Robolectric.buildActivity(Main.class));
        assertEquals(View.VISIBLE, main.menuList.getVisibility());
        assertEquals("2", text(main, 12, R.id.value));

        row(main, 0).performClick();
        assertTrue(started(main).contains("https://manga.example/"));
        row(main, 13).performClick();
        assertTrue(started(main).contains("https://apps.example/?store_name=demo-shop"));
        row(main, 14).performClick();
        assertTrue(started(main).contains("content://com.calbeno.appworld4.provider/"));
        row(main, 15).performClick();
        assertTrue(started(main).contains("market://search?q=pub:Sample+Publisher"));
        row(main, 16).performClick();
        // Row 16 pins one shortcut instead of starting an activity.
        assertEquals(1, main.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());

        row(main, 12).performClick();
        idle();
        dialog().getListView().performItemClick(null, 0, 0); // "Action" unchecked: no longer hidden
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[\"Drama\"]", prefs.getString("BLOCK", ""));
        assertEquals("1", text(main, 12, R.id.value));

        row(main, 1).performClick();
        assertEquals(View.GONE, main.menuList.getVisibility());
        row(main, 2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming row 2 removes ANIME-SOURCE and starts Root.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        assertEquals(Root.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Row 21 finishes Main.
        row(main, 21).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewSourceMovesTheDownloadsWhenThereIsSpace() throws Exception {
        // 1000 total, free and available blocks give the move room.
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        assertTrue(new File(trDownloads, "Naruto").mkdirs());
        assertTrue(new File(trDownloads, "Naruto/1.mp4").createNewFile());
        Main main = open(Robolectric.buildActivity(Main.class));
        assertEquals("1 downloaded", text(main, 9, R.id.value));

        // The source name and downloadDir switch as soon as the spinner is picked, before the move
        // dialog is answered.
        pick(main, 10, 1); // English
        assertEquals("English", AppConfig.getSourceName(main, true));
        assertEquals(enDownloads.getPath(), AppConfig.downloadDir);
        press(AlertDialog.BUTTON_POSITIVE);
        // The move has not finished when press returns, so the test waits up to 500 × 10 ms = 5 s
        // for the old folder to disappear.
        for (int i = 0; i < 500 && trDownloads.exists(); i++) Thread.sleep(10);
        idle();
        assertFalse(trDownloads.exists());
        assertTrue(new File(enDownloads, "Naruto/1.mp4").exists());
        assertEquals("1 downloaded", text(main, 9, R.id.value));
    }

    @Test
    public void withoutSpaceTheDownloadsStay() throws Exception {
        // 1000 blocks with none free or available trigger the no-space alert. The file stays in
        // the Turkish folder while the row counts 0.
        ShadowStatFs.registerStats(storage, 1000, 0, 0);
        assertTrue(trDownloads.mkdirs());
        Files.write(new File(trDownloads, "1.mp4").toPath(), new byte[1]);
        Main main = open(Robolectric.buildActivity(Main.class));

        pick(main, 10, 0); // Arabic
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.alert_nospace), shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(trDownloads, "1.mp4").exists());
        assertEquals("0 downloaded", text(main, 9, R.id.value));
    }

    @Test
    public void declinedMoveKeepsTheFilesAndTheUnlistedSourceIsShown() throws Exception {
        // The list has five sources, so the appended saved name makes a sixth entry and is the one
        // selected.
        saveSource("Indonesian"); // not in the source list: the spinner appends it
        assertTrue(trDownloads.mkdirs());
        assertTrue(new File(trDownloads, "1.mp4").createNewFile());
        Main main = open(Robolectric.buildActivity(Main.class));
        Spinner sources = row(main, 10).findViewById(R.id.spinner);
        assertEquals(6, sources.getCount());
        assertEquals("Indonesian", sources.getSelectedItem());

        pick(main, 10, 1);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(trDownloads, "1.mp4").exists());
        assertEquals("English", AppConfig.getSourceName(main, true));
    }

    @Test
    public void twoPicksInARowWithoutDownloadsEachSaveTheirSource() {
        // Entry 0 is Arabic and entry 4 is Turkish. The second pick returns to the value the row
        // was bound with and must still be saved, along with downloadDir.
        Main main = open(fromRoot());
        pick(main, 10, 0);
        assertEquals("Arabic", AppConfig.getSourceName(main, true));
        pick(main, 10, 4); // back to Turkish, the source the row was bound with
        assertEquals("Turkish", AppConfig.getSourceName(main, true));
        assertEquals(trDownloads.getPath(), AppConfig.downloadDir);
    }

    @Test
    public void settingsAreStoredAndKeptOverARestart() {
        SiteServer.start(new File("src/test/resources/sites")); // the config's LINK is the Website row's
        ActivityController<Main> controller = fromRoot();
        Main first = open(controller);
        // Row 4 is the theme, and row 5 the layout. The layout pick replaces Main, so the new
        // instance is stretched again before its rows are read.
        pick(first, 4, 2); // theme
        pick(first, 5, 2); // layout: Main is made again once, with the menu open
        Main main = tall(controller.get());
        assertNotSame(first, main);
        idle();
        // After idling, controller.get() is still the same instance, so Main was recreated only
        // once.
        assertSame(main, controller.get());
        assertEquals(View.VISIBLE, main.menuList.getVisibility());
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());

        row(main, 6).performClick();
        ((RadioGroup) row(main, 7).findViewById(R.id.orientation)).check(R.id.landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        row(main, 8).performClick();
        // On this SDK row 8 toggles a single scheduler job on and off.
        assertEquals(1, jobs.getAllPendingJobs().size());
        row(main, 8).performClick();
        assertEquals(0, jobs.getAllPendingJobs().size());
        // SDK_INT is restored in finally, so later tests keep 35 even if the click throws. At
        // N_MR1 the toggle sets an alarm instead of a job.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            row(main, 8).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null);

        row(main, 18).performClick();
        assertTrue(started(main).contains("http://www.anizm.tv"));
        // Both the row and its link view open the configured host.
        row(main, 18).findViewById(R.id.link).performClick();
        assertTrue(started(main).contains("http://www.anizm.tv"));
        row(main, 19).performClick();
        // The mail address appears form-encoded in the mailto data.
        assertTrue(started(main).contains("mailto:support%40mail.example"));
        row(main, 20).performClick();
        assertTrue(started(main).contains("https://social.example/fanpage"));

        // A fresh Main from Root must show every stored setting again. isLightTheme resolving to 0
        // means the theme picked at index 2 is dark.
        Main again = open(fromRoot());
        TypedValue light = new TypedValue();
        again.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data); // the dark theme
        assertEquals(2, ((Spinner) row(again, 4).findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) row(again, 5).findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) row(again, 6).findViewById(R.id.cb_menu)).isChecked());
        assertEquals(R.id.landscape, ((RadioGroup) row(again, 7).findViewById(R.id.orientation)).getCheckedRadioButtonId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, again.getRequestedOrientation());
        assertTrue(((CheckBox) row(again, 8).findViewById(R.id.cb_menu)).isChecked());
    }

    @Test
    public void onTvTheFocusedRowIsHighlighted() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Main main = open(Robolectric.buildActivity(Main.class));
        View home = row(main, 1);
        // The focus listener is called directly, and the row's background must become light grey.
        home.getOnFocusChangeListener().onFocusChange(home, true);
        assertEquals(Color.LTGRAY, ((ColorDrawable) home.getBackground()).getColor());
    }
}
