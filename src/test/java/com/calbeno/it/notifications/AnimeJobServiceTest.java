/*
 * Checks the followed-title notification job from end to end. AnimeCatalog schedules the job, and
 * the test then runs the job's check directly against seeded preferences and the local site stub.
 * It asserts the stored record, the notification and the report request the check leaves behind.
 * Finally it cancels the job and confirms the scheduler is empty.
 */
package com.calbeno.it.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.it.common.AnimeCatalog;
import com.calbeno.stubs.SiteServer;

import java.io.File;

import app.menu.AnimeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimeJobServiceTest {

    @Test
    public void scheduledJobChecksEachFollowedTitleForANewEpisode() {
        // The page for the stored URL is expected to come from the files under
        // src/test/resources/sites, which is how the check finds a second episode.
        SiteServer.start(new File("src/test/resources/sites"));
        Context context = RuntimeEnvironment.getApplication();
        AnimeCatalog.getInstance().scheduleJob(context);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The test takes the first pending job, so it expects scheduleJob to leave exactly the job
        // it checks.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(AnimeJobService.class.getName(), job.getService().getClassName());
        // 3 * 3600000L is 10,800,000 ms, so the job may not run earlier than three hours after
        // scheduling.
        assertEquals(3 * 3600000L, job.getMinLatencyMillis());

        // stored with one episode; the page now has two
        AppConfig.getInstance().loadPreferences(context, "AnimeItalianInfo");
        // The record key is "ANIME-" plus the title from FOLLOW. commit() writes synchronously, so
        // checkFollowed sees the seeded values at once.
        AppConfig.getInstance().getStore().get().edit().putString("Email", "j@x.com").putString("FOLLOW", "[\"One Piece\"]")
                .putString("ANIME-One Piece", "{\"name\":\"One Piece\",\"url\":\"https://www.dreamsub.stream/anime/one-piece\",\"episodes\":[{\"title\":\"Ep 1\"}]}").commit();

        // The test calls the static check directly instead of waiting for the scheduler to run the
        // job.
        AnimeJobService.checkFollowed();

        AnimeInfo saved = AnimeStorage.loadAnime("One Piece");
        assertTrue(saved.updated);
        // The newer episode is expected at index 0, ahead of the stored "Ep 1".
        assertEquals("Ep 2", saved.episodes.get(0).title);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals("One Piece", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals("", SiteServer.stored("api.calbeno.example", "/reports/AnimeItalian/One+Piece?user=j%40x.com"));
        // the check reports what it found
        AppConfig.getInstance().getStore().get().edit()
                .putString("ANIME-One Piece", "{\"name\":\"One Piece\",\"url\":\"https://www.dreamsub.stream/anime/one-piece\",\"episodes\":[{\"title\":\"Ep 1\"}]}").commit();
        // The record is reset to one episode first, because the earlier check already saved two
        // and would otherwise find nothing new.
        assertTrue(AnimeCatalog.getInstance().checkForUpdates("One Piece"));

        // Cancelling must remove the job that scheduleJob added.
        AnimeCatalog.getInstance().cancelJobs(context);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
