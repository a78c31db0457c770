/*
 * Robolectric test of the Arabic background check with two followed titles stored: checkFollowed
 * checks each one against its page on the SiteServer stub. Only the title whose page shows a newer
 * first episode gets a notification with its title and episode name. That title is also flagged
 * updated and has its stored episodes replaced. A report is sent for each followed title either
 * way, and refreshAnime is then checked to return true when it finds a new episode.
 */
package com.calbeno.ar.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calbeno.AnimeStorage;
import com.calbeno.AppConfig;
import com.calbeno.ar.common.AnimeScraper;
import com.calbeno.stubs.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.menu.AnimeInfo;

@RunWith(RobolectricTestRunner.class)
public class AnimeJobServiceTest {

    /**
     * Stores a title whose only episode carries the given name.
     */
    private static void store(String id, String link, String firstEpisode) {
        AnimeInfo anime = new AnimeInfo();
        anime.id = id;
        anime.link = link;
        AnimeInfo.Episode episode = new AnimeInfo.Episode();
        episode.name = firstEpisode;
        anime.episodes.add(episode);
        AnimeStorage.save(anime);
    }

    @Test
    public void aNewEpisodeOfAFollowedTitleIsNotifiedFlaggedAndReported() {
        SiteServer.start(new File("src/test/resources/sites"));
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance().loadStorage(context, "AnimeArabicInfo");
        // With an empty link map and the detail host off, each title is checked through its stored
        // link.
        AppConfig.linkMap.clear();
        AppConfig.useDetailHost = false;
        store("Naruto", "https://animekom.com/anime/naruto/", "الحلقة 1");
        store("One Piece", "https://www.shahiid-anime.net/anime/one-piece/", "3");
        AppConfig.getInstance().getStore().putList("FOLLOW", List.of("Naruto", "One Piece"));

        // Called directly on the test thread, instead of through the job or the alarm receiver,
        // both of which call it.
        AnimeJobService.checkFollowed();

        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Naruto", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("الحلقة 2", shadowOf(posted.get(0)).getContentText());
        assertTrue(AnimeStorage.load("Naruto").updated);
        assertEquals("الحلقة 2", AnimeStorage.load("Naruto").episodes.get(0).name);
        assertFalse(AnimeStorage.load("One Piece").updated);
        // Reports for both titles reached the stub, each name URL-encoded with '+' for a space.
        assertNotNull(SiteServer.stored("api.calbeno.example", "/reports/AnimeArabic/Naruto?user="));
        assertNotNull(SiteServer.stored("api.calbeno.example", "/reports/AnimeArabic/One+Piece?user="));
        // the check reports what it found
        store("Naruto", "https://animekom.com/anime/naruto/", "الحلقة 1");
        assertTrue(AnimeScraper.getInstance().refreshAnime("Naruto"));
    }
}
