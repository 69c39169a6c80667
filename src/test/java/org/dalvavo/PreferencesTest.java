/*
 * Tests the preferences screen: clearing the cache and the search history, the round-corner and
 * slideshow sliders, the watch app install and the settings that ask for a restart. It also tests
 * the download folder picker it opens. Confirmation dialogs are answered through confirm(). The
 * static saved() and saveQuery() read and write the app's recent-suggestions provider, and other
 * test classes reuse them to seed and check the search history.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.dalvavo.activities.Preferences;
import org.dalvavo.activities.SelectFolderActivity;
import org.dalvavo.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The preferences screen and the download folder picker it opens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Clicks OK on the newest dialog, whatever it is, then Host.run(100) lets the work it posts
     * run.
     */
    static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
    }

    @Test
    public void clearCacheAndHistory() throws Exception {
        Preferences activity = Host.launch(Preferences.class, new Intent());
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Seeds a URL-keyed temp entry and a perm entry keyed "12", plus one saved query.
        FileCache.getTempCache(activity).putBitmap("http://a/1.jpg", bmp);
        FileCache.getPermCache(activity).putBitmap("12", bmp);
        assertNotNull(FileCache.getTempCache(activity).getBitmap("http://a/1.jpg", new byte[64 * 1024]));
        saveQuery(activity, "cat");

        // Unlike the exit path, clearing the cache from here empties the perm cache as well; both
        // lookups below return null.
        Host.clickPreference(activity, "clear_cache_now");
        confirm();
        // The cache clear reports with a toast only after a delay, so the test waits for it.
        Host.runUntil("the toast", () -> ShadowToast.showedToast(activity.getString(R.string.cache_cleared)));
        assertNull(FileCache.getTempCache(activity).getBitmap("http://a/1.jpg", new byte[64 * 1024]));
        assertNull(FileCache.getPermCache(activity).getBitmap("12", new byte[64 * 1024]));

        Host.clickPreference(activity, "clear_suggestions");
        confirm();
        // Clearing the history shows its toast at once, with no waiting needed.
        assertEquals(activity.getString(R.string.search_history_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(saved(activity, "cat"));
    }

    @Test
    public void downloadFolderPicker() throws Exception {
        Preferences prefs = Host.launch(Preferences.class, new Intent());
        Host.clickPreference(prefs, "select_download_folder");
        // The folder preference starts SelectFolderActivity, and the same intent is launched twice
        // below.
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        assertEquals(SelectFolderActivity.class.getName(), intent.getComponent().getClassName());
        File root = Environment.getExternalStorageDirectory();
        File pictures = new File(root, "Pictures"), saved = new File(pictures, "Saved");
        // Pictures exists before the picker lists its folders; Saved does not exist yet.
        pictures.mkdirs();
        SelectFolderActivity activity = Host.launch(SelectFolderActivity.class, intent);
        TextView current = (TextView) activity.findViewById(R.id.current_folder_textview);
        ListView list = (ListView) activity.findViewById(R.id.folders_listview);
        // The picker starts at the external storage root.
        assertEquals(root.getAbsolutePath(), current.getText().toString());

        // browse into Pictures, make a folder there, choose it
        list.performItemClick(null, row(list, pictures), 0);
        // Clicking a row moves into that folder and updates the current-path label.
        assertEquals(pictures.getAbsolutePath(), current.getText().toString());
        activity.findViewById(R.id.new_folder_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) shadowOf(dialog).getView()).setText("Saved");
        // OK on the new-folder dialog creates the typed name inside the current folder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertTrue(saved.isDirectory());
        // getView builds a fresh row for Saved; its select button saves the path and finishes the
        // picker.
        list.getAdapter().getView(row(list, saved), null, list).findViewById(R.id.select_folder_button).performClick();
        assertEquals(saved.getAbsolutePath(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("download_folder", null));
        assertTrue(activity.isFinishing());

        // storage whose root cannot be listed: Back closes the picker
        assertTrue(root.renameTo(new File(root.getPath() + "-gone")));
        // After the root is renamed away, the picker cannot list anything, yet Back still finishes
        // it.
        SelectFolderActivity unlisted = Host.launch(SelectFolderActivity.class, intent);
        unlisted.onBackPressed();
        assertTrue(unlisted.isFinishing());
    }

    /** The folder's row in the picker's list. */
    static int row(ListView list, File folder) {
        // Finds the row by File.equals over every adapter item. A folder that is not listed fails
        // the test with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (folder.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(folder + " not listed");
    }

    @Test
    public void roundCornersAndSlideshowDuration() throws Exception {
        Preferences activity = Host.launch(Preferences.class, new Intent());
        // The label follows the seek bar at once: progress 7 shows the formatted size 7. OK stores
        // 7 and shows the restart toast.
        Host.clickPreference(activity, "round_rect_size");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.round_rect_seekbar)).setProgress(7);
        assertEquals(activity.getString(R.string.round_rect_size, 7),
                ((TextView) dialog.findViewById(R.id.round_rect_textview)).getText().toString());
        confirm();
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(activity).getInt("round_rect_size", 0));
        assertEquals(activity.getString(R.string.restart_app), ShadowToast.getTextOfLatestToast());

        // The slideshow dialog reuses the round-corner layout ids. Progress 4 shows "7 s" and is
        // stored as 7000 ms.
        Host.clickPreference(activity, "slideshow_duration");
        dialog = ShadowDialog.getLatestDialog();
        TextView text = (TextView) dialog.findViewById(R.id.round_rect_textview);
        assertEquals("5 s", text.getText().toString());
        ((SeekBar) dialog.findViewById(R.id.round_rect_seekbar)).setProgress(4);
        assertEquals("7 s", text.getText().toString());
        confirm();
        assertEquals(7000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("slideshow_duration", 0));
    }

    @Test
    public void watchAppInstallAndRestartSettings() throws Exception {
        Preferences activity = Host.launch(Preferences.class, new Intent());
        // The install opens a VIEW intent at the watch vendor's update activity, with a .pbw file
        // as its data.
        Host.clickPreference(activity, "install_watchapp");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.getpebble.android.ui.UpdateActivity", intent.getComponent().getClassName());
        assertTrue(intent.getDataString().endsWith(".pbw"));
        // With activity checking on, a start whose intent no activity resolves fails, so the
        // second click takes the not-installed path and its toast.
        shadowOf(activity.getApplication()).checkActivities(true); // a host without the Pebble app
        Host.clickPreference(activity, "install_watchapp");
        assertEquals(activity.getString(R.string.official_pebble_app_not_installed), ShadowToast.getTextOfLatestToast());

        // Resets the toasts so each restart toast below is known to come from the click just
        // before it.
        ShadowToast.reset();
        Host.clickPreference(activity, "square_ratio");
        assertEquals(activity.getString(R.string.restart_app), ShadowToast.getTextOfLatestToast());
        // Reading with default true and getting false shows the stored value is off after the
        // click.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("square_ratio", true));
        ShadowToast.reset();
        Host.clickPreference(activity, "rows_number");
        // Choosing row count item 1 also asks for a restart.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Host.run(100);
        assertEquals(activity.getString(R.string.restart_app), ShadowToast.getTextOfLatestToast());
    }

    /** Whether the app's recent-suggestions provider holds the query. */
    static boolean saved(Context context, String query) {
        // Matches rows whose query column equals the text exactly. More than zero rows means it is
        // saved.
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://"
                + context.getString(R.string.suggestion_provider) + "/suggestions"), null, "query = ?",
                new String[] { query }, null)) {
            return c.getCount() > 0;
        }
    }

    /** Saves a query as a search does, and waits for it: it is written on a thread of its own. */
    static void saveQuery(Context context, String query) throws InterruptedException {
        // MODE must match the provider's own mode for the provider to accept the write.
        new SearchRecentSuggestions(context, context.getString(R.string.suggestion_provider), MySuggestionProvider.MODE).saveRecentQuery(query, null);
        // Polls up to 100 times, sleeping 50 ms each time, so about 5 s, and then asserts the
        // query is saved.
        for (int i = 0; i < 100 && !saved(context, query); i++) {
            Thread.sleep(50);
        }
        assertTrue(saved(context, query));
    }
}
