package com.calbeno.en.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The English daily notification alarm, the menu's path below Android 7.1.1: scheduleNotifications
 * sets a daily alarm that broadcasts to this receiver, cancelNotifications removes it.
 */
public class NotificationEventReceiver extends BroadcastReceiver {

    public static void scheduleNotifications(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long day = AlarmManager.INTERVAL_DAY;
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + day, day,
                alarmIntent(context));
    }

    public static void cancelNotifications(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(alarmIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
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
