package com.calbeno;

import android.content.SharedPreferences;

/**
 * The preferences of the current source (AppConfig's store), where its lists, its settings and
 * its stored anime are kept.
 */
public class PrefsHelper {

    public static SharedPreferences prefs() {
        return AppConfig.getInstance().getStore().get();
    }

    public static SharedPreferences.Editor edit() {
        return prefs().edit();
    }

    public static SharedPreferences.Editor getEditor() {
        return edit();
    }
}
