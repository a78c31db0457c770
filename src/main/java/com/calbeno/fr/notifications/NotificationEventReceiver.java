package com.calbeno.fr.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbeno.AppConfig;

/**
 * The French daily notification alarm, the menu's path below Android 7.1.1: enable sets a daily
 * alarm that broadcasts to this receiver, disable removes it.
 */
public class NotificationEventReceiver extends BroadcastReceiver {

    public static void enable(Context context) {
        AppConfig.setDailyAlarm(context, NotificationEventReceiver.class, true);
    }

    public static void disable(Context context) {
        AppConfig.setDailyAlarm(context, NotificationEventReceiver.class, false);
    }

    /**
     * The French new-episode check belongs to the French site code, which the project does not
     * hold.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
