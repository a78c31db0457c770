/*
 * Restores the Indonesian source's saved data for the signed-in user. The screen, a horizontal bar
 * over a status line, is built in code, and a SyncTask is started with the user key. The fetch and
 * restore run off the main thread; progress reaches the bar through publishProgress, and the end
 * result sets the status text.
 */
package com.calbeno.id.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbeno.AppConfig;
import com.calbeno.id.common.AnimeIndoSource;

import java.util.HashMap;

/**
 * The Indonesian restore screen: the signed-in user's backup is fetched and restored
 * (AnimeIndoSource.syncPreferences) off the main thread, its progress shown on a bar.
 */
public class ProgressActivity extends Activity {

    ProgressBar progressBar;
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().loadPreferences(this, "AnimeIndoInfo");
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        status = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(progressBar);
        layout.addView(status);
        setContentView(layout);
        // The user key becomes users[0] in doInBackground.
        new SyncTask().execute(AppConfig.getInstance().getUserKey());
    }

    /**
     * Fetches the user's backup and runs AnimeIndoSource.syncPreferences on it; the restore reports
     * its progress through updateProgress.
     */
    public class SyncTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Public so that syncPreferences, running on the background thread, can report progress;
         * publishProgress delivers it to onProgressUpdate on the main thread.
         */
        public void updateProgress(int percent) {
            publishProgress(percent);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(0);
            status.setText("Restoring…");
        }

        @Override
        protected Boolean doInBackground(String... users) {
            HashMap<String, Object> backup = AppConfig.fetchBackup("AnimeIndo", users[0]);
            AnimeIndoSource.getInstance().syncPreferences(backup, this);
            // The result depends only on whether a backup was fetched, giving "Done" or "No backup
            // found".
            return backup != null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            // Filled to 100 in both outcomes, whatever the restore last reported.
            progressBar.setProgress(100);
            status.setText(restored ? "Done" : "No backup found");
        }
    }
}
