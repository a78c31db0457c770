package com.calbeno.tr.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbeno.AppConfig;

/**
 * The Turkish daily notification alarm, the menu's path below Android 7.1.1: scheduleAlarm sets a
 * daily alarm that broadcasts to this receiver, cancelAlarm removes it.
 */
public class NotificationEventReceiver extends BroadcastReceiver {

    public static void scheduleAlarm(Context context) {
        AppConfig.setDailyAlarm(context, NotificationEventReceiver.class, true);
    }

    public static void cancelAlarm(Context context) {
        AppConfig.setDailyAlarm(context, NotificationEventReceiver.class, false);
    }

    /** Runs the new-episode check of AnimeJobService off the main thread. */
    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        new Thread(() -> {
            AnimeJobService.checkFollowed();
            result.finish();
        }).start();
    }
}
