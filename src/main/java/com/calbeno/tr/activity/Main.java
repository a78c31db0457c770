package com.calbeno.tr.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.SourceList;
import com.calbeno.tr.common.ScraperHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.menu.MenuAdapter3;
import app.menu.MenuItem2;

/**
 * The Turkish source's main activity: hosts its screens (Latest, Search, Follow, Recent), the
 * search box, the genre choice, the options menu and the settings menu (MenuAdapter3), and
 * shows a backup restore's progress.
 */
public class Main extends FragmentActivity {

    private ProgressBar progress;
    /** The section the shown screen reported: 1 Latest, 3 Follow, 5 Recent, 0 none. */
    private int section;
    /** Loads the Turkish config (the Website row opens its LINK) off the main thread. */
    Thread configLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().loadPreferences(this, "AnimeTurkishInfo");
        AppConfig.applyTheme(this, AppConfig.getInstance().getTheme(this));
        setContentView(R.layout.tr_main);
        configLoad = AppConfig.loadConfigInBackground(ScraperHelper.getInstance()::loadConfig);
        progress = findViewById(R.id.tr_progress);
        setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        AppConfig.applyLayout(this, AppConfig.getInstance().getLayoutIndex(this));
        buildMenu();
        EditText search = findViewById(R.id.tr_search);
        search.setOnEditorActionListener((view, action, event) -> {
            search(view.getText().toString().trim());
            return true;
        });
        if (savedInstanceState == null)
            showLatest();
    }

    public void setCurrentSection(int section) {
        this.section = section;
        invalidateOptionsMenu();
    }

    private void show(Fragment screen) {
        section = 0;
        getSupportFragmentManager().beginTransaction().replace(R.id.tr_container, screen).commit();
        invalidateOptionsMenu();
    }

    /** The latest episodes, with no search and no genre. */
    public void showLatest() {
        AppConfig.searchQuery = "";
        AppConfig.genreFilter = "";
        show(LatestAnimeFragment.newInstance());
    }

    /** The catalogue entries matching query. */
    public void search(String query) {
        AppConfig.genreFilter = "";
        AppConfig.searchQuery = query;
        show(SearchResultFragment.newInstance());
    }

    /** The latest entries of the genre at index of ScraperHelper.genreNames. */
    public void chooseGenre(int index) {
        AppConfig.searchQuery = "";
        AppConfig.genreFilter = ScraperHelper.genreIds[index];
        show(LatestAnimeFragment.newInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tr_main, menu);
        return true;
    }

    /** The screens' own items show only on the screen that handles them. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_toggle).setVisible(section == 3 || section == 5);
        menu.findItem(R.id.action_downloading).setVisible(section == 3);
        menu.findItem(R.id.action_following).setVisible(section == 3);
        menu.findItem(R.id.action_unfollow).setVisible(section == 3);
        menu.findItem(R.id.action_clear).setVisible(section == 5);
        return super.onPrepareOptionsMenu(menu);
    }

    /** The screens' own items are left to the screen shown (FragmentActivity passes them on). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.tr_latest)
            showLatest();
        else if (id == R.id.tr_follow)
            show(FollowListFragment.newInstance());
        else if (id == R.id.tr_recent)
            show(RecentListFragment.newInstance());
        else if (id == R.id.tr_genres)
            new AlertDialog.Builder(this).setTitle("Genres")
                    .setItems(ScraperHelper.genreNames, (dialog, which) -> chooseGenre(which)).show();
        else if (id == R.id.tr_settings)
            setMenuVisible(menuList.getVisibility() != View.VISIBLE);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    // ---- the settings menu (MenuAdapter3) ----

    /** The settings menu's rows; MenuAdapter3 reads rows 9 (downloads), 10 (source), 12 (hidden genres). */
    final List<MenuItem2> menuItems = new ArrayList<>();
    /** The settings menu: a panel over the screens, shown from the options menu. */
    RecyclerView menuList;

    /** Sets the saved source's folders and builds the settings menu, open after the layout row recreated Main. */
    private void buildMenu() {
        String dir = SourceList.savedDir(this, getPackageName() + ".tr");
        AppConfig.downloadDir = AppConfig.getInstance().buildPath(dir, getString(R.string.app_name), "AnimeTurkish_DL");
        AppConfig.coverDir = AppConfig.getInstance().buildPath(dir, getString(R.string.app_name), "AnimeTurkish_CV");

        int hidden = AppConfig.getInstance().getStore(this).getList("BLOCK").size();
        menuItems.add(new MenuItem2(R.drawable.im_workers, "Manga World", ""));
        menuItems.get(0).value = "Our manga app";
        menuItems.add(new MenuItem2(R.drawable.menu_home, "Home", ""));
        menuItems.add(new MenuItem2(R.drawable.ic_launcher, "Change source", ""));
        menuItems.add(new MenuItem2(0, "", ""));
        menuItems.add(new MenuItem2(R.drawable.im_theme, "Theme", ""));
        menuItems.add(new MenuItem2(R.drawable.im_layout, "Layout", ""));
        menuItems.add(new MenuItem2(R.drawable.ic_subtitles, "Subtitles", ""));
        menuItems.add(new MenuItem2(R.drawable.menu_ic_screen_rotation, "Screen orientation", ""));
        menuItems.add(new MenuItem2(R.drawable.ic_launcher_round, "Daily notifications", ""));
        menuItems.add(new MenuItem2(R.drawable.ic_folder, "Downloads", ""));
        menuItems.add(new MenuItem2(R.drawable.menu_source, "Source", ""));
        menuItems.add(new MenuItem2(0, "", ""));
        menuItems.add(new MenuItem2(R.drawable.im_hidden, getString(R.string.perf_hideitemsmenu), ""));
        menuItems.add(new MenuItem2(R.drawable.im_upload, "Store page", ""));
        menuItems.add(new MenuItem2(R.drawable.menu_share, "Share the app", ""));
        menuItems.add(new MenuItem2(R.drawable.ic_menu_about, "More apps", ""));
        menuItems.add(new MenuItem2(R.drawable.ic_action_remote_shortcut_2, "Add a shortcut", ""));
        menuItems.add(new MenuItem2(0, "", ""));
        menuItems.add(new MenuItem2(R.drawable.pusicon, "Website", ""));
        menuItems.add(new MenuItem2(R.drawable.im_mail, "Contact us", ""));
        menuItems.add(new MenuItem2(R.drawable.im_facebook, "Facebook", ""));
        menuItems.add(new MenuItem2(R.drawable.menu_exit, "Exit", ""));
        menuItems.get(9).value = downloadCount();
        menuItems.get(12).value = "" + hidden;

        menuList = new RecyclerView(this);
        menuList.setBackgroundColor(Color.WHITE);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        menuList.getRecycledViewPool().setMaxRecycledViews(0, 0); // a row's view is bound for that row only
        menuList.setAdapter(new MenuAdapter3(this, this, R.layout.menu_row3, menuItems));
        addContentView(menuList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setMenuVisible(AppConfig.startScreen == 5);
        AppConfig.startScreen = 0;
    }

    /** Row 9's text: the number of files in the download folder. */
    private String downloadCount() {
        File[] files = new File(AppConfig.downloadDir).listFiles();
        return (files == null ? 0 : files.length) + " downloaded";
    }

    public void setMenuVisible(boolean visible) {
        menuList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows the latest episodes, with the settings menu closed unless keepMenu. */
    public void goHome(boolean keepMenu) {
        showLatest();
        setMenuVisible(keepMenu);
    }

    /** Reloads the downloads row from the folder the source uses now, and the source row (after a change of source). */
    public void reload() {
        menuItems.get(9).value = downloadCount();
        menuList.getAdapter().notifyItemChanged(9);
        menuList.getAdapter().notifyItemChanged(10);
    }

    /** Asks the launcher to pin a shortcut that opens this screen. */
    public void createShortcut() {
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, "tr-main")
                .setShortLabel(getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(this, R.drawable.ic_launcher))
                .setIntent(new Intent(this, Main.class).setAction(Intent.ACTION_MAIN)).build();
        ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
    }

    /**
     * Restores a backup (ScraperHelper.restoreSettings) off the main thread; the progress it
     * reports shows in the host's bar until the restore ends.
     */
    public static class ProgressCallback extends AsyncTask<HashMap<String, ?>, Integer, Void> {

        private final Main host;

        public ProgressCallback(Main host) {
            this.host = host;
        }

        @Override
        protected void onPreExecute() {
            host.progress.setProgress(0);
            host.progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(HashMap<String, ?>... backups) {
            ScraperHelper.getInstance().restoreSettings(backups[0], this);
            return null;
        }

        public void updateProgress(int value) {
            publishProgress(value);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            host.progress.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            host.progress.setVisibility(View.GONE);
        }
    }
}
