package com.calbeno;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The anime sources the app ships with, read from res/raw/sources.json.
 */
public class SourceList {

    /**
     * One source. packageName, dir and root name the same folder key; locked, disabled, restricted
     * and notInstalled are the same refusal flag under the names the menus read.
     */
    public static class PackageEntry {
        public final String name;
        public final String activity;
        public final String packageName;
        public final String dir;
        public final String root;
        public final boolean locked;
        public final boolean disabled;
        public final boolean restricted;
        public final boolean notInstalled;

        PackageEntry(JSONObject o) {
            name = o.optString("name");
            activity = o.optString("activity");
            packageName = "com.calbeno." + o.optString("code");
            dir = packageName;
            root = packageName;
            locked = o.optBoolean("locked", false);
            disabled = locked;
            restricted = locked;
            notInstalled = locked;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return name;
        }
    }

    /** The folder key of the source Root saved, or fallback when none is saved or it is not listed. */
    public static String savedDir(Activity activity, String fallback) {
        String saved = AppConfig.getSourceName(activity, true);
        for (PackageEntry entry : load(activity)) {
            if (entry.getName().equals(saved)) {
                return entry.dir;
            }
        }
        return fallback;
    }

    public static List<PackageEntry> load(Activity activity) {
        return load((Context) activity);
    }

    public static List<PackageEntry> load(Context context) {
        List<PackageEntry> entries = new ArrayList<>();
        try (InputStream in = context.getResources().openRawResource(R.raw.sources);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONArray array = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int i = 0; i < array.length(); i++) {
                entries.add(new PackageEntry(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
    }
}
