package com.calbeno.en.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.calbeno.en.common.AnimeRepository;

import java.util.HashMap;

/**
 * The English main screen. For now it holds the restore of a backup (RestoreTask) and the
 * progress bar that shows it; the settings menu comes with the English menu issue.
 */
public class MainActivity extends Activity {

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        setContentView(progressBar);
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
