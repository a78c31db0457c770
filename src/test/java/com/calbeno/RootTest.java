/*
 * Robolectric tests of Root, the launcher that lists five sources and starts the main activity of
 * the chosen one. Each test drives a fresh Root and reads the RootInfo preferences it shares with
 * that activity. A pick stores the activity's class name and display name there. A stored class
 * name makes Root start that activity at once, without showing the list.
 */
package com.calbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RootTest {

    /**
     * The same preferences file Root writes on a pick and reads at start, so tests can seed it or
     * inspect it directly.
     */
    private SharedPreferences info() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
    }

    @Test
    public void listsTheSourcesAndOpensThePickedOne() {
        Root root = Robolectric.setupActivity(Root.class);
        ListView list = (ListView) shadowOf(root).getContentView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Arabic", list.getAdapter().getItem(0));
        assertEquals("Turkish", list.getAdapter().getItem(4));

        // Position 4 is Turkish, so the stored class is the Turkish Main, and Root finishes itself
        // after starting it.
        shadowOf(list).performItemClick(4);
        assertEquals("com.calbeno.tr.activity.Main", info().getString("ANIME-SOURCE", null));
        assertEquals("Turkish", info().getString("ANIME-SOURCE-NAME", null));
        Intent started = shadowOf(root).getNextStartedActivity();
        assertEquals("com.calbeno.tr.activity.Main", started.getComponent().getClassName());
        assertTrue(root.isFinishing());
    }

    @Test
    public void aSavedSourceSkipsTheListUntilItIsRemoved() {
        info().edit().putString("ANIME-SOURCE", "com.calbeno.ar.activity.Main")
                .putString("ANIME-SOURCE-NAME", "Arabic").apply();
        Root root = Robolectric.setupActivity(Root.class);
        // With a source saved, no content view is set, because Root goes straight to the saved
        // activity.
        assertNull(shadowOf(root).getContentView());
        assertEquals("com.calbeno.ar.activity.Main",
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());

        // Only the class key is removed and the name key stays, yet the list comes back: the class
        // key alone decides whether the list is skipped.
        info().edit().remove("ANIME-SOURCE").apply();
        ActivityController<Root> again = Robolectric.buildActivity(Root.class).setup();
        assertEquals(5, ((ListView) shadowOf(again.get()).getContentView()).getAdapter().getCount());
        // While the list is showing, nothing is started until an item is picked.
        assertNull(shadowOf(again.get()).getNextStartedActivity());
    }
}
