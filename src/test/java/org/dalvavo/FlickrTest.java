/*
 * Runs the Flickr source in PlusActivity. The drawer entry opens a WebView sign-in dialog,
 * browsing it completes the sign-in, and the wall then shows the user's photostream entry and the
 * contacts. The test opens two photostreams and checks that a one-page stream asks for nothing
 * more. It goes back each time and logs out through Preferences. names reads the wall's item
 * names.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.activities.Preferences;
import org.dalvavo.models.feeds.flickr.FlickrHolder;
import org.dalvavo.plus.PlusActivity;
import org.dalvavo.plus.R;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Flickr sign-in (OAuth in a WebView), photostreams, logout. */
@RunWith(PlusTestRunner.class)
public class FlickrTest {

    @Test
    public void signInBrowsePhotostreamsAndLogOut() throws Exception {
        PlusActivity activity = Host.launch(PlusActivity.class, StartApp.launcherIntent());
        MyGlSurfaceView wall = Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        Host.clickDrawerEntry(activity, "Flickr (beta)");
        // The dialog counts only once it holds the WebView with the sign-in page.
        Host.runUntil("the sign-in page", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.webView1) != null);
        Dialog signIn = ShadowDialog.getLatestDialog();
        // Browsing the WebView through the sign-in closes the dialog, and a toast then names the
        // user.
        Host.browse((WebView) signIn.findViewById(R.id.webView1));
        assertFalse(signIn.isShowing());
        Host.runUntil("the sign-in", () -> "Logged as sam_taylor".equals(ShadowToast.getTextOfLatestToast()));

        // The user's own photostream comes first, then the contacts in reply order, as
        // FlickrFriendListFeed builds them.
        List<String> contacts = List.of("My photostream", "ada_l", "ben_c");
        Host.runUntil("you and your contacts", () -> names(wall).equals(contacts));
        wall.getViewCallback().onImageSelected(wall.getItems().get(0));
        // Item 0 opens the user's own photostream: 16 photos, starting with "cat in garden black".
        Host.runUntil("your photostream", () -> names(wall).size() == 16 && names(wall).get(0).equals("cat in garden black"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.runUntil("back to the contacts", () -> names(wall).equals(contacts));
        wall.getViewCallback().onImageSelected(wall.getItems().get(1));
        // Item 1, ada_l, opens that contact's photostream with 17 photos.
        Host.runUntil("a contact's photostream", () -> names(wall).size() == 17 && names(wall).get(0).equals("cat on sofa"));
        // one page (100 to a page): at the wall's end no further page is asked for
        wall.getViewCallback().onMoreImagesRequested();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_search).getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.runUntil("back to the contacts", () -> names(wall).equals(contacts));

        shadowOf(activity).clickMenuItem(R.id.item_preferences);
        Preferences preferences = Host.launch(Preferences.class, shadowOf(activity).getNextStartedActivity());
        Host.clickPreference(preferences, "flickr_logout");
        Host.runUntil("the logout", () -> preferences.getString(R.string.flickr_logged_out).equals(ShadowToast.getTextOfLatestToast()));
        // After logout FlickrHolder returns no API object for the activity.
        assertNull(FlickrHolder.getFlickrApi(activity));
    }

    private static List<String> names(MyGlSurfaceView wall) {
        List<String> names = new ArrayList<String>();
        // A copy is iterated, so a change to the wall's list during the loop does not disturb it.
        for (ImageItem item : new ArrayList<ImageItem>(wall.getItems())) {
            names.add(item.getMediaInfo().getName());
        }
        return names;
    }
}
