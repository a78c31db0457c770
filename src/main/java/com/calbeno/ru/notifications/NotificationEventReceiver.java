package com.calbeno.ru.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbeno.AppConfig;

/**
 * The Russian daily notification alarm, the menu's path below Android 7.1.1: startAlarm sets a
 * daily alarm that broadcasts to this receiver, cancelAlarm removes it.
 */
public class NotificationEventReceiver extends BroadcastReceiver {

    public static void startAlarm(Context context) {
        AppConfig.setDailyAlarm(context, NotificationEventReceiver.class, true);
    }

    public static void cancelAlarm(Context context) {
        AppConfig.setDailyAlarm(context, NotificationEventReceiver.class, false);
    }

    /**
     * The Russian new-episode check belongs to the Russian site code, which the project does not
     * hold.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
