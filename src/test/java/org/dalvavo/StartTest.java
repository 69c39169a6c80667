package org.dalvavo;

import static org.junit.Assert.assertEquals;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The free app starts on its default search. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freeAppStartsOnDefaultSearch() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class, StartApp.launcherIntent());
        Host.run(500);
        assertEquals(activity.getString(R.string.search_feed, "space"),
                activity.getActionBar().getTitle().toString());
    }
}
