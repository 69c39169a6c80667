/*
 * Walks the Facebook source in PlusActivity from the drawer through three levels: people, one
 * person's albums, and an album's photos with paging. It then climbs back up with the back key and
 * logs out through the logout preference. The show helper waits until both the action-bar title
 * and the wall's item names match.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.activities.Preferences;
import org.dalvavo.models.feeds.facebook.FacebookHolder;
import org.dalvavo.plus.PlusActivity;
import org.dalvavo.plus.R;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Facebook sign-in, people, albums, photos, back up the levels, logout. */
@RunWith(PlusTestRunner.class)
public class FacebookTest {

    @Test
    public void signInBrowsePeopleAlbumsPhotosBackAndLogOut() throws Exception {
        PlusActivity activity = Host.launch(PlusActivity.class, StartApp.launcherIntent());
        // Items are read from the GL wall view found in the decor view, and selection and paging
        // are driven through its view callback.
        MyGlSurfaceView wall = Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        Host.clickDrawerEntry(activity, "Facebook");
        show(activity, wall, "Facebook", "Sam Taylor", "Ada Lovelace", "Ben Carter");
        // Index 1 is Ada Lovelace, whose albums replace the people list.
        wall.getViewCallback().onImageSelected(wall.getItems().get(1));
        show(activity, wall, "Ada Lovelace", "City", "Mountain", "Star");
        // Index 2 is the Star album, whose first page holds 25 photos.
        wall.getViewCallback().onImageSelected(wall.getItems().get(2));
        Host.runUntil("the album's first page", () -> wall.getItems().size() == 25);
        assertEquals("Star", activity.getActionBar().getTitle().toString());
        // the wall asks for more at its end
        wall.getViewCallback().onMoreImagesRequested();
        // The second page adds 11 photos to make 36, and the last one is named "star 36".
        Host.runUntil("the album's next page", () -> wall.getItems().size() == 36);
        assertEquals("star 36", wall.getItems().get(35).getMediaInfo().getName());

        // Each back key climbs one level, to the album list and then to the people, restoring the
        // earlier title and items.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        show(activity, wall, "Ada Lovelace", "City", "Mountain", "Star");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        show(activity, wall, "Facebook", "Sam Taylor", "Ada Lovelace", "Ben Carter");

        shadowOf(activity).clickMenuItem(R.id.item_preferences);
        Preferences preferences = Host.launch(Preferences.class, shadowOf(activity).getNextStartedActivity());
        // After logout the toast confirms it and the session is no longer valid.
        Host.clickPreference(preferences, "fb_logout");
        Host.runUntil("the logout", () -> preferences.getString(R.string.fb_logged_out).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(FacebookHolder.get().isSessionValid());
    }

    /** Waits until the wall shows the given title and items. */
    private static void show(PlusActivity activity, MyGlSurfaceView wall, String title, String... names)
            throws InterruptedException {
        Host.runUntil(title, () -> {
            List<String> shown = new ArrayList<String>();
            // A copy is iterated, so a change to the wall's list during the loop does not disturb
            // it.
            for (ImageItem item : new ArrayList<ImageItem>(wall.getItems())) {
                shown.add(item.getMediaInfo().getName());
            }
            return title.equals(activity.getActionBar().getTitle().toString()) && shown.equals(List.of(names));
        });
    }
}
