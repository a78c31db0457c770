package com.calbeno.ru.common;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * The Russian daily notification job, the menu's path above Android 7.1.1: schedule puts a daily
 * JobScheduler job (id 0) for this service, cancel removes the app's jobs. The Russian site code,
 * whose new-episode check the job would run, is not in the project, so a run has nothing to do.
 */
public class NotificationScheduler extends JobService {

    private static NotificationScheduler instance;

    public static synchronized NotificationScheduler getInstance() {
        if (instance == null)
            instance = new NotificationScheduler();
        return instance;
    }

    public void schedule(Context context) {
        ComponentName service = new ComponentName(context, NotificationScheduler.class);
        JobInfo job = new JobInfo.Builder(0, service).setPeriodic(AlarmManager.INTERVAL_DAY).build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    public void cancel(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
