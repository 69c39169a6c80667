/*
 * Tests the plus app's local media screens under Robolectric. Activities are mostly built through
 * start, which calls Host.prepare and records each controller so finish can tear it down after the
 * test. Host.media puts the DeviceMedia files on external storage and scans them into the media
 * store stub before PlusActivity or SelectPhotoActivity starts. The wall is checked as a list of
 * name strings through wall and assertWall, which keep running the main looper because albums and
 * items load in the background. value queries the media store by display name to check rows after
 * rescans, rotations and deletions.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvavo.activities.HideAlbumsActivity;
import org.dalvavo.activities.PhotoPagerActivity;
import org.dalvavo.activities.Preferences;
import org.dalvavo.activities.SelectPhotoActivity;
import org.dalvavo.models.feeds.AlbumInfo;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.plus.PlusActivity;
import org.dalvavo.plus.R;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The plus app's local media on the photos and videos of
 * DeviceMedia: DCIM/Camera holds IMG_0001.jpg (taken 2023-05-01, EXIF turned 90 degrees),
 * IMG_0002.jpg (2023-06-01), sunset.png (2023-04-01) and VID_0003.avi; Movies/Animations holds a
 * video only.
 */
@RunWith(PlusTestRunner.class)
public class LocalMediaTest {

    /**
     * Controllers of the activities made through start. Newest is at index 0, so finish tears them
     * down in the reverse order of starting.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    /**
     * The application's resolver. Here it reaches the media store stub that Host.prepare registers
     * for MediaStore.AUTHORITY.
     */
    private ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void finish() {
        for (ActivityController<?> controller : controllers) {
            // Runs each recorded activity from resumed down to destroyed, newest first.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Host.prepare comes before building. Within a test it resets the thumbnail workers and pool
     * only when the application has changed, and it installs the media store stub only once, so
     * calling it again after Host.media keeps the scanned rows.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        Host.prepare();
        // setup() creates, starts, resumes and shows the activity, as a launch from the system
        // would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(0, controller);
        return controller;
    }

    private PlusActivity startPlus() throws Exception {
        // The media must be on storage and scanned before the activity starts, because the album
        // list is read from the media store when it loads.
        Host.media();
        return start(PlusActivity.class, StartApp.launcherIntent()).get();
    }

    /** Waits until the wall shows these items ("name" or "name (count)" for albums). */
    private static void assertWall(Activity activity, String... expected) throws Exception {
        try {
            // Polls for at most 10 s. The loop in Host.runUntil checks between 48 ms runs of the
            // looper and its GL frames.
            Host.runUntil(() -> wall(activity).equals(Arrays.asList(expected)), 10000);
        } catch (AssertionError e) {
            // A timeout from runUntil names only "the condition". Asserting again reports the
            // expected and actual lists instead. If the wall has matched by this moment, the test
            // goes on.
            assertEquals(Arrays.asList(expected), wall(activity));
        }
    }

    private static List<String> wall(Activity activity) {
        List<String> names = new ArrayList<String>();
        for (ImageItem item : Host.wall(activity)) {
            MediaInfo info = item.getMediaInfo();
            // Albums get their count appended: an AlbumInfo named Camera with count 3 gives
            // "Camera (3)". Media items give their bare name.
            names.add(info.getName() + (info instanceof AlbumInfo ? " (" + ((AlbumInfo) info).getCount() + ")" : ""));
        }
        return names;
    }

    /**
     * Returns the first wall item whose name matches, and fails the test when none does.
     */
    private static ImageItem item(Activity activity, String name) {
        for (ImageItem item : Host.wall(activity)) {
            if (item.getMediaInfo().getName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " not on the wall");
    }

    /** What a tap on a wall item does when the wall leaves no zoom to do (albums, pager, picking). */
    private static void open(Activity activity, String name) {
        MyGlSurfaceView wall = Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        // Calls the wall's selection callback directly instead of a touch. The returned true means
        // the callback handled the item.
        assertTrue(wall.getViewCallback().onImageSelected(item(activity, name)));
    }

    /** A column of the media store's row for a file name; null without a row. */
    private String value(Uri table, String name, String column) {
        // Matches rows by _display_name and reads only the asked column. Try-with-resources closes
        // the cursor.
        try (Cursor cursor = resolver.query(table, new String[] { column }, "_display_name = ?",
                new String[] { name }, null)) {
            // Only the first matching row counts. An empty result gives null, which tests use to
            // show that a row was deleted.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static void back(Activity activity) {
        // Only the key-down event is sent. The activity is expected to act on it without a
        // matching key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static Dialog latestDialog() {
        // Robolectric's most recently shown dialog. Tests compare it by identity to tell a new
        // dialog from an earlier one.
        return ShadowDialog.getLatestDialog();
    }

    /** The plus app starts on local media, with its navigation drawer. */
    @Test
    public void startListsImageAlbumsThenVideoOnlyAlbumsWithImageCounts() throws Exception {
        PlusActivity activity = startPlus();
        assertEquals(activity.getString(R.string.local_media), activity.getActionBar().getTitle());
        // The drawer lists local media first, then Facebook and Flickr.
        assertEquals(Arrays.asList(activity.getString(R.string.local_media), "Facebook", "Flickr (beta)"),
                Host.drawerEntries(activity));
        // Camera holds a video too; its count is its images'. "Animations" sorts first by name.
        assertWall(activity, "Camera (3)", "Animations (1)");
    }

    @Test
    public void albumShowsImagesThenVideosInChosenOrderAndBackReturnsToAlbums() throws Exception {
        PlusActivity activity = startPlus();
        assertWall(activity, "Camera (3)", "Animations (1)");
        open(activity, "Camera");
        // The default order: date taken, newest first.
        assertWall(activity, "IMG_0002.jpg", "IMG_0001.jpg", "sunset.png", "VID_0003.avi");
        assertEquals("Camera", activity.getActionBar().getTitle());
        // The video stays on the wall after the three images and carries content type 1.
        assertEquals(1, item(activity, "VID_0003.avi").getMediaInfo().getContentType());
        // The wall item reports the 90 degrees taken from IMG_0001.jpg's EXIF.
        assertEquals(90, item(activity, "IMG_0001.jpg").getMediaInfo().getOrientation());
        back(activity);
        assertWall(activity, "Camera (3)", "Animations (1)");
    }

    @Test
    public void myMediaDialogFromLocalButtonAndMenuLeadsToLocalAlbums() throws Exception {
        PlusActivity activity = startPlus();
        assertWall(activity, "Camera (3)", "Animations (1)");
        open(activity, "Animations");
        // Animations holds only its video, so opening it shows one item.
        assertWall(activity, "bouncing ball.avi");
        activity.findViewById(R.id.local_button).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ListAdapter entries = dialog.getListView().getAdapter();
        // This dialog offers local media and Flickr, without the drawer's Facebook entry.
        assertEquals(Arrays.asList(activity.getString(R.string.local_media), "Flickr (beta)"),
                Arrays.asList(entries.getItem(0).toString(), entries.getItem(1).toString()));
        // Choosing local media leaves the Animations album and shows the albums again.
        shadowOf(dialog).clickOnItem(0);
        assertWall(activity, "Camera (3)", "Animations (1)");
        // The menu item opens it too; with the drawer (which lists local media) the menu hides
        // the item, and home toggles the drawer.
        shadowOf(activity).clickMenuItem(R.id.item_local);
        // The menu item shows a second dialog, different from the one already clicked.
        assertTrue(latestDialog() != dialog && latestDialog().isShowing());
        assertFalse(Host.optionsMenu(activity).findItem(R.id.item_local).isVisible());
    }

    @Test
    public void sortDialogAndHiddenAlbumsChangeTheListOnReturn() throws Exception {
        Host.media();
        ActivityController<PlusActivity> main = start(PlusActivity.class, StartApp.launcherIntent());
        PlusActivity activity = main.get();
        assertWall(activity, "Camera (3)", "Animations (1)");
        open(activity, "Camera");
        assertWall(activity, "IMG_0002.jpg", "IMG_0001.jpg", "sunset.png", "VID_0003.avi");

        // Opening preferences pauses and stops the main activity, as when the user leaves it.
        PreferenceActivity preferences = preferences(main);
        Host.clickPreference(preferences, "sort_albums");
        Dialog sort = latestDialog();
        ((ListView) sort.findViewById(R.id.sort_criteria_list)).performItemClick(null, 0, 0);
        // Criterion 0 together with the ascending radio gives the by-name order checked below.
        sort.findViewById(R.id.sort_asc_radio).performClick();
        ((AlertDialog) sort).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returning to the main screen re-reads the sort setting, so the open album is reordered.
        main.restart().resume();
        // By name, ascending; videos still follow the images.
        assertWall(activity, "IMG_0001.jpg", "IMG_0002.jpg", "sunset.png", "VID_0003.avi");
        back(activity);
        assertWall(activity, "Camera (3)", "Animations (1)");

        Host.clickPreference(preferences(main), "hide_albums");
        // Robolectric only records started intents. The next one must be built into
        // HideAlbumsActivity by hand.
        Intent hide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HideAlbumsActivity hideAlbums = start(HideAlbumsActivity.class, hide).get();
        // The albums list is the content view's first child.
        ListView albums = (ListView) ((ViewGroup) hideAlbums.findViewById(android.R.id.content)).getChildAt(0);
        // Two rows, one for each album: Camera and Animations.
        assertEquals(2, albums.getCount());
        View camera = albums.getAdapter().getView(0, null, albums);
        assertEquals("Camera", ((TextView) camera.findViewById(android.R.id.text1)).getText().toString());
        shadowOf(albums).performItemClick(0);
        // Clicking the Camera row clears its check box. An unchecked album is hidden on the wall
        // after the restart below.
        assertFalse(((android.widget.CheckBox) albums.getAdapter().getView(0, null, albums)
                .findViewById(android.R.id.checkbox)).isChecked());
        main.restart().resume();
        assertWall(activity, "Animations (1)");
    }

    /** Opens the Preferences screen from the menu, the main screen going to the background. */
    private static PreferenceActivity preferences(ActivityController<PlusActivity> main) {
        // clickMenuItem only records the Preferences intent. The activity is then built from that
        // intent.
        shadowOf(main.get()).clickMenuItem(R.id.item_preferences);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    @Test
    public void rescanClearsCachesAndReloadsAlbumsAndCameraItemAsksForCamera() throws Exception {
        PlusActivity activity = startPlus();
        assertWall(activity, "Camera (3)", "Animations (1)");
        // A bitmap placed in the permanent cache should be gone after the rescan clears the
        // caches.
        FileCache cache = FileCache.getPermCache(activity);
        cache.putBitmap("1", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Copying a PNG raises Camera's image count from 3 to 4. Deleting the video changes no
        // image count but must remove its video row.
        Files.copy(new File(camera, "sunset.png").toPath(), new File(camera, "sunset2.png").toPath());
        new File(camera, "VID_0003.avi").delete();

        shadowOf(activity).clickMenuItem(R.id.item_rescan);
        // The rescan shows a progress dialog titled "scanning" while it runs.
        assertEquals(activity.getString(R.string.scanning), shadowOf(latestDialog()).getTitle());
        assertWall(activity, "Camera (4)", "Animations (1)");
        assertFalse(latestDialog().isShowing());
        // The 256 KB byte array passed to getBitmap is a buffer. A null result means the cached
        // entry was removed.
        assertNull(cache.getBitmap("1", new byte[256 * 1024]));
        assertNull(value(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_0003.avi", "_id"));

        // The setting is read when the menu is made again, as onResume has it made.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_cam", true).commit();
        // Committing show_cam alone leaves the existing menu unchanged.
        assertFalse(Host.optionsMenu(activity).findItem(R.id.item_camera).isVisible());
        activity.invalidateOptionsMenu();
        // Gives the looper time to rebuild the menu after invalidateOptionsMenu.
        Host.run(100);
        assertTrue(Host.optionsMenu(activity).findItem(R.id.item_camera).isVisible());
        shadowOf(activity).clickMenuItem(R.id.item_camera);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The camera item sends a CAMERA_BUTTON broadcast. Only the latest broadcast is checked.
        assertEquals("android.intent.action.CAMERA_BUTTON", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void pickingAnImageOrVideoReturnsItsMediaUri() throws Exception {
        Host.media();
        // Two cases: GET_CONTENT for images picks IMG_0001.jpg, and PICK for videos picks
        // VID_0003.avi.
        for (String[] pick : new String[][] { { Intent.ACTION_GET_CONTENT, "image/*", "IMG_0001.jpg" },
                { Intent.ACTION_PICK, "video/*", "VID_0003.avi" } }) {
            Intent intent = new Intent(pick[0]).setType(pick[1]).addCategory(Intent.CATEGORY_DEFAULT);
            // Resolves the intent against the manifest, so the test checks that
            // SelectPhotoActivity is the registered handler.
            ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertEquals(SelectPhotoActivity.class.getName(), handler.activityInfo.name);
            SelectPhotoActivity activity = start(SelectPhotoActivity.class,
                    intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name)).get();
            assertWall(activity, "Camera (3)", "Animations (1)");
            open(activity, "Camera");
            assertWall(activity, "IMG_0002.jpg", "IMG_0001.jpg", "sunset.png", "VID_0003.avi");
            open(activity, pick[2]);
            // Picking a media item ends the activity with RESULT_OK at once.
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Uri uri = shadowOf(activity).getResultIntent().getData();
            Uri table = pick[1].startsWith("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // The result is the table URI with the row's _id appended. For example, id 5 in the
            // images table gives that URI followed by /5.
            assertEquals(Uri.withAppendedPath(table, value(table, pick[2], "_id")), uri);
        }
    }

    /** Rotate and delete from the pager the main screen opens ("new" navigation, the default). */
    @Test
    public void rotateAndDeleteFromPager() throws Exception {
        PlusActivity activity = startPlus();
        assertWall(activity, "Camera (3)", "Animations (1)");
        open(activity, "Camera");
        assertWall(activity, "IMG_0002.jpg", "IMG_0001.jpg", "sunset.png", "VID_0003.avi");
        open(activity, "IMG_0001.jpg");
        // With "new" navigation, opening an image starts the pager for a result. Its intent is
        // started by hand.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        PhotoPagerActivity pager = start(PhotoPagerActivity.class, started.intent).get();
        assertEquals("IMG_0001.jpg", pager.getActionBar().getTitle());

        // JPEG: the EXIF orientation turns from 90 to 180 degrees, and the media store follows.
        File jpeg = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        // Rotating right adds 90 degrees: EXIF 90 becomes 180.
        shadowOf(pager).clickMenuItem(R.id.rotate_right);
        // Rotation runs behind a progress dialog. Its closing marks the end of the work.
        Host.runUntil(() -> !latestDialog().isShowing(), 10000);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180,
                new ExifInterface(jpeg.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("180", value(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_0001.jpg", "orientation"));

        // PNG: the pixels are turned and written again; the thumbnail is made anew from them.
        File png = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/sunset.png");
        long id = Long.parseLong(value(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "sunset.png", "_id"));
        // Asks for the mini thumbnail first, so one exists before the rotation and must be made
        // again afterwards.
        MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        ((android.support.v4.view.ViewPager) pager.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Page 2 is sunset.png in the newest-first order: IMG_0002, IMG_0001, sunset.
        assertEquals("sunset.png", pager.getActionBar().getTitle());
        shadowOf(pager).clickMenuItem(R.id.rotate_right);
        Host.runUntil(() -> !latestDialog().isShowing(), 10000);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(png.getPath(), bounds);
        // Width and height swap after a quarter turn, giving 450 by 800 pixels.
        assertEquals(Arrays.asList(450, 800), Arrays.asList(bounds.outWidth, bounds.outHeight));
        Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        // The new thumbnail is portrait too, 216 by 384, so it was made from the turned pixels.
        assertEquals(Arrays.asList(216, 384), Arrays.asList(thumb.getWidth(), thumb.getHeight()));

        // Delete: file and media store row go, the page goes, and so does the wall's item.
        shadowOf(pager).clickMenuItem(R.id.delete_confirm);
        // delete_confirm deletes at once; no confirmation dialog is clicked here.
        assertFalse(png.exists());
        assertNull(value(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "sunset.png", "_id"));
        // With sunset.png's page gone, the pager moves to the next page, the video.
        Host.runUntil(() -> "VID_0003.avi".equals(pager.getActionBar().getTitle()), 10000);
        pager.finish();
        // Hands the pager's result back to the main activity, as the system does when the pager
        // finishes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
        assertWall(activity, "IMG_0002.jpg", "IMG_0001.jpg", "VID_0003.avi");
    }

    /** Rotate and delete on the main screen's wall in grid navigation: a tap zooms in on the item. */
    @Test
    public void rotateAndDeleteFromMainScreen() throws Exception {
        Host.media();
        // Grid navigation must be stored before the activity starts, since a tap then zooms
        // instead of opening the pager.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("navigation_mode_ics", "grid").commit();
        PlusActivity activity = start(PlusActivity.class, StartApp.launcherIntent()).get();
        assertWall(activity, "Camera (3)", "Animations (1)");
        open(activity, "Camera");
        assertWall(activity, "IMG_0002.jpg", "IMG_0001.jpg", "sunset.png", "VID_0003.avi");
        // Index 0 is the first column and top row, IMG_0002.jpg. In tapItem, index / 3 gives the
        // column and index % 3 gives the row.
        Host.tapItem(activity, 0);
        // The camera's move ends in onImageShown, which loads the full image over the wall.
        Host.runUntil(() -> activity.findViewById(R.id.imageview).getVisibility() == View.VISIBLE, 10000);

        // Left from upright: the EXIF orientation wraps round to 270 degrees.
        File jpeg = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0002.jpg");
        activity.findViewById(R.id.rotate_button).performClick();
        // Entry 0 of the rotate dialog turns the image left.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        Host.runUntil(() -> !latestDialog().isShowing(), 10000);
        // Left from an upright image is 0 minus 90 degrees, which wraps round to 270.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270,
                new ExifInterface(jpeg.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("270", value(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_0002.jpg", "orientation"));

        activity.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background, so the test waits for the file to disappear.
        Host.runUntil(() -> !jpeg.exists(), 10000);
        assertNull(value(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_0002.jpg", "_id"));
        assertWall(activity, "IMG_0001.jpg", "sunset.png", "VID_0003.avi");
        // Once the item is gone, the full image over the wall is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageview).getVisibility());
    }
}
