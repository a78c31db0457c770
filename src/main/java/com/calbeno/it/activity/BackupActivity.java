package com.calbeno.it.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbeno.AppConfig;
import com.calbeno.it.common.AnimeCatalog;

import java.util.HashMap;

/**
 * The Italian restore screen: restores the signed-in user's backup (RestoreTask) and shows its
 * progress on a progress bar.
 */
public class BackupActivity extends Activity {

    ProgressBar progressBar;
    TextView statusText;
    RestoreTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().loadPreferences(this, "AnimeItalianInfo");
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        statusText = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(progressBar);
        layout.addView(statusText);
        setContentView(layout);
        task = new RestoreTask();
        task.execute();
    }

    /**
     * Off the main thread, reads the user's backup from the user-data store and runs
     * AnimeCatalog.restoreBackup on it; the restore reports its progress through updateProgress.
     */
    public class RestoreTask extends AsyncTask<Void, Integer, Void> {

        public void updateProgress(int percent) {
            publishProgress(percent);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String, Object> backup = AppConfig.loadAccount("AnimeItalian", AppConfig.database().currentUserEmail());
            AnimeCatalog.getInstance().restoreBackup(backup, this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            statusText.setText(values[0] + "%");
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.setProgress(100);
            statusText.setText("Done");
        }
    }
}
