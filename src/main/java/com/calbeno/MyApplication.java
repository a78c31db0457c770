/*
 * Keeps the Application object in a static field when the process starts, so code without an
 * activity can reach the application context through getAppContext or getContext.
 */
package com.calbeno;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds the context that code without an activity reads.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(AppConfig.activityTracker);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws a NullPointerException if called before onCreate has stored instance.
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }
}
