/*
 * Tests the list screens of the Turkish source's Main: the latest feed, a genre page, search, and
 * the follow and recent lists. Data comes from the local site stub. setUp points ScraperHelper at
 * one host and seeds one favourite and one blocked title. open() goes through Root and waits for
 * Main's config thread. await() polls the executor and the adapter until loading has settled, and
 * rows() reads the bound rows as "name|detail|mark" strings.
 */
package com.calbeno.tr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.Root;
import com.calbeno.stubs.SiteServer;
import com.calbeno.tr.common.ScraperHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.menu.AnimeAdapter2;
import app.menu.AnimeInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class MainTest {

    private Main main;

    @Before
    public void setUp() {
        SiteServer.start(new File("src/test/resources/sites"));
        // These static lists and flags would otherwise carry state from an earlier test.
        AppConfig.animeList.clear();
        AppConfig.loadingList = AppConfig.useListHost = false;
        // The scraper gets one host, one list link and template 0, matching the stub's pages.
        // lastListRefresh is zeroed.
        ScraperHelper.hosts = new String[]{"http://www.anizm.tv"};
        ScraperHelper.listLinks = new String[]{"http://www.anizm.tv/json/TumAnimeListe.asp"};
        ScraperHelper.templates = new int[]{0};
        ScraperHelper.lastListRefresh = 0;
        // One Piece is a favourite, shown with a "*" mark, and Bleach is blocked. commit() makes
        // both visible before Main reads them.
        prefs().edit().putString("FAVORITES", "[\"One Piece\"]").putString("BLOCK", "[\"Bleach\"]").commit();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
    }

    /** Root as a new user meets it: the Turkish source picked from its list, its config loaded. */
    private void open() throws InterruptedException {
        Root root = Robolectric.setupActivity(Root.class);
        shadowOf((ListView) shadowOf(root).getContentView()).performItemClick(4);
        main = Robolectric.buildActivity(Main.class, shadowOf(root).getNextStartedActivity()).setup().get();
        // configLoad is a thread; joining it makes the config ready before any screen is used.
        main.configLoad.join();
    }

    private RecyclerView list() {
        View list = main.findViewById(R.id.recyclerView);
        // Some screens use recyclerView and others search_result_list, so the other id is tried
        // when the first is absent.
        return (RecyclerView) (list != null ? list : main.findViewById(R.id.search_result_list));
    }

    /** Runs the main thread until the screens' loads are done and the list holds more than count rows or its load ended. */
    private void await(int count) throws InterruptedException {
        // The executor is cast so its active count and queue can be read.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AppConfig.executor;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView list = list();
            // The loop stops when no load is running or queued and the list either has no more
            // pages or holds more than count rows. At most 100 rounds of 100 ms sleeps is about 10
            // s of real time.
            if (loads.getActiveCount() == 0 && loads.getQueue().isEmpty() && list != null
                    && (!((AnimeAdapter2) list.getAdapter()).hasMore || list.getAdapter().getItemCount() > count)) break;
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The shown rows ("name|detail|mark") once the screen's load has ended. */
    private List<String> rows() throws InterruptedException {
        // No list can hold more than Integer.MAX_VALUE rows, so this waits until hasMore is false.
        await(Integer.MAX_VALUE);
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without a row_title view are skipped, so only title rows are read.
            if (row.findViewById(R.id.row_title) == null) continue;
            rows.add(text(row, R.id.row_title) + "|" + text(row, R.id.row_detail) + "|" + text(row, R.id.row_mark));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The options menu as Main makes it for the screen shown. */
    private MenuItem item(int id) {
        // A new RoboMenu is built on each call, so visibility reflects the screen shown at that
        // moment.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void click(int id) {
        // FEATURE_OPTIONS_PANEL routes the item the way a real options-menu tap does.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(View view, int fromY, int toY) {
        long now = SystemClock.uptimeMillis();
        // A down, move and up sequence at x = 100, 100 ms long. Going from 1000 to 600 moves the
        // finger up, which scrolls the list toward its end.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void latestShowsTheFeedAndTheNextPageAtTheEnd() throws Exception {
        open();
        // await(12) waits for more than 12 rows, so the first page is expected to give 13.
        await(12);
        // "One Pie..." is the catalogue's One Piece, a favourite; Naruto is inside "Naruto
        // Shippuden" and Bleach is hidden.
        assertEquals(13, list().getAdapter().getItemCount());
        assertTrue(item(R.id.tr_follow).isVisible() && !item(R.id.action_toggle).isVisible());

        // Scrolled to the end: the entries after Seri J's GlobalSira, without Seri J again.
        drag(list(), 1000, 600);
        List<String> rows = rows();
        assertEquals(13, rows.size());
        // One Piece gets "*" because setUp stored it in FAVORITES.
        assertEquals("One Piece|1000. Bölüm|*", rows.get(0));
        assertEquals("Naruto Shippuden|2. Bölüm|", rows.get(1));
        assertEquals("Seri A|1 gün önce|", rows.get(2));
        assertEquals("Monster|9. Bölüm|", rows.get(12));
    }

    @Test
    public void aGenreShowsItsPageWithoutRepeats() throws Exception {
        open();
        await(12);
        click(R.id.tr_genres);
        // The first genre in the dialog sets genreFilter to "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("2", AppConfig.genreFilter);
        assertEquals(Arrays.asList("Naruto||", "Bleach||"), rows());
    }

    @Test
    public void searchFiltersTheCatalogue() throws Exception {
        open();
        EditText box = main.findViewById(R.id.tr_search);
        // "NAR" finds Naruto, so matching ignores case.
        box.setText("NAR");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Naruto||"), rows());

        // An empty search lists the catalogue again, with the favourite mark.
        box.setText("");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Naruto||", "One Piece||*"), rows());

        box.setText("zzz");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(rows().isEmpty());
        // A search with no hits leaves the list empty and shows a toast.
        assertEquals("No anime found!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Saves a record that holds only the name, so that title has a stored copy.
     */
    private static void storeCopy(String name) {
        AnimeInfo info = new AnimeInfo();
        info.name = name;
        AnimeStorage.save(info);
    }

    @Test
    public void followListsSortsTogglesAndUnfollows() throws Exception {
        // OTHER_SORT 1 gives name order: Bleach, Naruto, One Piece.
        prefs().edit().putString("FOLLOW", "[\"Naruto\",\"Bleach\",\"One Piece\"]").putInt("OTHER_SORT", 1).commit();
        open();
        storeCopy("Naruto");
        click(R.id.tr_follow);
        assertEquals(Arrays.asList("Bleach||[ ]", "Naruto||[ ]", "One Piece||[ ]"), rows());
        assertTrue(item(R.id.action_unfollow).isVisible() && !item(R.id.action_clear).isVisible());

        // The toggle narrows the list to titles with a stored copy, here only Naruto, and a second
        // press restores all three.
        click(R.id.action_toggle);
        assertEquals(Arrays.asList("Naruto||[ ]"), rows());
        click(R.id.action_toggle);
        assertEquals(3, rows().size());

        // In downloading mode a row tap checks that row ([x]). Unfollow then drops the checked
        // Bleach from both the list and the stored FOLLOW list.
        click(R.id.action_downloading);
        list().getChildAt(0).performClick();
        assertEquals("Bleach||[x]", rows().get(0));
        click(R.id.action_unfollow);
        assertEquals(Arrays.asList("Naruto||[ ]", "One Piece||[ ]"), rows());
        assertEquals(Arrays.asList("Naruto", "One Piece"), AppConfig.getInstance().getStore().getList("FOLLOW"));
    }

    @Test
    public void followSortsByTheStoredDateNewestFirst() throws Exception {
        // OTHER_SORT 2 sorts by the date stored under each title's name; Bleach's date is later
        // than Naruto's.
        prefs().edit().putString("FOLLOW", "[\"Naruto\",\"Bleach\",\"One Piece\"]").putInt("OTHER_SORT", 2)
                .putString("Naruto", "01/01/2024 10:00").putString("Bleach", "05/01/2024 10:00").commit();
        open();
        click(R.id.tr_follow);
        // One Piece has no date: it counts as now.
        assertEquals(Arrays.asList("One Piece||[ ]", "Bleach||[ ]", "Naruto||[ ]"), rows());
    }

    @Test
    public void recentListsTogglesAndClears() throws Exception {
        // Recent titles keep their stored order.
        prefs().edit().putString("RECENT", "[\"Monster\",\"Naruto\"]").commit();
        open();
        storeCopy("Naruto");
        click(R.id.tr_recent);
        assertEquals(Arrays.asList("Monster||", "Naruto||"), rows());
        assertTrue(item(R.id.action_clear).isVisible() && !item(R.id.action_unfollow).isVisible());

        // As on the follow screen, the toggle keeps only Naruto, the title with a stored copy.
        click(R.id.action_toggle);
        assertEquals(Arrays.asList("Naruto||"), rows());

        click(R.id.action_clear);
        assertTrue(rows().isEmpty());
        // Clearing stores an empty JSON array rather than removing the key.
        assertEquals("[]", prefs().getString("RECENT", null));
    }
}
