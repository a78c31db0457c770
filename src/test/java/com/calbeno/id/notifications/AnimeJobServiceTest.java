/*
 * Checks the scheduled update job end to end. scheduleJob must queue AnimeJobService with a
 * minimum latency of 3 * 3600 * 1000 = 10,800,000 ms, three hours. A run of the service must then
 * refresh the followed titles, mark the job finished and queue the next one. The title's aired
 * date has to end up in the AnimeIndoInfo preferences. The open activity must still resolve to its
 * own AnimeRussianInfo store afterwards.
 */
package com.calbeno.id.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.id.common.AnimeIndoSource;
import com.calbeno.ru.activity.HomeActivity;
import com.calbeno.stubs.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.menu.AnimeInfo;

@RunWith(RobolectricTestRunner.class)
public class AnimeJobServiceTest {

    /** The job checks the Indonesian FOLLOW while the Russian screen is open, which keeps its own store. */
    @Test
    public void theScheduledCheckRunsOnItsOwnStoreAndSchedulesTheNext() throws Exception {
        SiteServer.start(new File("src/test/resources/sites"));
        Context context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        AnimeIndoSource.getInstance().scheduleJob(context);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(AnimeJobService.class.getName(), job.getService().getClassName());
        assertEquals(3 * 3600 * 1000, job.getMinLatencyMillis());

        AppConfig.getInstance().loadPreferences(context, "AnimeIndoInfo");
        AnimeInfo followed = new AnimeInfo();
        followed.title = "One Piece";
        followed.url = "https://animeindo.fun/anime/one-piece/";
        followed.episodes.add(new AnimeInfo.Episode());
        followed.episodes.get(0).name = "Episode 1000";
        AnimeStorage.save(followed);
        // FOLLOW is written to the store loaded just above, before HomeActivity starts and brings
        // in its own store.
        AppConfig.getInstance().getStore().putList("FOLLOW", List.of("One Piece"));
        HomeActivity russian = Robolectric.setupActivity(HomeActivity.class);

        // Cancelling the first job means any job pending afterwards was queued by the service run
        // itself.
        scheduler.cancelAll();
        AnimeJobService service = Robolectric.setupService(AnimeJobService.class);
        // onStartJob gets null parameters. The work goes on after the call returns, which is why
        // the test polls below.
        service.onStartJob(null);
        // Polls at most 200 times at 50 ms, about 10 seconds, stopping as soon as the service has
        // queued the next job.
        for (int i = 0; i < 200 && scheduler.getAllPendingJobs().isEmpty(); i++) Thread.sleep(50);

        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // The title was reached on the Indonesian store: its aired date is kept there.
        assertEquals("2024-01-07", context.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getString("One Piece", null));
        assertEquals("AnimeRussianInfo", AppConfig.getInstance().getStore(russian).name);
    }
}
