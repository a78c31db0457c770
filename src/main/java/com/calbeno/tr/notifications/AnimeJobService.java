package com.calbeno.tr.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.calbeno.AppConfig;
import com.calbeno.MyApplication;
import com.calbeno.tr.common.ScraperHelper;

/**
 * The Turkish background check that ScraperHelper schedules: off the main thread it looks for a
 * new episode of each followed title (FOLLOW), then schedules the next check.
 */
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            checkFollowed();
            jobFinished(params, false);
            ScraperHelper.getInstance().scheduleSync(this);
        }).start();
        return true;
    }

    /** Stopped before the check ended: run it again. */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /** refreshAnime notifies each new episode it finds. */
    static void checkFollowed() {
        AppConfig.getInstance().runOnStore(MyApplication.getInstance(), "AnimeTurkishInfo", () -> {
            for (String entry : AppConfig.getInstance().getStore().getList("FOLLOW"))
                ScraperHelper.getInstance().refreshAnime(entry);
        });
    }
}
