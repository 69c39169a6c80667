/*
 * Checks that the free app's first launch runs the default search for "space" on Google, and that
 * a search made on the search screen is remembered. After the first activity is destroyed, a fresh
 * launcher start shows the cat search's title and results. wall turns the items into "name @ site"
 * strings so that both launches can be compared by value.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.activities.SearchActivity;
import org.dalvavo.lib.R;
import org.dalvavo.views.ImageItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The free app starts on its default search, and later on the last search made. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freeAppStartsOnDefaultSearchThenOnTheLastOne() throws Exception {
        Host.prepare();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                StartApp.launcherIntent()).setup();
        MainActivity main = first.get();
        // Waits only for a first item; the full list is then compared at once.
        Host.runUntil("the default search", () -> !Host.wall(main).isEmpty());
        assertEquals(main.getString(R.string.search_feed, "space"), main.getActionBar().getTitle().toString());
        assertEquals(List.of("space earth at night @ google.com", "space galaxy spiral purple @ google.com",
                "space nebula blue @ google.com"), wall(main));

        SearchActivity search = SearchScreenTest.open(main);
        ((EditText) search.findViewById(R.id.search_edit_text)).setText("cat");
        // Row 2 is the engine whose results come from flickr.com.
        shadowOf((ListView) search.findViewById(R.id.engine_listview)).performItemClick(2);
        search.findViewById(R.id.search_button).performClick();
        SearchScreenTest.close(main, search);
        List<String> cats = List.of("cat in garden black @ flickr.com", "cat on sofa @ flickr.com");
        Host.runUntil("the search on Flickr", () -> wall(main).equals(cats));
        // Destroyed first, so the plain launcher intent below can only get the cat search from
        // what the app stored.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class, StartApp.launcherIntent()).setup().get();
        Host.runUntil("the last search", () -> !Host.wall(again).isEmpty());
        assertEquals(again.getString(R.string.search_feed, "cat"), again.getActionBar().getTitle().toString());
        assertEquals(cats, wall(again));
    }

    /** Name and site (the full image's host, last two labels) of each item on the wall. */
    static List<String> wall(Activity activity) {
        List<String> shown = new ArrayList<String>();
        for (ImageItem item : Host.wall(activity)) {
            String host = android.net.Uri.parse(item.imageInfo.getFullUrl()).getHost();
            // Keeps the host's last two labels. For "farm1.static.flickr.com" the inner
            // lastIndexOf finds the dot before "flickr", giving "flickr.com"; for "google.com" it
            // returns -1, and adding 1 keeps the whole host.
            shown.add(item.imageInfo.getName() + " @ " + host.substring(host.lastIndexOf('.', host.lastIndexOf('.') - 1) + 1));
        }
        return shown;
    }
}
