package com.calbeno;

/**
 * The app's shared settings, state and helpers, used by every source.
 */
public class AppConfig {

    private static AppConfig instance;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    // ---- site code: what the sources' common classes call ----

    // ---- end of site code ----

    // ---- screens and menus: what the fragments and the menu adapters call ----

    // ---- end of screens and menus ----
}
