package com.calbeno.en.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.SourceList;
import com.calbeno.en.common.AnimeRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.menu.AnimeInfo;
import app.menu.MenuAdapter;
import app.menu.MenuItem2;

/**
 * The English main screen: the settings menu (MenuAdapter), the search field its Search row opens,
 * and the progress bar of a backup restore (RestoreTask).
 */
public class MainActivity extends Activity {

    /** The source-list row, shown again after that row recreated the activity. */
    private static final int SOURCE_LIST_ROW = 5;

    ProgressBar progressBar;
    EditText searchBox;
    /** The titles the search field found. */
    ListView results;
    RecyclerView menuList;
    /** Loads the English config (the catalogue's list host) off the main thread. */
    Thread configLoad;
    /** The menu's rows; MenuAdapter reads the downloads count at 9, the source at 10, the block list at 12. */
    final List<MenuItem2> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().loadPreferences(this, "AnimeOnlineInfo");
        configLoad = AppConfig.loadConfigInBackground(AnimeRepository.getInstance()::parseConfig);
        setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        setFolders();
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        searchBox = new EditText(this);
        searchBox.setHint("Search");
        searchBox.setSingleLine();
        searchBox.setVisibility(View.GONE);
        searchBox.setOnEditorActionListener((view, action, event) -> {
            search(view.getText().toString().trim());
            return true;
        });
        results = new ListView(this);
        results.setVisibility(View.GONE);
        buildItems();
        menuList = new RecyclerView(this);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        menuList.getRecycledViewPool().setMaxRecycledViews(0, 0); // a row's view is bound for that row only
        menuList.setAdapter(new MenuAdapter(this, this, R.layout.menu_row, items));
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(searchBox);
        screen.addView(progressBar);
        screen.addView(results, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        screen.addView(menuList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(screen);
        if (AppConfig.activityMode == 5) {
            AppConfig.activityMode = 0;
            menuList.scrollToPosition(SOURCE_LIST_ROW);
        }
    }

    /** The download and cover folders of the saved source (of English when none is saved). */
    private void setFolders() {
        String dir = SourceList.savedDir(this, getPackageName() + ".en");
        AppConfig.dlPath = AppConfig.getInstance().buildPath(dir, getString(R.string.app_name), "AnimeOnline_DL");
        AppConfig.cvPath = AppConfig.getInstance().buildPath(dir, getString(R.string.app_name), "AnimeOnline_CV");
    }

    private void buildItems() {
        String[] downloads = new File(AppConfig.dlPath).list();
        int blocked = AppConfig.getInstance().getStore(this).getList("BLOCK").size();
        items.clear();
        items.add(new MenuItem2(R.drawable.ic_setting_rate, "Manga World", "Our companion app"));
        items.add(new MenuItem2(R.drawable.ic_search, "Search", "Find an anime"));
        items.add(new MenuItem2(R.drawable.ic_launcher, "Change source", "Back to the list of sources"));
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_language, "Language", ""));
        items.add(new MenuItem2(R.drawable.ic_source_list, "Source list", ""));
        items.add(new MenuItem2(R.drawable.ic_setting_orientation, "Screen orientation", ""));
        items.add(new MenuItem2(R.drawable.ic_notify_setting, "Daily notifications", "New episodes"));
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_setting_download, "Downloads", (downloads == null ? 0 : downloads.length) + " files"));
        MenuItem2 source = new MenuItem2(R.drawable.ic_source, "Source", "Downloads folder:");
        source.detail = AppConfig.dlPath;
        items.add(source);
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_block, getString(R.string.block_list), "" + blocked));
        items.add(new MenuItem2(R.drawable.ic_game, "Store page", "The app in the store"));
        items.add(new MenuItem2(R.drawable.ic_share, "Share the app", "Send it to a friend"));
        items.add(new MenuItem2(R.drawable.ic_app_dev, "More apps", "The publisher's other apps"));
        items.add(new MenuItem2(R.drawable.ic_check_update, "Check for update", "The latest version"));
        items.add(new MenuItem2(R.drawable.ic_rate_setting, "Rate", "Rate the app"));
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_setting_source_web, "Website", "The source's site"));
        items.add(new MenuItem2(R.drawable.ic_contact, "Contact", "Write to us"));
        items.add(new MenuItem2(R.drawable.ic_fb, "Facebook", "Our page"));
    }

    /** Shows the search field, focused; the settings menu stays shown only when keepMenu. */
    public void setSearchVisible(boolean keepMenu) {
        searchBox.setVisibility(View.VISIBLE);
        searchBox.requestFocus();
        menuList.setVisibility(keepMenu ? View.VISIBLE : View.GONE);
    }

    /**
     * Lists the titles of the English catalogue that contain query, ignoring case, off the main
     * thread; "No anime found!" when none does.
     */
    void search(String query) {
        new Thread(() -> {
            List<String> titles = new ArrayList<>();
            for (AnimeInfo anime : AnimeRepository.getInstance().loadAnimeList())
                if (anime.name.toLowerCase().contains(query.toLowerCase())) titles.add(anime.name);
            runOnUiThread(() -> {
                results.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
                results.setVisibility(View.VISIBLE);
                if (titles.isEmpty()) Toast.makeText(this, "No anime found!", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /** Back from the search field shows the settings menu again. */
    @Override
    public void onBackPressed() {
        if (menuList.getVisibility() != View.VISIBLE) {
            searchBox.setVisibility(View.GONE);
            results.setVisibility(View.GONE);
            menuList.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /** Reads the rows' counts and the source's folder again. */
    public void refresh() {
        buildItems();
        menuList.getAdapter().notifyDataSetChanged();
    }

    /** Opens the page the latest version of the app is downloaded from. */
    public void openUpdate() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example")));
    }

    /**
     * Runs AnimeRepository.restorePreferences on a backup off the main thread; the restore reports
     * its progress through setProgress, shown on the activity's progress bar.
     */
    public class RestoreTask extends AsyncTask<Void, Integer, Void> {

        private final HashMap<String, ?> backup;

        public RestoreTask(HashMap<String, ?> backup) {
            this.backup = backup;
        }

        public void setProgress(int percent) {
            publishProgress(percent);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AnimeRepository.getInstance().restorePreferences(backup, this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
    }
}
