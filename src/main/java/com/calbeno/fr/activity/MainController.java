/*
 * Sets up the French source's main screen: it loads the French preferences, applies the saved
 * orientation, points the download and cover paths at the saved source's folder, then builds the
 * menu rows and binds them to a MenuAdapter2 in a RecyclerView. The activity is handed to the
 * adapter and offers setMenuVisible, refresh and openDrawer for it to call. The rows are held in
 * one list that refresh rebuilds in place, so the adapter always reads the current rows. Row
 * positions are fixed by insertion order, which the adapter and ORIENTATION_ROW depend on.
 */
package com.calbeno.fr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.SourceList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.menu.MenuAdapter2;
import app.menu.MenuItem2;

/**
 * The French source's main activity: shows its settings menu (MenuAdapter2), which the close row
 * hides and the Settings button shows again, and the VIP drawer that the menu's VIP row opens.
 */
public class MainController extends Activity {

    /** The orientation row, shown again after the menu recreated the activity. */
    private static final int ORIENTATION_ROW = 14;

    private final List<MenuItem2> items = new ArrayList<>();
    private MenuAdapter2 adapter;
    private DrawerLayout drawer;
    private RecyclerView menu;
    private View settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().loadPreferences(this, "AnimeFrenchInfo");
        setRequestedOrientation(AppConfig.getInstance().getOrientation(this));
        setContentView(R.layout.fr_main);
        // Must run before buildItems, which lists the folder that this sets in
        // AppConfig.sourceFilePath.
        setFolders();
        drawer = findViewById(R.id.fr_drawer);
        menu = findViewById(R.id.fr_menu);
        settings = findViewById(R.id.fr_settings);
        settings.setOnClickListener(v -> setMenuVisible(true));
        buildItems();
        adapter = new MenuAdapter2(this, this, R.layout.menu_row2, items);
        menu.setLayoutManager(new LinearLayoutManager(this));
        menu.getRecycledViewPool().setMaxRecycledViews(0, 0); // a row's view is bound for that row only
        menu.setAdapter(adapter);
        // The flag is cleared before scrolling so that only this one recreation jumps to the
        // orientation row, not later starts.
        if (AppConfig.pendingRestart != 0) {
            AppConfig.pendingRestart = 0;
            menu.scrollToPosition(ORIENTATION_ROW);
        }
    }

    /** The download and cover folders of the saved source (of French when none is saved). */
    private void setFolders() {
        String dir = SourceList.savedDir(this, getPackageName() + ".fr");
        AppConfig.sourceFilePath = AppConfig.getInstance().buildPath(dir, getString(R.string.app_name), "AnimeFrench_DL");
        AppConfig.sourceCachePath = AppConfig.getInstance().buildPath(dir, getString(R.string.app_name), "AnimeFrench_CV");
    }

    /** The menu's rows; MenuAdapter2 reads the downloads count at 9, the source at 10, the block list at 12. */
    private void buildItems() {
        // File.list returns null when the folder is missing or cannot be read, which the Downloads
        // row counts as 0 files.
        String[] downloads = new File(AppConfig.sourceFilePath).list();
        int blocked = AppConfig.getInstance().getStorage(this).getList("BLOCK").size();
        // Cleared first so that refresh replaces the rows instead of appending a second set to the
        // list the adapter already holds.
        items.clear();
        items.add(new MenuItem2(R.drawable.ic_icon_twitter, "Anime World 5", "Our companion app"));
        items.add(new MenuItem2(R.drawable.ic_icon_vip, "VIP", "Anime World without ads"));
        // The blank rows are spacers that keep the later indices in place; adding or removing any
        // row shifts Downloads (9), Source (10), Blocked genres (12) and Orientation (14).
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_close, "Close", "Hide this menu"));
        items.add(new MenuItem2(R.drawable.ic_launcher, "Change source", "Back to the list of sources"));
        items.add(new MenuItem2(R.drawable.ic_icon_updater, "Update", "The app's store page"));
        items.add(new MenuItem2(R.drawable.ic_share, "Share", "Send the app to a friend"));
        items.add(new MenuItem2(R.drawable.ic_icon_take_your_way, "More apps", "The publisher's other apps"));
        items.add(new MenuItem2(R.drawable.ic_star, "Rate", "Rate the app"));
        items.add(new MenuItem2(R.drawable.ic_gd, "Downloads", (downloads == null ? 0 : downloads.length) + " files"));
        MenuItem2 source = new MenuItem2(R.drawable.ic_folder, "Source", "Downloads folder:");
        source.detail = AppConfig.sourceFilePath;
        items.add(source);
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_block, "Blocked genres", "" + blocked));
        items.add(new MenuItem2(R.drawable.ic_language, "Language", ""));
        items.add(new MenuItem2(R.drawable.ic_settings, "Orientation", "At start"));
        items.add(new MenuItem2(R.drawable.ic_screen_orientation, "Rotation", ""));
        items.add(new MenuItem2(R.drawable.ic_notification, "Daily notifications", "New episodes"));
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_support, "Support", "Help page"));
        items.add(new MenuItem2(R.drawable.ic_email, "Contact", "Write to us"));
        items.add(new MenuItem2(R.drawable.ic_facebook, "Facebook", "Our page"));
    }

    /**
     * The menu and the Settings button swap visibility, so exactly one of them shows at a time.
     */
    public void setMenuVisible(boolean visible) {
        menu.setVisibility(visible ? View.VISIBLE : View.GONE);
        settings.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /** Reads the rows' counts and the source again. */
    public void refresh() {
        // The list is rebuilt in place, so a full dataset change is signalled rather than
        // single-row updates.
        buildItems();
        adapter.notifyDataSetChanged();
    }

    public void openDrawer() {
        // Opens from the start edge at once, with animation turned off.
        drawer.openDrawer(GravityCompat.START, false);
    }
}
