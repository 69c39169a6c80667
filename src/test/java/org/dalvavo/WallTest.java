package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;

import com.android.internal.widget.ActionBarContextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.activities.PagerTest;
import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.stubs.GlStub;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;
import org.dalvavo.views.PinchImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen's wall (MyGlSurfaceView, drawn by GlStub's frames) on the free app's default
 * search, "space" on Google (the stub server's three photos, one column of three rows).
 */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    private static final String EARTH = "space earth at night", GALAXY = "space galaxy spiral purple",
            NEBULA = "space nebula blue";

    @Test
    public void screenshotBroadcastSavesPngOfWall() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class, StartApp.launcherIntent());
        // The folder the app's old cache (DalvaVo/cache) leaves on the device.
        File folder = new File(Environment.getExternalStorageDirectory(), "DalvaVo");
        folder.mkdirs();
        activity.sendBroadcast(new Intent("org.dalvavo.SCREENSHOT"));
        File png = new File(folder, "screenshot1.png");
        Host.runUntil(() -> decode(png) != null, 10000);
        Bitmap picture = decode(png);
        MyGlSurfaceView wall = Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        assertEquals(wall.getWidth(), picture.getWidth());
        assertEquals(wall.getHeight(), picture.getHeight());
    }

    @Test
    public void thumbnailsAppearOnWall() throws Exception {
        MainActivity activity = launchOnWall("grid");
        MyGlSurfaceView wall = Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        ImageItem earth = wall.getItems().get(0), galaxy = wall.getItems().get(1);
        assertTrue(wall.getItems().get(2).textureIndex != -1);
        assertTrue(earth.textureIndex != galaxy.textureIndex);
        // Tiles take the thumbnail's shape: square, and 4:3 (640 x 480) with the height cut.
        assertEquals(1, earth.height, 0.01);
        assertEquals(0.75, galaxy.height, 0.01);

        // a thumbnail of 255 KB, just under the download buffer's 256 KB (a 400 x 300 JPEG, padded)
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String url = "http://localhost:" + Host.serve("image/jpeg", Arrays.copyOf(jpeg.toByteArray(), 255 * 1024)) + "/big.jpg";
        ImageItem big = new ImageItem(new MediaInfo("big", url, url, null));
        wall.addImages(List.of(big), false);
        Host.runUntil("the large thumbnail", () -> big.textureIndex != -1);
        assertEquals(0.75, big.height, 0.01);
    }

    @Test
    public void gridModeZoomsInOnItemAndMovesToNeighbours() throws Exception {
        // with the default settings (fullscreen window), but frames timed by the clock, not vsync
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_vsync", false).commit();
        MainActivity activity = launchOnWall("grid");
        MyGlSurfaceView wall = Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        View image = activity.findViewById(R.id.imageview);
        float browsingZ = wall.getCameraZ();
        Host.tapItem(activity, 0);
        // the wall gets a new surface as the zoom starts (the tap confirmed, no frame drawn yet):
        // with no time gone by since, the camera stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        wall.setVisibility(View.INVISIBLE);
        GlStub.drawFrames();
        wall.setVisibility(View.VISIBLE);
        GlStub.drawFrames();
        assertEquals(browsingZ, wall.getCameraZ(), 0.01);
        Host.runUntil(() -> shown(activity, EARTH) && wall.getVisibility() == View.INVISIBLE, 10000);
        assertEquals("(800 x 800)", actionMode(activity).getSubtitle().toString());
        assertTrue(image.isShown() && wall.getCameraZ() < browsingZ);
        // Grid: a sideways fling finds no next column; a downward one goes to the row below.
        fling(image, -300, 0);
        Host.run(500);
        assertTrue(shown(activity, EARTH));
        fling(image, 0, 300);
        Host.runUntil(() -> shown(activity, GALAXY), 10000);
        assertEquals("(640 x 480)", actionMode(activity).getSubtitle().toString());
        // A tap toggles fullscreen (action bar and action mode hidden), another one leaves it.
        touch(image, 100, 100, 100, 100);
        Host.runUntil(() -> !activity.getActionBar().isShowing() && !actionMode(activity).isShown(), 5000);
        touch(image, 100, 100, 100, 100);
        Host.runUntil(() -> activity.getActionBar().isShowing() && shown(activity, GALAXY), 5000);
        back(activity);
        Host.runUntil(() -> wall.isShown() && !image.isShown() && !actionMode(activity).isShown()
                && wall.getCameraZ() == browsingZ, 5000);
    }

    @Test
    public void listModeFlingsAlongTheListAndOpensSourcePage() throws Exception {
        MainActivity activity = launchOnWall("list");
        View image = activity.findViewById(R.id.imageview);
        Host.tapItem(activity, 1);
        Host.runUntil(() -> shown(activity, GALAXY) && image.isShown(), 10000);
        // List: an upward or downward fling does nothing; sideways ones go along the list.
        fling(image, 0, 300);
        Host.run(500);
        assertTrue(shown(activity, GALAXY));
        fling(image, -300, 0);
        Host.runUntil(() -> shown(activity, NEBULA), 10000);
        fling(image, 300, 0);
        Host.runUntil(() -> shown(activity, GALAXY), 10000);
        clickActionItem(activity, R.id.ref);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Host.wall(activity).get(1).getMediaInfo().getRef(), page.getDataString());
    }

    @Test
    public void slideshowGoesToTheLastItemInFullscreen() throws Exception {
        MainActivity activity = launchOnWall("grid");
        PinchImageView image = (PinchImageView) activity.findViewById(R.id.imageview);
        Host.tapItem(activity, 0);
        Host.runUntil(() -> shown(activity, EARTH), 10000);
        clickActionItem(activity, R.id.slideshow);
        // a slide 5 s (the default) after each full image, the bars hidden throughout
        for (int width : new int[] { 640, 1024 }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            Host.runUntil(() -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width, 10000);
            assertFalse(activity.getActionBar().isShowing());
        }
        // past the last item the show ends and leaves fullscreen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Host.runUntil(() -> activity.getActionBar().isShowing() && shown(activity, NEBULA), 5000);
    }

    /** On the main screen, the watch's buttons (PagerTest.press) act on the open item. */
    @Test
    public void watchRemoteMovesAndRunsSlideshowOnOpenItem() throws Exception {
        MainActivity activity = launchOnWall("grid");
        Host.tapItem(activity, 1);
        Host.runUntil(() -> shown(activity, GALAXY), 10000);
        assertEquals(GALAXY, PagerTest.lastSent().getString(0));
        PagerTest.press(2, 1); // previous
        Host.runUntil(() -> shown(activity, EARTH), 10000);
        PagerTest.press(0, 2); // slideshow on, in fullscreen
        assertEquals(1L, (long) PagerTest.lastSent().getUnsignedIntegerAsLong(1));
        assertFalse(activity.getActionBar().isShowing());
        PagerTest.press(1, 3); // status
        assertEquals(EARTH, PagerTest.lastSent().getString(0));
        assertEquals(1L, (long) PagerTest.lastSent().getUnsignedIntegerAsLong(1));
        PagerTest.press(0, 4); // slideshow off, the bars back
        assertEquals(0L, (long) PagerTest.lastSent().getUnsignedIntegerAsLong(1));
        Host.runUntil(() -> activity.getActionBar().isShowing(), 5000);
        PagerTest.press(3, 5); // next
        Host.runUntil(() -> shown(activity, GALAXY), 10000);
        PagerTest.press(3, 6); // next
        Host.runUntil(() -> shown(activity, NEBULA), 10000);
        assertEquals(NEBULA, PagerTest.lastSent().getString(0));
        PagerTest.press(3, 7); // next on the last item: the watch vibrates, and Back still leaves it
        assertEquals(1L, (long) PagerTest.lastSent().getUnsignedIntegerAsLong(2));
        back(activity);
        Host.runUntil(() -> Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class).isShown()
                && !actionMode(activity).isShown(), 5000);
    }

    /** The free app on its default search in a navigation mode, once the wall has its thumbnails. */
    private static MainActivity launchOnWall(String navigationMode) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("navigation_mode_ics", navigationMode).commit();
        MainActivity activity = Host.launch(MainActivity.class, StartApp.launcherIntent());
        MyGlSurfaceView wall = Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        Host.runUntil(() -> wall.getItems().size() == 3
                && wall.getItems().stream().allMatch(item -> item.textureIndex != -1), 20000);
        assertEquals(EARTH, wall.getItems().get(0).getMediaInfo().getName());
        assertEquals(GALAXY, wall.getItems().get(1).getMediaInfo().getName());
        assertFalse(actionMode(activity).isShown());
        return activity;
    }

    private static void back(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void fling(View view, float dx, float dy) {
        touch(view, 160, 200, 160 + dx, 200 + dy);
    }

    /** A finger put down at one point and lifted at another 40 ms later. */
    private static void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The action mode (caption and actions over an open item). */
    private static ActionBarContextView actionMode(Activity activity) {
        return (ActionBarContextView) activity.getWindow().getDecorView()
                .findViewById(com.android.internal.R.id.action_context_bar);
    }

    /** Whether the action mode shows the item's caption, its full image loaded (no spinner). */
    private static boolean shown(Activity activity, String title) {
        return actionMode(activity).isShown() && title.equals(String.valueOf(actionMode(activity).getTitle()))
                && !actionItems(activity).findItem(R.id.progress).isVisible();
    }

    private static Menu actionItems(Activity activity) {
        ViewGroup bar = actionMode(activity);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        return null;
    }

    private static void clickActionItem(Activity activity, int id) {
        assertTrue(actionItems(activity).findItem(id).isVisible());
        assertTrue(actionItems(activity).performIdentifierAction(id, 0));
    }

    /** The picture in a file, or null while it is missing or half written. */
    private static Bitmap decode(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
