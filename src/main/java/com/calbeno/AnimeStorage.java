package com.calbeno;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.menu.AnimeInfo;

/**
 * The stored details of the anime: one JSON entry "ANIME-" + key per anime (AnimeInfo.key(), the
 * title the source's lists hold) in the current source's preferences.
 */
public class AnimeStorage {

    private static final String PREFIX = "ANIME-";

    /**
     * An anime with no stored copy comes back empty.
     */
    public static AnimeInfo load(String key) {
        String json = PrefsHelper.prefs().getString(PREFIX + key, null);
        AnimeInfo info = json == null ? null : fromJson(json);
        return info == null ? new AnimeInfo() : info;
    }

    public static AnimeInfo loadAnime(String key) {
        return load(key);
    }

    public static void save(AnimeInfo info) {
        SharedPreferences.Editor editor = PrefsHelper.edit();
        saveTo(info, editor);
        editor.apply();
    }

    public static void saveAnime(AnimeInfo info) {
        save(info);
    }

    /**
     * Puts the anime in the editor; the caller commits.
     */
    public static void saveTo(AnimeInfo info, SharedPreferences.Editor editor) {
        editor.putString(PREFIX + info.key(), info.toJson().toString());
    }

    public static void saveToEditor(AnimeInfo info, SharedPreferences.Editor editor) {
        saveTo(info, editor);
    }

    public static void update(AnimeInfo info, SharedPreferences.Editor editor) {
        saveTo(info, editor);
    }

    /**
     * Whether the anime's details are stored on the device.
     */
    public static boolean exists(String key) {
        return PrefsHelper.prefs().contains(PREFIX + key);
    }

    public static boolean isStored(String key) {
        return exists(key);
    }

    public static boolean isCached(String key) {
        return exists(key);
    }

    public static boolean isDownloaded(String key) {
        return exists(key);
    }

    /**
     * Null when the text is not an anime's JSON.
     */
    public static AnimeInfo fromJson(String json) {
        try {
            return AnimeInfo.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static AnimeInfo parseAnime(String json) {
        return fromJson(json);
    }

    /**
     * A JSON array of anime; null when the text is not one.
     */
    public static List<AnimeInfo> listFromJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<AnimeInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(AnimeInfo.fromJson(array.getJSONObject(i)));
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<AnimeInfo> parseAnimeList(String json) {
        return listFromJson(json);
    }
}
