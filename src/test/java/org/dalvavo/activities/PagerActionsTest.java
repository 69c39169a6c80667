/*
 * Opens the photo pager from the main screen's wall on a chosen search result, then checks what
 * each action bar action leaves behind: saved files, started intents, the wallpaper, toasts, the
 * wake lock and the message sent to the watch. open gets there as a device would. It launches the
 * main activity shortcut-style, selects an item on the wall, starts the pager from the intent the
 * main activity recorded and waits until that page's spinner is gone. menu, click and chosen then
 * read the pager's action bar and the activities it starts.
 */
package org.dalvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ActionMenuView;

import java.io.File;
import java.time.Duration;

import org.dalvavo.Host;
import org.dalvavo.StartApp;
import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.stubs.StubServer;
import org.dalvavo.views.MyGlSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The pager's actions on a search result opened from the wall. */
@RunWith(RobolectricTestRunner.class)
public class PagerActionsTest {

    /** The pager opened from the wall on item pos of a search, its full image loaded (or a video's page). */
    static PhotoPagerActivity open(String query, String engine, int pos) throws Exception {
        // Granted before launch because saving and sharing write into external storage's download
        // folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The "shortcut" action with query and engine extras starts the main screen on that search
        // instead of the default one.
        MainActivity main = Host.launch(MainActivity.class, StartApp.launcherIntent()
                .setAction("shortcut").putExtra("query", query).putExtra("engine", engine));
        MyGlSurfaceView wall = Host.find(main.getWindow().getDecorView(), MyGlSurfaceView.class);
        Host.runUntil("the results on the wall", () -> wall.getItems().size() > pos);
        // Calls the wall's selection callback directly rather than tapping; the main activity
        // answers by starting the pager.
        wall.getViewCallback().onImageSelected(wall.getItems().get(pos));
        // Robolectric only records started activities, so the recorded intent is launched here by
        // hand.
        PhotoPagerActivity pager = Host.launch(PhotoPagerActivity.class, shadowOf(main).getNextStartedActivity());
        // Each page is tagged "page-" plus its position; its progress bar going GONE means the
        // full image or video page has loaded.
        Host.runUntil("the page loaded", () -> pager.pager.findViewWithTag("page-" + pos)
                .findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return pager;
    }

    static Menu menu(Activity activity) {
        return Host.find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    /** Picks a shown item of the pager's action bar menu (or of a sub-menu). */
    static void click(Activity activity, int id) {
        assertTrue(menu(activity).findItem(id).isVisible());
        assertTrue(menu(activity).performIdentifierAction(id, 0));
    }

    /** The intent a chooser was started for. */
    static Intent chosen(Activity activity) {
        // Takes the chooser off the started-activity queue; the intent offered for choosing is its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static Bitmap read(Activity activity, Uri uri) throws Exception {
        return BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
    }

    @Test
    public void saveThenOpen() throws Exception {
        PhotoPagerActivity pager = open("space", "google", 0);
        MediaInfo earth = pager.items.get(0).getMediaInfo();
        File saved = earth.getFullImageFile(pager);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "download"), saved.getParentFile());
        // The same item reads Download before saving and Open after it, so the title change
        // signals that the save finished.
        assertEquals(pager.getString(R.string.download), menu(pager).findItem(R.id.save_or_download).getTitle());
        click(pager, R.id.save_or_download);
        Host.runUntil("the image saved", () -> pager.getString(R.string.open)
                .equals(menu(pager).findItem(R.id.save_or_download).getTitle()));
        assertEquals(800, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // Clicked again, the same item now opens the saved file with ACTION_VIEW rather than
        // downloading.
        click(pager, R.id.save_or_download);
        Intent view = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(800, read(pager, view.getData()).getWidth());
    }

    /** A download whose connection drops partway leaves no file: the menu still offers to download. */
    @Test
    public void droppedDownloadLeavesNoFile() throws Exception {
        PhotoPagerActivity pager = open("space", "google", 0);
        File saved = pager.items.get(0).getMediaInfo().getFullImageFile(pager);
        String failed = pager.getString(R.string.error_while_saving_image);
        // A static field on the stub server shared by every test, so the finally block puts back
        // -1 whatever happens; otherwise later tests would still get dropped connections.
        StubServer.dropAfter = 5000;
        try {
            click(pager, R.id.save_or_download);
            Host.runUntil("the download failed", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(saved.exists());
            assertEquals(pager.getString(R.string.download), menu(pager).findItem(R.id.save_or_download).getTitle());
        } finally {
            StubServer.dropAfter = -1;
        }
    }

    @Test
    public void shareWallpaperUseAsAndSourcePage() throws Exception {
        // Item 1, the galaxy photo, is 640 x 480 in full, hence the width and height checked
        // below.
        PhotoPagerActivity pager = open("space", "google", 1);
        MediaInfo galaxy = pager.items.get(1).getMediaInfo();
        click(pager, R.id.share_link);
        Intent link = chosen(pager);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals(galaxy.getFullUrl(), link.getStringExtra(Intent.EXTRA_TEXT));

        // the image is saved first, then sent as the FileProvider's content URI
        click(pager, R.id.share_attachment);
        // Saving runs first, so the test waits for a start to be recorded; peek leaves it in the
        // queue for chosen to take.
        Host.runUntil("the image saved", () -> shadowOf(pager).peekNextStartedActivity() != null);
        Intent image = chosen(pager);
        assertEquals("image/jpeg", image.getType());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(640, read(pager, stream).getWidth());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        click(pager, R.id.set_as_more);
        Intent useAs = chosen(pager);
        assertEquals(Intent.ACTION_ATTACH_DATA, useAs.getAction());
        assertEquals(stream, useAs.getData());

        click(pager, R.id.set_as);
        WallpaperManager wallpaper = WallpaperManager.getInstance(pager);
        // Polled rather than checked at once; 480 is the galaxy photo's full height.
        Host.runUntil("the wallpaper set", () -> shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertEquals(480, shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());

        click(pager, R.id.ref);
        Intent page = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(galaxy.getRef(), page.getDataString());
    }

    @Test
    public void playVideo() throws Exception {
        PhotoPagerActivity pager = open("rocket", "youtube", 0);
        // The first rocket result on YouTube is a video, so there is no image to save and the item
        // is hidden.
        assertFalse(menu(pager).findItem(R.id.save_or_download).isVisible());
        pager.pager.findViewWithTag("page-0").findViewById(R.id.playVideoButton).performClick();
        Intent video = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(pager.items.get(0).getMediaInfo().getFullUrl(), video.getDataString());
        assertTrue(video.getDataString().startsWith("https://www.youtube.com/watch?v="));
    }

    @Test
    public void slideshowRunsToTheEnd() throws Exception {
        PhotoPagerActivity pager = open("space", "google", 0);
        click(pager, R.id.slideshow);
        assertFalse(pager.getActionBar().isShowing());
        for (int i = 1; i <= 2; i++) {
            // 5100 ms is just past the 5 s default slide interval, so each step advances one page,
            // as the index check confirms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
            assertEquals(i, pager.pager.getCurrentItem());
        }
        assertTrue(pager.slideshow.running);
        // From the last of the three items, one more interval ends the show: the bars return, the
        // wake lock is released and the watch gets 0, the slideshow-off value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertFalse(pager.slideshow.running);
        assertTrue(pager.getActionBar().isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0L, (long) PagerTest.lastSent().getUnsignedIntegerAsLong(1));
    }
}
