package com.calbeno.id.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.id.common.AnimeIndoSource;
import com.calbeno.stubs.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AnimeJobServiceTest {

    @Test
    public void theScheduledCheckRefreshesEachFollowedTitle() {
        SiteServer.start(new File("src/test/resources/sites"));
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        AnimeIndoSource.getInstance().scheduleJob(context);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(AnimeJobService.class.getName(), job.getService().getClassName());
        assertEquals(3 * 3600 * 1000, job.getMinLatencyMillis());

        context.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).edit()
                .putString("FOLLOW", "[\"One Piece\"]").commit();
        AppConfig.linkMap.put("One Piece", new String[]{"/anime/one-piece/"});
        try {
            AnimeJobService.checkFollowed();
        } finally {
            AppConfig.linkMap.clear();
        }
        assertEquals("Episode 1000", AnimeStorage.load("One Piece").latestEpisode);

        AnimeIndoSource.getInstance().cancelJobs(context);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
