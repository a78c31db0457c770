package com.calbeno;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.menu.AnimeInfo;
import app.menu.ApiClient;
import app.menu.HttpMethod;
import app.menu.PreferencesStore;
import app.menu.PutRequest;
import app.menu.Request;
import app.menu.RequestPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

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

    /** The maker's backend: config and map files, list and detail hosts, user data, reports. */
    private static final String MAKER_HOST = "https://api.calbeno.example/";
    private static final String USERS_URL = MAKER_HOST + "users/", REPORTS_URL = MAKER_HOST + "reports/";
    public static final String configBaseUrl = MAKER_HOST + "config/", dataHost = configBaseUrl, dataDir = configBaseUrl;
    public static final String mapBaseUrl = MAKER_HOST + "map/", mapHost = mapBaseUrl, mapDir = mapBaseUrl;
    /** Filled with the source's app name, its encoded list or page link, and (detail) the title. */
    public static final String listHostFormat = MAKER_HOST + "list/%s?link=%s";
    public static final String listHostUrlFormat = listHostFormat, listTemplate = listHostFormat;
    public static final String detailHostFormat = MAKER_HOST + "detail/%s?link=%s&name=%s";
    public static final String detailHostUrlFormat = detailHostFormat, detailTemplate = detailHostFormat;

    /**
     * Set from the source's config file (KEY:value lines); a flag is on only for YES. Where a source
     * names a value otherwise (supportedVideos, adsDelay, appLink, link) its config line sets that
     * field. LINK stays unset (null) until a config gives it.
     */
    public static boolean useHost, useListHost, useHostRedirect, useHostWeb, useDetailHost, autoSync;
    public static String exceptLink = "", exceptText = "";
    public static String videosSupport = ".mp4;.m3u8", supportedVideos = ".mp4;.m3u8";
    public static int hostDelayAds, adsDelay;
    public static String linkUrl, appLink, link;

    /** The catalogue of the source in use; cachedList and allAnime are the same list. */
    public static final List<AnimeInfo> animeList = new ArrayList<>();
    public static final List<AnimeInfo> cachedList = animeList, allAnime = animeList;
    /** On while a catalogue load runs (animeListLoading and loading in the en and it sources). */
    public static volatile boolean loadingList, animeListLoading, loading;
    /** A title's page as path parts; the last part goes under the host of the same index. */
    public static final HashMap<String, String[]> linkMap = new HashMap<>();
    public static final HashMap<String, String[]> animeLinkMap = linkMap, hostRedirects = linkMap;
    /** The threads of a backup restore. */
    public static final int corePoolSize = 1, maxPoolSize = 10, threadCount = corePoolSize, maxThreads = maxPoolSize;

    /** The sources' package codes and app names; a source's preferences are its app name + "Info". */
    private static final List<String> SOURCE_CODES = Arrays.asList("ar", "en", "fr", "id", "it", "ru", "tr");
    private static final String[] SOURCE_NAMES = {"AnimeArabic", "AnimeOnline", "AnimeFrench", "AnimeIndo",
            "AnimeItalian", "AnimeRussian", "AnimeTurkish"};
    /** Set in a source's preferences once its data went to the user-data store. */
    private static final String SYNCED = "SYNCED";
    private static final String CHANNEL = "new_episodes";
    private static final Database DATABASE = new Database();

    /** The store of the source whose preferences were loaded (loadPreferences, loadStorage). */
    private ListStore store;

    /**
     * A source's preferences, with its lists (FAVORITES, FOLLOW, BLOCK, DOWNLOAD, RECENT) each kept
     * as a JSON array string under its key, as a backup carries them.
     */
    public static class ListStore implements PreferencesStore {

        public final String name;
        private final SharedPreferences preferences;

        public ListStore(Context context, String name) {
            this.name = name;
            preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        @Override
        public SharedPreferences get() {
            return preferences;
        }

        @Override
        public SharedPreferences.Editor newEditor() {
            return preferences.edit();
        }

        @Override
        public boolean commit(SharedPreferences.Editor editor) {
            return editor.commit();
        }

        /** A new list on each call, empty when the key is missing. */
        public ArrayList<String> getList(String key) {
            return parseList(preferences.getString(key, "[]"));
        }

        public void putList(String key, List<String> list) {
            commit(newEditor().putString(key, new JSONArray(list).toString()));
        }

        public boolean hasKey(String key) {
            return preferences.contains(key);
        }

        public boolean contains(String key) {
            return hasKey(key);
        }
    }

    /** The user's data under the names the Italian source calls. */
    public static class Database {

        public ListStore userStore(String user) {
            return getInstance().getStore();
        }

        public ListStore localStore() {
            return getInstance().getStore();
        }

        public String currentUserEmail() {
            return getInstance().getUserKey();
        }

        public boolean isSynced(Context context) {
            return getInstance().hasSyncedData(context);
        }

        public void putList(HashMap<String, ?> backup, String key) {
            getInstance().mergeList(backup, key);
        }

        public void saveAnimeInfo(AnimeInfo info) {
            getInstance().notifyNewEpisode(info);
        }

        public void sync(Context context, boolean upload) {
            getInstance().refresh(context, upload);
        }
    }

    public static Database database() {
        return DATABASE;
    }

    public Context getContext() {
        return MyApplication.getAppContext();
    }

    /**
     * The app name of the source in use ("AnimeTurkish", ...): the one whose preferences were loaded,
     * else the package code of the activity that Root saved in RootInfo (com.calbeno.CODE...).
     */
    public String getCurrentSource() {
        return getCurrentSource(getContext());
    }

    private String getCurrentSource(Context context) {
        if (store != null) return store.name.replaceFirst("Info$", "");
        String[] saved = context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").split("\\.");
        int index = saved.length > 2 ? SOURCE_CODES.indexOf(saved[2]) : -1;
        return index >= 0 ? SOURCE_NAMES[index] : null;
    }

    public String getCacheKey() {
        return getCurrentSource();
    }

    /** The store of the source in use. */
    public ListStore getStore(Context context) {
        return store != null ? store : new ListStore(context, getCurrentSource(context) + "Info");
    }

    public ListStore getStore() {
        return getStore(getContext());
    }

    public ListStore getStorage() {
        return getStore();
    }

    public ListStore getListStore() {
        return getStore();
    }

    public ListStore getDefaultStore() {
        return getStore();
    }

    public ListStore getSourceStore(String source) {
        return new ListStore(getContext(), source + "Info");
    }

    static ArrayList<String> parseList(String json) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Adds the entries of the backup's list key that the local list lacks. */
    public void mergeList(HashMap<String, ?> backup, String key) {
        if (!(backup.get(key) instanceof String)) return;
        ListStore current = getStore();
        ArrayList<String> list = current.getList(key);
        for (String item : parseList((String) backup.get(key))) {
            if (!list.contains(item)) list.add(item);
        }
        current.putList(key, list);
    }

    public void restoreList(HashMap<String, ?> backup, String key) {
        mergeList(backup, key);
    }

    /** Whether the source's data went to the user-data store once (uploadBackup). */
    public boolean hasSyncedData(Context context) {
        return getStore(context).get().getBoolean(SYNCED, false);
    }

    public boolean hasSynced(Context context) {
        return hasSyncedData(context);
    }

    public boolean hasLocalData(Context context) {
        return hasSyncedData(context);
    }

    public boolean isCloudSync(Context context) {
        return hasSyncedData(context);
    }

    /** The signed-in user: the "Email" in the source's preferences, "" when none. */
    public String getUserKey() {
        return getStore().get().getString("Email", "");
    }

    /**
     * The source's data changed (lists edited, a backup restored): the hidden titles are read again
     * from its BLOCK list. With upload, when AUTO_SYNC is on and a user is signed in, sends it to
     * the user's backup in the background.
     */
    public void refresh(Context context, boolean upload) {
        List<String> blocked = getStore(context).getList("BLOCK");
        hiddenNames.clear();
        hiddenNames.addAll(blocked);
        String source = getCurrentSource(context), user = getUserKey();
        if (upload && autoSync && !isNullOrEmpty(user)) new Thread(() -> uploadBackup(source, user)).start();
    }

    public void updateSync(Context context, boolean upload) {
        refresh(context, upload);
    }

    public void reload(Context context, boolean upload) {
        refresh(context, upload);
    }

    public void reloadData(Context context, boolean upload) {
        refresh(context, upload);
    }

    /** The user's backup from the user-data store: the source's preferences by key, or null if none. */
    public static HashMap<String, Object> downloadBackup(String app, String user) {
        String json = getUrlContent(USERS_URL + app + "/" + encodeUrl(user), 20000);
        if (isNullOrEmpty(json)) return null;
        try {
            JSONObject object = new JSONObject(json);
            HashMap<String, Object> backup = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                backup.put(key, object.get(key));
            }
            return backup;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static HashMap<String, Object> loadBackup(String app, String user) {
        return downloadBackup(app, user);
    }

    public static HashMap<String, Object> loadUserData(String app, String user) {
        return downloadBackup(app, user);
    }

    public static HashMap<String, Object> fetchBackup(String app, String user) {
        return downloadBackup(app, user);
    }

    public static HashMap<String, Object> loadAccount(String app, String user) {
        return downloadBackup(app, user);
    }

    /** Sends the app's preferences, as one JSON object, to the user's backup and marks it synced. */
    public static void uploadBackup(String app, String user) {
        ListStore backup = getInstance().getSourceStore(app);
        String answer = new PutRequest(new ApiClient(20000), USERS_URL, app + "/" + encodeUrl(user),
                new RequestPayload("application/json", new JSONObject(backup.get().getAll()).toString())).send();
        if (answer != null) backup.commit(backup.newEditor().putBoolean(SYNCED, true));
    }

    public static void saveUserData(String app, String user) {
        uploadBackup(app, user);
    }

    public static void saveSyncState(String app, String user) {
        uploadBackup(app, user);
    }

    public static void markSynced(String app, String user) {
        uploadBackup(app, user);
    }

    public static void clearSession(String app, String user) {
        uploadBackup(app, user);
    }

    /** Sends a title's report (a value the source read for it) for the user to the maker's backend. */
    public static void submitAnimeInfo(String user, String title, String value) {
        new PutRequest(new ApiClient(20000), REPORTS_URL, getInstance().getCurrentSource() + "/" + encodeUrl(title)
                + "?user=" + encodeUrl(user), new RequestPayload("text/plain", value == null ? "" : value)).send();
    }

    public static void saveSource(String user, String title, String referer) {
        submitAnimeInfo(user, title, referer);
    }

    /** Keeps a title's value (its status or a date) in a source's preferences under the title's key. */
    public static void saveValue(String source, String key, String value) {
        ListStore target = getInstance().getSourceStore(source);
        target.commit(target.newEditor().putString(key, value));
    }

    public static void saveAiredDate(String source, String url, String aired) {
        saveValue(source, url, aired);
    }

    public static void saveUpdateDate(Context context, String name, String date) {
        saveValue(getInstance().getCurrentSource(context), name, date);
    }

    /** Posts the new-episode notification of a title, with its newest episode. */
    public void notifyNewEpisode(AnimeInfo info) {
        Context context = getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "New episodes", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String title = firstOf(info.name, info.title, info.id);
        String episode = info.episodes.isEmpty() ? "" : firstOf(info.episodes.get(0).name, info.episodes.get(0).title);
        manager.notify(title.hashCode(), new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(episode).setAutoCancel(true).build());
    }

    private static String firstOf(String... values) {
        for (String value : values) if (!isNullOrEmpty(value)) return value;
        return "";
    }

    /** GETs url: the answer's body, or null when it fails. */
    public static String getUrlContent(String url, int timeout) {
        return new Request(new ApiClient(timeout), url, "", null, HttpMethod.GET).send();
    }

    public static String downloadString(String url, int timeout) {
        return getUrlContent(url, timeout);
    }

    public static String download(String url, int timeout) {
        return getUrlContent(url, timeout);
    }

    public static String fetchText(String url, int timeout) {
        return getUrlContent(url, timeout);
    }

    public static String fetchPage(String url, int timeout) {
        return getUrlContent(url, timeout);
    }

    public static boolean urlExists(String url) {
        return getUrlContent(url, 20000) != null;
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public static String encodeUrl(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String text) {
        return encodeUrl(text);
    }

    /** The scheme and host of url ("https://animekom.com"), or fallback when url has none. */
    public static String getHost(String url, String fallback) {
        try {
            URL parsed = new URL(url);
            if (!parsed.getHost().isEmpty()) return parsed.getProtocol() + "://" + parsed.getAuthority();
        } catch (MalformedURLException e) {
            // no scheme or host: the fallback
        }
        return fallback;
    }

    public static String getDomain(String url, String fallback) {
        return getHost(url, fallback);
    }

    public static String getBaseUrl(String url, String fallback) {
        return getHost(url, fallback);
    }

    public static String normalizeHost(String url, String fallback) {
        return getHost(url, fallback);
    }

    /**
     * link resolved against base: a link with a scheme stays, "//host/..." takes base's scheme
     * (https without one), "/path" goes under base's host, any other link under base as a folder.
     * An empty link gives "".
     */
    public static String resolveUrl(String base, String link) {
        if (isNullOrEmpty(link)) return "";
        if (link.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*")) return link;
        if (link.startsWith("//")) return (base.contains("://") ? base.substring(0, base.indexOf("://")) : "https") + ":" + link;
        if (link.startsWith("/")) return getHost(base, base.replaceAll("/+$", "")) + link;
        return base.isEmpty() || base.endsWith("/") ? base + link : base + "/" + link;
    }

    public static String resolveLink(String base, String link) {
        return resolveUrl(base, link);
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isEmpty(String text) {
        return isNullOrEmpty(text);
    }

    public static boolean isBlank(String text) {
        return isNullOrEmpty(text);
    }

    /** Whether text holds one of the non-empty entries of list, split on separator. */
    public static boolean containsAny(String text, String list, String separator) {
        for (String entry : list.split(Pattern.quote(separator))) {
            if (!entry.isEmpty() && text.contains(entry)) return true;
        }
        return false;
    }

    public static boolean matchesHostList(String text, String list, String separator) {
        return containsAny(text, list, separator);
    }

    public static boolean containsText(String text, String part) {
        return text.contains(part);
    }

    /** A page link worth following: not empty and not one of the config's EXCEPT_LINK entries. */
    public static boolean isValidLink(String link) {
        return !isNullOrEmpty(link) && !containsAny(link, exceptLink, ";");
    }

    /** The text of an HTML fragment, one trimmed line per line break (<br>, paragraph, block). */
    public static String htmlToText(String html) {
        String text = Jsoup.parseBodyFragment(html.replaceAll("(?i)<br[^>]*>|</p>|</div>", "\n")).body().wholeText();
        StringBuilder lines = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) lines.append(lines.length() > 0 ? "\n" : "").append(line.trim());
        }
        return lines.toString();
    }

    /** The trimmed text of element, or fallback when there is no element. */
    public static String getText(Element element, String fallback) {
        return element == null ? fallback : element.text().trim();
    }

    /** The trimmed attribute of element, or "" when there is no element. */
    public static String getAttr(Element element, String attribute) {
        return element == null ? "" : element.attr(attribute).trim();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /** Runs a source's config load off the main thread; a config that cannot be fetched is logged. */
    public static Thread loadConfigInBackground(Runnable load) {
        Thread thread = new Thread(() -> {
            try {
                load.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
        return thread;
    }

    // ---- end of site code ----

    // ---- screens and menus: what the fragments and the menu adapters call ----

    /** The pool the list screens load their pages on (they clear its queue when they open). */
    public static final Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.MINUTES,
            new LinkedBlockingQueue<>());

    /** The list screens' filters and search text; "" is none. */
    public static String searchQuery = "", statusFilter = "", typeFilter = "", categoryFilter = "", genre = "", genreFilter = "";

    /** The titles the user hid: the source's BLOCK list as loadPreferences last read it. */
    public static final List<String> hiddenNames = new ArrayList<>();
    public static final List<String> blockedTitles = hiddenNames;

    /** The list each adapter was attached to, so that detachAdapter can take it off again. */
    private static final Map<RecyclerView.Adapter<?>, RecyclerView> attachedLists = new WeakHashMap<>();

    /** The activity last created or resumed. */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /** Keeps the current activity and isTv up to date; MyApplication registers it. */
    public static final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            currentActivity = new WeakReference<>(activity);
            isTv = isTvDevice();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /** Makes the preferences name ("AnimeTurkishInfo", ...) the source's store that getStore() gives. */
    public void loadPreferences(Context context, String name) {
        store = new ListStore(context, name);
        refresh(context, false);
    }

    /**
     * Runs a source's background check on that source's store (name), then puts back the store it
     * found, so that the screens and menus of the source in use keep reading and writing their own.
     */
    public void runOnStore(Context context, String name, Runnable check) {
        ListStore previous = store;
        loadPreferences(context, name);
        try {
            check.run();
        } finally {
            store = previous;
            refresh(context, false);
        }
    }

    public void loadStorage(Context context, String name) {
        loadPreferences(context, name);
    }

    public ListStore getStorage(Activity activity) {
        return getStore(activity);
    }

    public ListStore storeFor(Activity activity) {
        return getStore(activity);
    }

    public ListStore openStore(FragmentActivity activity) {
        return getStore(activity);
    }

    public ListStore openStorage(FragmentActivity activity) {
        return getStore(activity);
    }

    public void syncStore(Context context, boolean upload) {
        refresh(context, upload);
    }

    public void saveData(Context context, boolean upload) {
        refresh(context, upload);
    }

    public static boolean containsMatch(List<String> names, String title) {
        return names.contains(title);
    }

    public static boolean isBlocked(List<String> names, String title) {
        return containsMatch(names, title);
    }

    /** The name=value pairs of a query ("ID=5&x=y" with separator "&"), decoded, in order. */
    public static Map<String, String> parseQuery(String query, String separator) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : query.split(Pattern.quote(separator))) {
            int equals = pair.indexOf('=');
            if (equals < 0) pairs.put(Uri.decode(pair), "");
            else pairs.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
        }
        return pairs;
    }

    /** Shows the adapter's rows in the list (the screens call it again once their first page is in). */
    public void attachAdapter(FragmentActivity activity, RecyclerView list, RecyclerView.Adapter<?> adapter) {
        attachedLists.put(adapter, list);
        list.setAdapter(adapter);
    }

    public void setupList(FragmentActivity activity, RecyclerView list, RecyclerView.Adapter<?> adapter) {
        attachAdapter(activity, list, adapter);
    }

    /** Takes the adapter off its list, so that the list holds no rows of a screen that is gone. */
    public void detachAdapter(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = attachedLists.remove(adapter);
        if (list != null) list.setAdapter(null);
    }

    public void releaseAdapter(RecyclerView.Adapter<?> adapter) {
        detachAdapter(adapter);
    }

    public static AppConfig settings() {
        return getInstance();
    }

    /** The activity in front, null before any. */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public Activity currentActivity() {
        return getCurrentActivity();
    }

    public Activity getActivity() {
        return getCurrentActivity();
    }

    /** The activity in front, or activity when none is known: where a menu posts its UI work. */
    public Activity getActivity(Activity activity) {
        Activity current = getCurrentActivity();
        return current != null ? current : activity;
    }

    public Activity wrapActivity(Activity activity) {
        return getActivity(activity);
    }

    public Activity toActivity(Activity activity) {
        return getActivity(activity);
    }

    /** Closes every activity of the app's task. */
    public void exitApp(Activity activity) {
        activity.finishAffinity();
    }

    // The menus' settings, kept in the source's preferences (getStore(activity)).

    private SharedPreferences prefs(Activity activity) {
        return getStore(activity).get();
    }

    /** An ActivityInfo screen orientation, applied with setRequestedOrientation. */
    public int getOrientation(Activity activity) {
        return prefs(activity).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void setOrientation(Activity activity, int orientation) {
        prefs(activity).edit().putInt("ORIENTATION", orientation).apply();
    }

    /** The orientations named by getOrientationNames, in its order. */
    private static final List<Integer> ORIENTATIONS = Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    public static String[] getOrientationNames(Activity activity) {
        return new String[]{"Auto", "Portrait", "Landscape"};
    }

    /** The stored orientation's place in getOrientationNames (0, Auto, for any other). */
    public int getOrientationIndex(Activity activity) {
        return Math.max(0, ORIENTATIONS.indexOf(getOrientation(activity)));
    }

    public void setOrientationIndex(Activity activity, int index) {
        setOrientation(activity, ORIENTATIONS.get(index));
    }

    public static void applyOrientation(Activity activity, int index) {
        activity.setRequestedOrientation(ORIENTATIONS.get(index));
    }

    /** The layout directions named by getLayoutNames, in its order. */
    private static final int[] LAYOUT_DIRECTIONS = {View.LAYOUT_DIRECTION_LOCALE, View.LAYOUT_DIRECTION_LTR,
            View.LAYOUT_DIRECTION_RTL};

    public static String[] getLayoutNames(Activity activity) {
        return new String[]{"Automatic", "Left to right", "Right to left"};
    }

    public int getLayoutIndex(Activity activity) {
        return prefs(activity).getInt("LAYOUT", 0);
    }

    public void setLayoutIndex(Activity activity, int index) {
        prefs(activity).edit().putInt("LAYOUT", index).apply();
    }

    /** Lays the activity's window out in the direction at index of getLayoutNames. */
    public static void applyLayout(Activity activity, int index) {
        activity.getWindow().getDecorView().setLayoutDirection(LAYOUT_DIRECTIONS[index]);
    }

    /** The themes named by getThemeNames, in its order (MenuAdapter3's theme spinner shows the same). */
    private static final int[] THEMES = {R.style.ThemeLight, R.style.ThemeBlue, R.style.ThemeDark,
            R.style.ThemeGreen, R.style.ThemePurple};

    public static String[] getThemeNames(Activity activity) {
        return new String[]{activity.getString(R.string.theme1), activity.getString(R.string.theme3),
                activity.getString(R.string.theme2), activity.getString(R.string.theme5), activity.getString(R.string.theme6)};
    }

    public int getTheme(Activity activity) {
        return prefs(activity).getInt("THEME", 0);
    }

    public int getThemeIndex(Activity activity) {
        return getTheme(activity);
    }

    public void setTheme(Activity activity, int index) {
        prefs(activity).edit().putInt("THEME", index).apply();
    }

    public void setThemeIndex(Activity activity, int index) {
        setTheme(activity, index);
    }

    /** Sets the theme at index of getThemeNames on the activity (before its views are made). */
    public static void applyTheme(Activity activity, int index) {
        activity.setTheme(THEMES[index]);
    }

    /** The place of the chosen language in the menu's language list. */
    public int getLanguage(Activity activity) {
        return prefs(activity).getInt("LANGUAGE", 0);
    }

    public int getLanguageIndex(Activity activity) {
        return getLanguage(activity);
    }

    public void setLanguage(Activity activity, int index) {
        prefs(activity).edit().putInt("LANGUAGE", index).apply();
    }

    /** The place of the chosen cache size among SettingsAdapter's five. */
    public int getCacheSize(Activity activity) {
        return prefs(activity).getInt("CACHE_SIZE", 0);
    }

    public void setCacheSize(Activity activity, int index) {
        prefs(activity).edit().putInt("CACHE_SIZE", index).apply();
    }

    public boolean isSubsEnabled(Activity activity) {
        return prefs(activity).getBoolean("SUBTITLES", false);
    }

    public boolean isSettingChecked(Activity activity) {
        return isSubsEnabled(activity);
    }

    public void setSubsEnabled(Activity activity, boolean on) {
        prefs(activity).edit().putBoolean("SUBTITLES", on).apply();
    }

    public void setSettingChecked(Activity activity, boolean on) {
        setSubsEnabled(activity, on);
    }

    /** The download toggle. */
    public boolean isEnabled(Activity activity) {
        return prefs(activity).getBoolean("DOWNLOAD_ENABLED", false);
    }

    public void setEnabled(Activity activity, boolean on) {
        prefs(activity).edit().putBoolean("DOWNLOAD_ENABLED", on).apply();
    }

    /** Whether the daily new-episode check is on. */
    public boolean isNotificationEnabled(Activity activity) {
        return prefs(activity).getBoolean("NOTIFICATIONS", false);
    }

    public boolean isNotificationsOn(Activity activity) {
        return isNotificationEnabled(activity);
    }

    public boolean isNotifyOn(Activity activity) {
        return isNotificationEnabled(activity);
    }

    public void setNotificationEnabled(Activity activity, boolean on) {
        prefs(activity).edit().putBoolean("NOTIFICATIONS", on).apply();
    }

    public void setNotificationsOn(Activity activity, boolean on) {
        setNotificationEnabled(activity, on);
    }

    public void setNotifyOn(Activity activity, boolean on) {
        setNotificationEnabled(activity, on);
    }

    /** Sets (on) or cancels the daily alarm that broadcasts to a source's notification receiver. */
    public static void setDailyAlarm(Context context, Class<? extends BroadcastReceiver> receiver, boolean on) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long day = AlarmManager.INTERVAL_DAY;
        if (on) alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + day, day, intent);
        else alarms.cancel(intent);
    }

    // The source menus: the sources (SourceList), the saved one (RootInfo), its folders.

    public static List<SourceList.PackageEntry> sources = new ArrayList<>();
    public static List<SourceList.PackageEntry> sourceList = sources, sourceEntries = sources;

    /** The source's download and cover folders, under the names each menu reads; hosts set them. */
    public static String downloadDir = "", dlPath = "", sourceFilePath = "";
    public static String coverDir = "", cvPath = "", sourceCachePath = "", recentDir = "";

    /** Set just before a menu recreates its host, each under the name its host reads. */
    public static int startScreen, pendingMenuItem, pendingRestart, activityMode;

    /** The saved source's name (name true) or main screen class (false); null when none is saved. */
    public static String getSourceName(Activity activity, boolean name) {
        return activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                .getString(name ? "ANIME-SOURCE-NAME" : "ANIME-SOURCE", null);
    }

    public static String getSelectedSource(Activity activity, boolean name) {
        return getSourceName(activity, name);
    }

    /** Saves the source as the one Root opens. */
    public static void setSource(Activity activity, SourceList.PackageEntry entry) {
        activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit()
                .putString("ANIME-SOURCE", entry.activity).putString("ANIME-SOURCE-NAME", entry.getName()).apply();
    }

    public static void selectSource(Activity activity, SourceList.PackageEntry entry) {
        setSource(activity, entry);
    }

    public static void applySource(Activity activity, SourceList.PackageEntry entry) {
        setSource(activity, entry);
    }

    public static String[] getSourceNames(Activity activity) {
        List<SourceList.PackageEntry> entries = SourceList.load(activity);
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) names[i] = entries.get(i).getName();
        return names;
    }

    /** The saved source's place in getSourceNames (0 when it is not there). */
    public int getSourceIndex(Activity activity) {
        return Math.max(0, Arrays.asList(getSourceNames(activity)).indexOf(getSourceName(activity, true)));
    }

    /** Saves the source at index of getSourceNames. */
    public void setSourceIndex(Activity activity, int index) {
        setSource(activity, SourceList.load(activity).get(index));
    }

    public static void applySource(Activity activity, int index) {
        getInstance().setSourceIndex(activity, index);
    }

    /** A source's folder on the shared storage: STORAGE/appName/dir/folder. */
    public String buildPath(String dir, String appName, String folder) {
        return new File(Environment.getExternalStorageDirectory(), appName + "/" + dir + "/" + folder).getPath();
    }

    public String getPathFor(String dir, String appName, String folder) {
        return buildPath(dir, appName, folder);
    }

    /** Whether the shared storage, where the folders are, has bytes free. */
    public boolean hasFreeSpace(long bytes) {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() >= bytes;
    }

    public boolean hasSpace(long bytes) {
        return hasFreeSpace(bytes);
    }

    public boolean hasEnoughSpace(long bytes) {
        return hasFreeSpace(bytes);
    }

    // The menus' other rows.

    public static String websiteUrl = "https://www.calbeno.example/";
    public static String supportUrl = "https://www.calbeno.example/support";
    /** Purchases stay in force: nothing sets it. */
    public static boolean isProUser = false;
    public static boolean feedbackDisabled, shortcutHidden;
    /** On a TV; set as each activity is created. */
    public static boolean isTv;

    /** The companion app's stored info (JSON "package" and "weblink") is under this + its package. */
    public static final String infoPrefix = "APP-INFO-";
    public static final String keyPrefix = infoPrefix, packagePrefix = infoPrefix, promoConfigPrefix = infoPrefix;

    /** A string of the source's preferences, "" when it has none. */
    public static String getStoredValue(String key) {
        return getInstance().getStore().get().getString(key, "");
    }

    public static String loadInfo(String key) {
        return getStoredValue(key);
    }

    public static String readSetting(String key) {
        return getStoredValue(key);
    }

    public static String readConfig(String key) {
        return getStoredValue(key);
    }

    /** Whether the Play Store installed the package. */
    public static boolean isFromPlayStore(String packageName) {
        return "com.android.vending".equals(MyApplication.getAppContext().getPackageManager().getInstallerPackageName(packageName));
    }

    public static boolean isPlayStore(String packageName) {
        return isFromPlayStore(packageName);
    }

    public static boolean isPlayStoreInstall(String packageName) {
        return isFromPlayStore(packageName);
    }

    public static boolean isInstalled(String packageName) {
        return isFromPlayStore(packageName);
    }

    /** Whether the app runs on a TV, where the menu rows show the D-pad focus. */
    public static boolean isTvDevice() {
        UiModeManager modes = (UiModeManager) MyApplication.getAppContext().getSystemService(Context.UI_MODE_SERVICE);
        return modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTvMode() {
        return isTvDevice();
    }

    public static boolean isAccessible() {
        return isTvDevice();
    }

    public static boolean isFocusHighlightEnabled() {
        return isTvDevice();
    }

    /** Asks the user to rate the app; Rate opens its store page (the web one without a store app). */
    public void showRateDialog(Activity activity) {
        String id = activity.getPackageName();
        new AlertDialog.Builder(activity).setMessage("Do you like the app? Please rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                    }
                })
                .setNegativeButton("Later", null).show();
    }

    public void openRating(Activity activity) {
        showRateDialog(activity);
    }

    public void showDisclaimer(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("Disclaimer")
                .setMessage("This app hosts no videos. It shows what public web sites offer; their owners answer for it.")
                .setPositiveButton("OK", null).show();
    }

    // ---- end of screens and menus ----
}
