// Stand-in for a device: runs the app's launcher under Robolectric with the site stand-ins up.
package com.calbeno.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.Root;
import com.calbeno.SourceList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts Root, picks the source named by -Dsource (its name or code, e.g. Turkish or tr) and
 * prints the rows of the screen that opens; without -Dsource it prints Root's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class Start {

    @Test
    public void start() throws Exception {
        SiteServer.start(new File("src/test/resources/sites"));
        Activity shown = Robolectric.buildActivity(Root.class).setup().get();
        String pick = System.getProperty("source", "");
        if (!pick.isEmpty()) {
            List<SourceList.PackageEntry> entries = SourceList.load(shown);
            ListView list = (ListView) shadowOf(shown).getContentView();
            for (int i = 0; i < entries.size(); i++) {
                SourceList.PackageEntry entry = entries.get(i);
                if (entry.getName().equalsIgnoreCase(pick) || entry.packageName.endsWith("." + pick)) {
                    shadowOf(list).performItemClick(i);
                }
            }
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) {
                throw new IllegalArgumentException("No source " + pick);
            }
            @SuppressWarnings("unchecked")
            Class<Activity> main = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            shown = Robolectric.buildActivity(main, next).setup().get();
            // The screens load in the background: let the main thread run until rows show.
            for (int i = 0; i < 60 && rows(shown.getWindow().getDecorView(), false) == 0; i++) {
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            }
        }
        System.out.println("== " + shown.getClass().getName());
        rows(shown.getWindow().getDecorView(), true);
    }

    /** Counts (and prints) the rows of the lists under view: the texts of each row on one line. */
    private static int rows(View view, boolean print) {
        int count = 0;
        if (view instanceof AdapterView || view instanceof RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder line = new StringBuilder();
                texts(list.getChildAt(i), line);
                if (line.length() > 0) {
                    count++;
                    if (print) {
                        System.out.println(line);
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += rows(((ViewGroup) view).getChildAt(i), print);
            }
        }
        return count;
    }

    private static void texts(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(line.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
