/*
 * Runs AnimeJobService's followed-title check once against SiteServer. A stored Naruto record with
 * only episode 1, plus a FOLLOW list naming it, leads to a notification for episode 2, an update
 * flag on the record and the page's date stored under the title. refreshAnime then reports an
 * update twice: once after the old record is saved back, and again while that update is pending.
 */
package com.calbeno.en.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.en.common.AnimeRepository;
import com.calbeno.stubs.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.menu.AnimeInfo;

@RunWith(RobolectricTestRunner.class)
public class AnimeJobServiceTest {

    @Test
    public void theCheckNotifiesANewFirstEpisodeOfAFollowedTitle() {
        SiteServer.start(new File("src/test/resources/sites"));
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        // AppConfig is bound to AnimeOnlineInfo before the record and FOLLOW list are written.
        AppConfig.getInstance().loadPreferences(context, "AnimeOnlineInfo");
        AnimeInfo stored = new AnimeInfo();
        stored.name = "Naruto";
        stored.url = "https://kissanime.nz/Anime/Naruto";
        // The record has a single episode, so the served page's episode 2 counts as new.
        stored.episodes.add(new AnimeInfo.Episode());
        stored.episodes.get(0).name = "Naruto Episode 1";
        AnimeStorage.save(stored);
        prefs.edit().putString("FOLLOW", "[\"Naruto\"]").commit();

        // checkFollowed is static and runs the whole check synchronously here, so its results can
        // be read right away.
        AnimeJobService.checkFollowed();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Naruto Episode 2", shadowOf(notification).getContentText());
        assertTrue(AnimeStorage.load("Naruto").hasUpdate);
        // The date read from the page is stored under the title's own name.
        assertEquals("2024-01-08", prefs.getString("Naruto", null));
        // the check reports what it found
        AnimeStorage.save(stored);
        // The one-episode record is saved back first, so refreshAnime finds episode 2 again and
        // returns true.
        assertTrue(AnimeRepository.getInstance().refreshAnime("Naruto"));
        // a pending update answers at once
        assertTrue(AnimeRepository.getInstance().refreshAnime("Naruto"));
    }
}
