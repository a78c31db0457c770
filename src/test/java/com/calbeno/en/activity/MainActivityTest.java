package com.calbeno.en.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calbeno.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void restoreTaskRestoresTheBackupAndShowsItsProgress() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AppConfig.getInstance().loadPreferences(activity, "AnimeOnlineInfo");
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FOLLOW", "[\"Naruto\"]");

        List<Integer> shown = new ArrayList<>();
        MainActivity.RestoreTask task = activity.new RestoreTask(backup) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (activity.progressBar.getVisibility() == View.VISIBLE) shown.add(activity.progressBar.getProgress());
            }
        };
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(50, 60, 80), shown);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(Arrays.asList("Naruto"), AppConfig.getInstance().getListStore().getList("FOLLOW"));
    }
}
