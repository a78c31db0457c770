/*
 * Robolectric tests of the Arabic Main activity, with SiteServer started on the
 * src/test/resources/sites folder. open() goes through Root as a user would, then joins Main's
 * config load so AppConfig's settings are in place before any assert. Helpers search, switch
 * sections, fire menu items and read rows by binding each card through the adapter. AppConfig's
 * settings are static fields shared by every test in the JVM, so setUp snapshots each non-final
 * public one and tearDown writes it back. Lists fill in asynchronously, so checks poll through
 * waitFor.
 */
package com.calbeno.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.ar.R;
import com.calbeno.ar.common.AnimeScraper;
import com.calbeno.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.menu.AnimeAdapter;
import app.menu.AnimeInfo;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * A 101-character title; the follow and recent tests use it to check which long entries a list
     * shows.
     */
    private static final String LONG = new String(new char[101]).replace('\0', 'x');
    /**
     * Snapshot of AppConfig's non-final public fields, taken in setUp and written back in
     * tearDown.
     */
    private final HashMap<Field, Object> saved = new HashMap<>();
    private Main main;

    /** The settings Main's config load sets are static: each test gives them back as they were. */
    @Before
    public void setUp() throws Exception {
        SiteServer.start(new File("src/test/resources/sites"));
        // getFields returns public fields only; final ones are skipped because they could not be
        // set back.
        for (Field field : AppConfig.class.getFields())
            if (!Modifier.isFinal(field.getModifiers())) saved.put(field, field.get(null));
        // Each test starts with the list host off, no load marked as running and an empty
        // catalogue, so config and catalogue come only from the test's own steps.
        AppConfig.useListHost = AppConfig.loadingList = false;
        AppConfig.animeList.clear();
    }

    @After
    public void tearDown() throws Exception {
        for (Field field : saved.keySet()) field.set(null, saved.get(field));
        // The catalogue is emptied explicitly: restoring a field puts back a reference, not the
        // contents a test added to the same list.
        AppConfig.animeList.clear();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
    }

    /** Root, the Arabic source picked (or saved), its main activity as Root opens it, its config loaded. */
    private void open() throws InterruptedException {
        Root root = Robolectric.setupActivity(Root.class);
        // When getSourceName gives null, Root is showing its list and position 0 picks Arabic;
        // otherwise Root has already started the saved source.
        if (AppConfig.getSourceName(root, false) == null)
            shadowOf((ListView) shadowOf(root).getContentView()).performItemClick(0);
        // Main is built from the intent Root actually started, so it gets the same component and
        // extras as in the app.
        main = Robolectric.buildActivity(Main.class, shadowOf(root).getNextStartedActivity()).setup().get();
        // Blocks until Main's config thread ends, so AppConfig's settings are set before the test
        // goes on.
        main.configLoad.join();
    }

    private void search(String query) {
        EditText search = main.findViewById(R.id.ar_search);
        search.setText(query);
        // Fires the search as the keyboard action would; idling the main looper then runs whatever
        // Main posts in response.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        // Looks up the list inside whichever fragment is in the container now, so it follows
        // section switches.
        return main.getSupportFragmentManager().findFragmentById(R.id.ar_container).getView().findViewById(R.id.list);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 50 ms each (about 10 s), advancing the main looper's clock and
        // sleeping so other threads can finish. On timeout it returns quietly and leaves the
        // failure to the assert that follows.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Each row's texts: title, episode text and mark. */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only view type 0 is a title card; every other view type is skipped.
            if (list.getAdapter().getItemViewType(i) != 0) continue;
            // A fresh holder is bound for each position rather than reading laid-out children, so
            // rows that are off screen are read too.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            // Each row reads as title|episode|mark; for example, Naruto||[x] is a row with no
            // episode text and a selection mark.
            rows.add(text(holder.itemView, R.id.row_title) + "|" + text(holder.itemView, R.id.row_detail)
                    + "|" + text(holder.itemView, R.id.row_mark));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The title is the text before the first '|'.
        for (String row : rows()) titles.add(row.split("\\|")[0]);
        return titles;
    }

    private void showsTitles(String... titles) throws InterruptedException {
        // Waits for the exact list, then asserts it, so a timeout fails with both lists shown.
        waitFor(() -> titles().equals(Arrays.asList(titles)));
        assertEquals(Arrays.asList(titles), titles());
    }

    private void section(int button, String... titles) throws InterruptedException {
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        showsTitles(titles);
        // The section's button stays selected while its section is showing.
        assertTrue(main.findViewById(button).isSelected());
    }

    private void menu(int id) {
        // The PopupMenu only supplies an empty Menu for Main to inflate its options into; the item
        // is then fired as if picked from the options panel.
        Menu menu = new PopupMenu(main, list()).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    /** Whether the options menu shows the item for the screen in front. */
    private boolean shows(int id) {
        Menu menu = new PopupMenu(main, list()).getMenu();
        main.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu is where items are shown or hidden for the current screen, so
        // visibility is read after it runs.
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void theConfigLoadedAtStartServesTheCatalogueFromTheListHost() throws InterruptedException {
        open();
        // setUp turned useListHost off, so true here can only come from the loaded config.
        assertTrue(AppConfig.useListHost);
        assertEquals("https://api.calbeno.example/apps/arabic", AppConfig.appLink);
        assertFalse(AnimeScraper.getInstance().getAnimeList().isEmpty());
    }

    @Test
    public void aFreshStartShowsTheWholeListAfterASearch() throws InterruptedException {
        open();
        search("naruto");
        showsTitles("Naruto");
        // Opening again, with the source now saved, replaces main; the new list is the whole
        // catalogue, not the last search result.
        open();
        waitFor(() -> titles().size() > 1);
        assertTrue(titles().contains("Bleach"));
    }

    @Test
    public void aSearchFromFollowHidesFollowsMenu() throws InterruptedException {
        open();
        // Nothing is followed, so the follow list must come up empty.
        section(R.id.ar_section_follow);
        assertTrue(shows(R.id.action_sort_a_z));
        search("naruto");
        showsTitles("Naruto");
        // After a search, neither the sort item nor the menu item shows.
        assertFalse(shows(R.id.action_sort_a_z) || shows(R.id.action_menu));
    }

    @Test
    public void episodeListPagesBlocksMarksAndFilters() throws InterruptedException {
        // BLOCK and FAVORITES are stored as JSON arrays; commit writes them at once, so Main's
        // load sees them and Naruto's row carries the '*' mark.
        prefs().edit().putString("BLOCK", "[\"Boruto\"]").putString("FAVORITES", "[\"Naruto\"]").commit();
        open();
        waitFor(() -> list().getAdapter().getItemCount() > 1);
        assertTrue(main.findViewById(R.id.ar_section_list).isSelected());
        List<String> rows = rows();
        // The first page has 11 title cards, and loadingMore true means another page can still be
        // fetched.
        assertEquals(11, rows.size());
        assertEquals("Naruto|الحلقة 5|*", rows.get(0));
        assertEquals("Bleach|الحلقة 366|", rows.get(1));
        assertTrue(((AnimeAdapter) list().getAdapter()).loadingMore);

        // At the end of the list the next page comes in: two new cards, so paging ends.
        list().scrollToPosition(11);
        // A scroll event after the jump is what requests the next page; the wait is for 13 rows.
        list().smoothScrollBy(0, 10);
        waitFor(() -> titles().size() == 13);
        assertEquals(Arrays.asList("Frieren", "Dororo"), titles().subList(11, 13));
        assertFalse(((AnimeAdapter) list().getAdapter()).loadingMore);

        main.findViewById(R.id.ar_genre).performClick();
        // Item 2 of the genre dialog sets AppConfig.genre to action, and the filtered list keeps
        // only Bleach and Dororo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("action", AppConfig.genre);
        shadowOf(Looper.getMainLooper()).idle();
        showsTitles("Bleach", "Dororo");

        search("naruto");
        showsTitles("Naruto");
        // The query is kept in AppConfig as well as shown.
        assertEquals("naruto", AppConfig.searchQuery);
    }

    @Test
    public void followSortsTogglesSelectsAndDeletes() throws InterruptedException {
        // OTHER_SORT 2 orders follows by the date stored under each title's own key; LONG has no
        // date and does not show in the section.
        prefs().edit().putString("FOLLOW", "[\"Naruto\",\"" + LONG + "\",\"Bleach\",\"One Piece\"]").putInt("OTHER_SORT", 2)
                .putString("Naruto", "01/01/2020 10:00").putString("Bleach", "05/03/2021 08:00")
                .putString("One Piece", "unknown").commit();
        open();
        // An unreadable date counts as now: newest first.
        section(R.id.ar_section_follow, "One Piece", "Bleach", "Naruto");

        // With only Bleach's details stored, the first action_menu press narrows the list to
        // Bleach, and the second brings back all three titles.
        AnimeInfo stored = new AnimeInfo();
        stored.id = "Bleach";
        AnimeStorage.save(stored);
        menu(R.id.action_menu);
        showsTitles("Bleach");
        menu(R.id.action_menu);
        showsTitles("One Piece", "Bleach", "Naruto");

        menu(R.id.action_sort_a_z);
        RecyclerView list = list();
        // The list is measured and laid out by hand so that its children exist and can be clicked.
        int exactly = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(exactly, exactly);
        list.layout(0, 0, 2000, 2000);
        // Clicking child 2 marks Naruto's row with [x].
        list.getChildAt(2).performClick();
        assertEquals("Naruto||[x]", rows().get(2));
        // Delete all removes the marked Naruto from both the list and FOLLOW; the other entries,
        // LONG included, stay in stored order.
        menu(R.id.action_delete_all);
        showsTitles("One Piece", "Bleach");
        assertEquals(Arrays.asList(LONG, "Bleach", "One Piece"), AppConfig.getInstance().getStorage().getList("FOLLOW"));

        // With OTHER_SORT 1, reopening the section gives a different order: Bleach before One
        // Piece.
        prefs().edit().putInt("OTHER_SORT", 1).commit();
        section(R.id.ar_section_follow, "Bleach", "One Piece");
    }

    @Test
    public void recentTogglesAndClearsAll() throws InterruptedException {
        // A 151-character title; unlike LONG, it does not show in the recent list.
        String longer = LONG + new String(new char[50]).replace('\0', 'y');
        prefs().edit().putString("RECENT", "[\"Naruto\",\"" + LONG + "\",\"" + longer + "\",\"Bleach\"]").commit();
        open();
        section(R.id.ar_section_recent, "Naruto", LONG, "Bleach");

        AnimeInfo stored = new AnimeInfo();
        stored.id = "Naruto";
        AnimeStorage.save(stored);
        // Only Naruto is stored, so the menu item narrows the recents to Naruto.
        menu(R.id.action_menu);
        showsTitles("Naruto");

        menu(R.id.action_clear_all);
        // Clearing empties both the list and the stored RECENT list.
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(0, AppConfig.getInstance().getStorage().getList("RECENT").size());
    }
}
