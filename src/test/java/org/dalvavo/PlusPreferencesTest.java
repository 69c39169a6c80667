package org.dalvavo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.dalvavo.activities.Preferences;
import org.dalvavo.models.feeds.facebook.FacebookHolder;
import org.dalvavo.models.feeds.flickr.FlickrHolder;
import org.dalvavo.plus.PlusActivity;
import org.dalvavo.plus.R;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 8 in the plus app: Facebook and Flickr logout from the preferences. */
@RunWith(PlusTestRunner.class)
public class PlusPreferencesTest {

    @Test
    public void facebookLogout() throws Exception {
        PlusActivity plus = Host.launch(PlusActivity.class, StartApp.launcherIntent());
        ((ListView) plus.findViewById(R.id.drawer_list)).performItemClick(null, 1, 0); // Facebook: signs in
        Host.run(100);
        assertTrue(FacebookHolder.get().isSessionValid());
        Preferences activity = Host.launch(Preferences.class, new Intent());
        PreferencesTest.click(activity, "fb_logout");
        PreferencesTest.runUntilToast(activity.getString(R.string.fb_logged_out));
        assertFalse(FacebookHolder.get().isSessionValid());
    }

    @Test
    public void flickrLogout() throws Exception {
        Preferences activity = Host.launch(Preferences.class, new Intent());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("flickr_token", "t")
                .putString("flickr_secret", "s").putString("flickr_user", "me").commit();
        assertNotNull(FlickrHolder.getFlickrApi(activity));
        PreferencesTest.click(activity, "flickr_logout");
        PreferencesTest.runUntilToast(activity.getString(R.string.flickr_logged_out));
        assertNull(FlickrHolder.getFlickrApi(activity));
    }
}
