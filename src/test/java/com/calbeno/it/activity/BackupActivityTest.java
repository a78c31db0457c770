/*
 * Runs BackupActivity's restore on the Italian store. Background work is captured and run by hand,
 * then the main looper is drained one task at a time. The status text is recorded after each task,
 * so the whole sequence 50%, 60%, 80%, Done is checked in order. Local state gives each merge rule
 * a case: a followed record, a downloaded record, an existing int setting and both lists.
 */
package com.calbeno.it.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.stubs.SiteServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    @Test
    public void restoresTheUsersBackupWithProgress() {
        SiteServer.start(new File("src/test/resources/sites"));
        AppConfig.getInstance().loadPreferences(RuntimeEnvironment.getApplication(), "AnimeItalianInfo");
        AppConfig.ListStore store = AppConfig.getInstance().getStore();
        // The Email selects the account. A theme of 1 is the local value expected to survive. The
        // plots "old" and "local" let an overwritten record be told apart from a kept one.
        store.get().edit().putString("Email", "u@x.com").putInt("theme", 1)
                .putString("ANIME-Kept", "{\"name\":\"Kept\",\"plot\":\"old\"}")
                .putString("ANIME-Dl", "{\"name\":\"Dl\",\"plot\":\"local\"}").commit();
        store.putList("FOLLOW", Arrays.asList("Kept"));
        store.putList("DOWNLOAD", Arrays.asList("Dl"));

        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        BackupActivity activity = Robolectric.setupActivity(BackupActivity.class);
        // Only the first captured task is run. The status updates it posts wait on the main looper
        // until the loop below runs them.
        background.get(0).run();
        List<String> shown = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Looping until idle, instead of a fixed count, records every status update. An extra or
        // missing step changes the list and fails the assert.
        while (!looper.isIdle()) {
            looper.runOneTask();
            shown.add(activity.statusText.getText().toString());
        }
        assertEquals(Arrays.asList("50%", "60%", "80%", "Done"), shown);
        assertEquals(100, activity.progressBar.getProgress());

        // lists merged (not synced yet); stored anime: overwritten, kept (downloaded), added, skipped (in no list)
        assertEquals("[Kept, Dl] [New]", store.getList("FOLLOW") + " " + store.getList("FAVORITES"));
        assertEquals("backup", AnimeStorage.loadAnime("Kept").plot);
        assertEquals("local", AnimeStorage.loadAnime("Dl").plot);
        assertEquals("New", AnimeStorage.loadAnime("New").name);
        assertFalse(AnimeStorage.exists("Other"));
        // plain keys: local value wins, missing ones taken as int, boolean or string
        assertEquals("1 true it", store.get().getInt("theme", 0) + " " + store.get().getBoolean("notify", false) + " " + store.get().getString("lang", ""));
    }
}
