package org.dalvavo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvavo.plus.PlusActivity;
import org.dalvavo.plus.R;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The plus app starts on local media with its navigation drawer. */
@RunWith(PlusTestRunner.class)
public class PlusStartTest {

    @Test
    public void plusAppStartsOnLocalMediaWithDrawer() throws Exception {
        PlusActivity activity = Host.launch(PlusActivity.class, StartApp.launcherIntent());
        Host.run(500);
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        assertEquals(activity.getString(R.string.local_media),
                activity.getActionBar().getTitle().toString());
        assertEquals(3, drawer.getCount());
        assertEquals(activity.getString(R.string.local_media), entry(drawer, 0));
        assertEquals("Facebook", entry(drawer, 1));
        assertEquals("Flickr (beta)", entry(drawer, 2));
    }

    private static String entry(ListView drawer, int position) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }
}
