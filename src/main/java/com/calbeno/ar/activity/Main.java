package com.calbeno.ar.activity;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calbeno.AppConfig;
import com.calbeno.ar.R;
import com.calbeno.ar.common.AnimeScraper;

import java.util.HashMap;

/**
 * The Arabic source's main activity: hosts its screens (the episode list, Follow, Recent) with
 * their options menu, the search box and the genre choice, and shows a backup restore's progress.
 */
public class Main extends FragmentActivity {

    private ProgressBar progress;
    private EditText search;
    /** The section buttons; button i is section 2 * i + 1 (1 the list, 3 Follow, 5 Recent). */
    private View[] sections;
    private int section;
    /** Loads the Arabic config (hosts, list and detail host flags) off the main thread. */
    Thread configLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar_main);
        AppConfig.getInstance().loadStorage(this, "AnimeArabicInfo");
        configLoad = AppConfig.loadConfigInBackground(AnimeScraper.getInstance()::loadConfig);
        progress = findViewById(R.id.ar_progress);
        search = findViewById(R.id.ar_search);
        sections = new View[]{findViewById(R.id.ar_section_list), findViewById(R.id.ar_section_follow),
                findViewById(R.id.ar_section_recent)};
        sections[0].setOnClickListener(v -> show(AnimeListFragment.newInstance()));
        sections[1].setOnClickListener(v -> show(FollowListFragment.newInstance()));
        sections[2].setOnClickListener(v -> show(RecentListFragment.newInstance()));
        search.setOnEditorActionListener((v, actionId, event) -> {
            AppConfig.searchQuery = v.getText().toString().trim();
            show(AnimeListFragment.newInstance());
            return true;
        });
        findViewById(R.id.ar_genre).setOnClickListener(v -> chooseGenre());
        selectMenuItem(section);
        if (savedInstanceState == null) {
            // A fresh start shows the whole list, whatever the last visit searched.
            AppConfig.searchQuery = AppConfig.genre = "";
            show(AnimeListFragment.newInstance());
        }
    }

    /** Shows the screen; its menu is none until the screen marks its section. */
    private void show(Fragment screen) {
        selectMenuItem(0);
        getSupportFragmentManager().beginTransaction().replace(R.id.ar_container, screen).commit();
    }

    /** Marks the section of the screen in front (1 the list, 3 Follow, 5 Recent) and its menu. */
    public void selectMenuItem(int section) {
        this.section = section;
        if (sections == null)
            return;
        for (int i = 0; i < sections.length; i++)
            sections[i].setSelected(2 * i + 1 == section);
        invalidateOptionsMenu();
    }

    /**
     * The genres of AnimeScraper in Arabic, after "all"; the pick's English name goes in the list's
     * address, and the search is emptied so that the genre shows.
     */
    private void chooseGenre() {
        String[] names = new String[AnimeScraper.ARABIC_GENRES.length + 1];
        names[0] = "\u0627\u0644\u0643\u0644";
        System.arraycopy(AnimeScraper.ARABIC_GENRES, 0, names, 1, AnimeScraper.ARABIC_GENRES.length);
        new AlertDialog.Builder(this).setItems(names, (dialog, which) -> {
            AppConfig.genre = which == 0 ? "" : AnimeScraper.ENGLISH_GENRES[which - 1];
            AppConfig.searchQuery = "";
            search.setText("");
            show(AnimeListFragment.newInstance());
        }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ar_main, menu);
        return true;
    }

    /** Follow handles the first four items, Recent the first and the last, the list none. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_menu).setVisible(section == 3 || section == 5);
        menu.findItem(R.id.action_sort_a_z).setVisible(section == 3);
        menu.findItem(R.id.action_sort_popular).setVisible(section == 3);
        menu.findItem(R.id.action_delete_all).setVisible(section == 3);
        menu.findItem(R.id.action_clear_all).setVisible(section == 5);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores a backup (AnimeScraper.importPreferences) off the main thread; the progress it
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
            AnimeScraper.getInstance().importPreferences(backups[0], this);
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
