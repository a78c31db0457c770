package com.calbeno.it.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.calbeno.AppConfig;
import com.calbeno.MyApplication;
import com.calbeno.it.common.AnimeCatalog;

/**
 * The Italian background check that AnimeCatalog schedules: off the main thread it looks for a new
 * episode of each followed title (FOLLOW), then schedules the next check.
 */
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            checkFollowed();
            jobFinished(params, false);
            AnimeCatalog.getInstance().scheduleJob(this);
        }).start();
        return true;
    }

    /** Stopped before the check ended: run it again. */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /** checkForUpdates saves and flags each new episode it finds. */
    static void checkFollowed() {
        AppConfig.getInstance().runOnStore(MyApplication.getInstance(), "AnimeItalianInfo", () -> {
            for (String entry : AppConfig.database().localStore().getList("FOLLOW"))
                AnimeCatalog.getInstance().checkForUpdates(entry);
        });
    }
}
