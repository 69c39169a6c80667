/*
 * Tests the free app's main activity under Robolectric: its start-up dialogs and menu items, what
 * exit clears, and the storage permission request with its warnings. Each test starts MainActivity
 * through start(), which prepares the host, runs the launcher intent through the full start-up and
 * gives posted work time to run. Dialogs are found afterwards in ShadowDialog's list of shown
 * dialogs, which keeps every dialog shown during the test, dismissed or not. That is why counts
 * taken after a second start also include dialogs from the first.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.dialogs.AboutDialog;
import org.dalvavo.dialogs.ChangeLogDialog;
import org.dalvavo.dialogs.GetPlusDialog;
import org.dalvavo.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The free app's main screen: dialogs, exit, start-up requests and warnings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Host.prepare() comes before the activity is built. setup() drives the activity to resumed,
     * and Host.run(300) then lets work posted during start-up finish before any test looks at
     * dialogs or started intents.
     */
    static ActivityController<MainActivity> start() throws Exception {
        Host.prepare();
        ActivityController<MainActivity> controller = Robolectric
                .buildActivity(MainActivity.class, StartApp.launcherIntent()).setup();
        Host.run(300);
        return controller;
    }

    /**
     * AlertDialog puts its message text in android.R.id.message. A dialog with no such view gives
     * null, so callers compare with the expected text first to stay null-safe.
     */
    static String message(Dialog dialog) {
        TextView text = (TextView) dialog.findViewById(android.R.id.message);
        return text != null ? text.getText().toString() : null;
    }

    /** The open dialog showing this message, or null. */
    static AlertDialog showing(int message) {
        // Turns the resource id into its text, because dialogs are matched by the message they
        // display, not by class.
        String text = RuntimeEnvironment.getApplication().getString(message);
        // Only dialogs still showing count, and the first match in the order shown wins.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && text.equals(message(d))).findFirst().orElse(null);
    }

    /**
     * Every instance ever shown is counted, whether or not it was dismissed since.
     */
    static long shown(Class<?> dialogClass) {
        return ShadowDialog.getShownDialogs().stream().filter(dialogClass::isInstance).count();
    }

    /**
     * reduce keeps the last element, so this returns the most recently shown dialog of that class.
     * It throws NoSuchElementException if there is none.
     */
    static <T> T latest(Class<T> dialogClass) {
        return ShadowDialog.getShownDialogs().stream().filter(dialogClass::isInstance).map(dialogClass::cast)
                .reduce((a, b) -> b).orElseThrow();
    }

    @Test
    public void aboutWhatsNewHelpAndGetPlus() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // The first start with fresh preferences shows the change log once.
        assertEquals(1, shown(ChangeLogDialog.class));
        // The first activity is torn down and a second one is started. Because the shown-dialog
        // list accumulates, a count still at 1 afterwards means the second start showed no change
        // log.
        controller.pause().stop().destroy();
        activity = start().get();
        assertEquals(1, shown(ChangeLogDialog.class)); // once per version

        shadowOf(activity).clickMenuItem(R.id.item_about);
        // The About dialog fills the version format string with "1.0".
        assertEquals(activity.getString(R.string.dalvavo_version, "1.0"),
                ((TextView) latest(AboutDialog.class).findViewById(R.id.about_version_textview)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.item_help);
        assertNotNull(showing(R.string.help_text));

        while (shadowOf(activity).getNextStartedActivity() != null); // the permission request
        shadowOf(activity).clickMenuItem(R.id.item_get_plus);
        // The positive button of the newest Get Plus dialog has to start an ACTION_VIEW intent for
        // plus_uri.
        latest(GetPlusDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.plus_uri), store.getDataString());
    }

    @Test
    public void exitClearsCacheAndHistoryAsSet() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // One 4 x 4 bitmap is stored in both caches: the temp cache under a URL key and the perm
        // cache under "12". Each getBitmap call here passes a 64 KB scratch buffer.
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        FileCache.getTempCache(activity).putBitmap("http://a/1.jpg", bmp);
        FileCache.getPermCache(activity).putBitmap("12", bmp);
        assertNotNull(FileCache.getTempCache(activity).getBitmap("http://a/1.jpg", new byte[64 * 1024]));
        // commit() writes synchronously, so the preference is already set before the activity
        // exits.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("clear_history_on_exit", true).commit();
        PreferencesTest.saveQuery(activity, "cat");

        // state saved (the system may bring the activity back): nothing is cleared
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The state was saved before this destroy, so it starts no clearing service and the
        // history still holds "cat".
        controller.destroy();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(PreferencesTest.saved(activity, "cat"));

        controller = start();
        activity = controller.get();
        // A back press needs both the down and the up event before the activity finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The search history is already gone once destroy returns. The cache, however, is cleared
        // by a service.
        assertFalse(PreferencesTest.saved(activity, "cat"));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ClearCacheService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service, so the captured intent is run here with
        // flags 0 and start id 1.
        Robolectric.buildService(ClearCacheService.class, service).create().startCommand(0, 1);
        // Polls up to 100 times with Host.run(50) between checks, until the temp entry is gone.
        for (int i = 0; i < 100 && FileCache.getTempCache(activity).getBitmap("http://a/1.jpg", new byte[64 * 1024]) != null; i++) {
            Host.run(50);
        }
        assertNull(FileCache.getTempCache(activity).getBitmap("http://a/1.jpg", new byte[64 * 1024]));
        assertNotNull(FileCache.getPermCache(activity).getBitmap("12", new byte[64 * 1024])); // local thumbnails stay
    }

    @Test
    public void permissionRequestAndWarnings() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // With the permission not granted, the first start requests WRITE_EXTERNAL_STORAGE
        // directly.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // a search runs, then the network and the storage go away
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connectivity, and the unmounted state reads as no
        // storage.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Pausing and resuming makes the activity check again, and both warnings are then showing
        // at the same time.
        controller.pause().resume();
        Host.run(100);
        assertNotNull(showing(R.string.no_storage));
        assertNotNull(showing(R.string.no_connectivity));
        controller.pause().stop().destroy();

        // after a refusal the system asks for a reason first: the request follows the user's OK
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set, start-up shows the explanation dialog and requests nothing
        // until its OK button is clicked.
        activity = start().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        showing(R.string.request_external_storage_permission_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
