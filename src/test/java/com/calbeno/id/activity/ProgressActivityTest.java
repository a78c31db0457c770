/*
 * Drives ProgressActivity's backup restore one step at a time. Work that AsyncTask would run in
 * the background is captured in a list and run by hand. Then the tasks it posts to the main looper
 * are run one by one, so the progress bar can be read after each update. The last task must leave
 * the bar at 100 with "Done" shown. The fixture backup must also have restored the FOLLOW list and
 * the stored record.
 */
package com.calbeno.id.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.stubs.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {

    @Test
    public void restoresTheUsersBackupShowing50_60_80ThenDone() {
        SiteServer.start(new File("src/test/resources/sites"));
        // The Email preference is written before the activity starts, so the restore has an
        // account to look up.
        RuntimeEnvironment.getApplication().getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE)
                .edit().putString("Email", "p@x.com").commit();
        List<Runnable> background = new ArrayList<>();
        // Collecting the tasks instead of running them stops the restore from running during
        // setupActivity. Index 0 is the first task the activity queued.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ProgressActivity activity = Robolectric.setupActivity(ProgressActivity.class);

        background.get(0).run();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int percent : new int[]{50, 60, 80}) {
            main.runOneTask();
            assertEquals(percent, activity.progressBar.getProgress());
        }
        main.runOneTask();
        assertEquals(100, activity.progressBar.getProgress());
        assertEquals("Done", activity.status.getText().toString());
        assertEquals(Arrays.asList("One Piece"), AppConfig.getInstance().getStore().getList("FOLLOW"));
        assertEquals("One Piece", AnimeStorage.load("One Piece").title);
    }
}
