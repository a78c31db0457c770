package com.calbeno.tr.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.calbeno.R;
import com.calbeno.tr.common.ScraperHelper;

import java.util.HashMap;

/**
 * The Turkish source's main activity: hosts its screens and shows a backup restore's progress.
 */
public class Main extends FragmentActivity {

    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tr_main);
        progress = findViewById(R.id.tr_progress);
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
