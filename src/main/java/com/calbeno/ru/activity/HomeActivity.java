package com.calbeno.ru.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.R;
import com.calbeno.SourceList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.menu.MenuItem2;
import app.menu.SettingsAdapter;

/**
 * The Russian source's main activity: its home screen with the settings menu (SettingsAdapter)
 * open over it. The Russian site code, whose lists the home screen would show, is not in the
 * project.
 */
public class HomeActivity extends Activity {

    private final List<MenuItem2> items = new ArrayList<>();
    private SettingsAdapter adapter;
    private RecyclerView menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig config = AppConfig.getInstance();
        config.loadPreferences(this, "AnimeRussianInfo");
        setRequestedOrientation(config.getOrientation(this));
        AppConfig.applyTheme(this, config.getTheme(this));
        setContentView(R.layout.ru_home);

        // The folders of the saved source (this source unless the menu picked another).
        String root = SourceList.savedDir(this, getPackageName() + ".ru");
        AppConfig.downloadDir = config.buildPath(root, getString(R.string.app_name), "AnimeRussian_DL");
        AppConfig.recentDir = config.buildPath(root, getString(R.string.app_name), "AnimeRussian_CV");

        menu = findViewById(R.id.ru_menu);
        menu.setLayoutManager(new LinearLayoutManager(this));
        menu.getRecycledViewPool().setMaxRecycledViews(0, 0); // a row's view is bound for that row only
        adapter = new SettingsAdapter(this, this, R.layout.settings_row, items);
        menu.setAdapter(adapter);
        findViewById(R.id.ru_settings).setOnClickListener(v -> openHome(true));
        refreshMenu();
        openHome(true);

        // After the theme row recreated the activity, the menu opens at the row that was changed.
        if (AppConfig.pendingMenuItem != 0) {
            menu.scrollToPosition(AppConfig.pendingMenuItem);
            AppConfig.pendingMenuItem = 0;
        }
    }

    /** Shows the home screen, with the settings menu open over it when showMenu. */
    public void openHome(boolean showMenu) {
        ((TextView) findViewById(R.id.ru_source)).setText(AppConfig.getSourceName(this, true));
        menu.setVisibility(showMenu ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the menu's rows again from what is stored: row 9 counts the downloads, row 10 names
     * the source, row 12 counts the blocked genres.
     */
    public void refreshMenu() {
        File[] downloads = new File(AppConfig.downloadDir).listFiles();
        int blocked = AppConfig.getInstance().getStorage(this).getList("BLOCK").size();
        items.clear();
        items.add(new MenuItem2(R.drawable.ic_companion_app, "Companion app", "Our manga reader"));
        items.add(new MenuItem2(R.drawable.ic_home, "Home", ""));
        items.add(new MenuItem2(R.drawable.ic_launcher, "Change source", "Back to the list of sources"));
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_cache_size, "Cache size", ""));
        items.add(new MenuItem2(R.drawable.ic_theme, "Theme", ""));
        items.add(new MenuItem2(R.drawable.ic_subtitles, "Subtitles", ""));
        items.add(new MenuItem2(R.drawable.ic_screen_orientation_mode, "Screen orientation", ""));
        items.add(new MenuItem2(R.drawable.ic_daily_notification, "Daily notifications", "New episodes of followed anime"));
        items.add(new MenuItem2(R.drawable.ic_folder, "Downloads", (downloads == null ? 0 : downloads.length) + " downloaded"));
        MenuItem2 source = new MenuItem2(R.drawable.ic_source_select, "Source", "");
        source.value = AppConfig.getSourceName(this, true);
        items.add(source);
        items.add(new MenuItem2(0, "", ""));
        items.add(new MenuItem2(R.drawable.ic_blocked_genres, "Blocked genres", blocked + ""));
        items.add(new MenuItem2(R.drawable.ic_store_page, "Store page", "Rate the app"));
        items.add(new MenuItem2(R.drawable.ic_share_app, "Share the app", ""));
        items.add(new MenuItem2(R.drawable.ic_other_apps, "More apps", ""));
        items.add(new MenuItem2(R.drawable.ic_feedback, "Feedback", ""));
        items.add(new MenuItem2(R.drawable.ic_disclaimer, "Disclaimer", ""));
        items.add(new MenuItem2(R.drawable.ic_website, "Website", ""));
        items.add(new MenuItem2(R.drawable.ic_contact_mail, "Contact us", ""));
        items.add(new MenuItem2(R.drawable.ic_facebook_page, "Facebook", ""));
        adapter.notifyDataSetChanged();
    }

    /** Asks for the user's feedback and hands it to a mail app, addressed to the support. */
    public void openFeedback() {
        EditText text = new EditText(this);
        new AlertDialog.Builder(this).setTitle("Feedback").setView(text)
                .setPositiveButton("Send", (dialog, which) -> startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@demo-site.example", null))
                                .putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android] Feedback")
                                .putExtra(Intent.EXTRA_TEXT, text.getText().toString()), "Send feedback")))
                .setNegativeButton(getString(R.string.cancel), null).show();
    }
}
