/*
 * Tests the photo pager opened from a wall of Flickr search results. A tap on tile 28 starts the
 * pager for a result; the full image then loads and a pinch-zoomed image takes a horizontal drag
 * as a pan, not as a page swipe. Nearing the end of the list fetches the feed's next page, and the
 * position plus the new items go back to the wall when the pager closes. touch() builds the
 * multi-pointer MotionEvents that drive the gestures.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.activities.PhotoPagerActivity;
import org.dalvavo.lib.R;
import org.dalvavo.views.CustomViewPager;
import org.dalvavo.views.MyGlSurfaceView;
import org.dalvavo.views.PinchImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** An item of the wall opened in the pager (Flickr search: 30 results to a page). */
@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    @Test
    public void pagerShowsItemSwipesLoadsMoreAndReturnsPosition() throws Exception {
        // The "shortcut" action with query and engine extras runs that search straight away.
        MainActivity main = Host.launch(MainActivity.class, StartApp.launcherIntent()
                .setAction("shortcut").putExtra("query", "star").putExtra("engine", "flickr"));
        MyGlSurfaceView wall = Host.find(main.getWindow().getDecorView(), MyGlSurfaceView.class);
        // 30 items means the first page of results has arrived.
        Host.runUntil("the first page on the wall", () -> wall.getItems().size() == 30);
        // a tap on a tile ends in the wall's callback
        wall.getViewCallback().onImageSelected(wall.getItems().get(28));
        // The pager is started for a result with request code 2.
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, open.requestCode);

        PhotoPagerActivity pager = Host.launch(PhotoPagerActivity.class, open.intent);
        CustomViewPager viewPager = (CustomViewPager) pager.findViewById(R.id.viewPager);
        // The pager opens on the tapped item. Its title is that item's name, "star 29" for
        // position 28.
        assertEquals(28, viewPager.getCurrentItem());
        assertEquals("star 29", pager.getActionBar().getTitle());
        // Pages carry the tag "page-" plus their position.
        View page = viewPager.findViewWithTag("page-28");
        // The subtitle shows the full image's size, width x height, once it has loaded.
        Host.runUntil("the full image and its size",
                () -> "160 x 120".equals(String.valueOf(pager.getActionBar().getSubtitle())));
        PinchImageView image = (PinchImageView) page.findViewById(R.id.imageView);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
        // spread two fingers vertically, then drag one slowly 60 px to the right: the zoomed
        // picture pans and the pager stays on its page
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        // Two fingers go down 40 px apart and move until they are 200 px apart, which zooms the
        // image in. The index shift marks the second pointer's down and up events.
        touch(viewPager, MotionEvent.ACTION_DOWN, x, y - 20);
        touch(viewPager, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y - 20, x, y + 20);
        touch(viewPager, MotionEvent.ACTION_MOVE, x, y - 100, x, y + 100);
        touch(viewPager, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y - 100, x, y + 100);
        touch(viewPager, MotionEvent.ACTION_UP, x, y - 100);
        float[] zoomed = new float[9], panned = new float[9];
        image.getImageMatrix().getValues(zoomed);
        // The pager's scroll offset before the drag, to compare against after it.
        int scrollX = viewPager.getScrollX();
        // One finger drags 60 px right in twelve 5 px moves, each spaced 20 ms apart by touch().
        touch(viewPager, MotionEvent.ACTION_DOWN, x, y);
        for (int dx = 5; dx <= 60; dx += 5) {
            touch(viewPager, MotionEvent.ACTION_MOVE, x + dx, y);
        }
        touch(viewPager, MotionEvent.ACTION_UP, x + 60, y);
        image.getImageMatrix().getValues(panned);
        // The image translation grows by exactly 60, so the zoomed image took the whole drag and
        // the pager did not scroll.
        assertEquals(zoomed[Matrix.MTRANS_X] + 60, panned[Matrix.MTRANS_X], 0.01f);
        assertEquals(scrollX, viewPager.getScrollX());
        assertEquals(28, viewPager.getCurrentItem());
        // two from the end: the feed's next page is added
        Host.runUntil("the next page", () -> viewPager.getAdapter().getCount() == 36);

        // Moving to position 29 brings the last page of the first 30 in view; the title follows to
        // "star 30".
        viewPager.setCurrentItem(29);
        assertEquals("star 30", pager.getActionBar().getTitle());
        // Home finishes the pager with RESULT_OK, and its result intent is handed to the wall as
        // the system would.
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
        // the wall takes the new page and moves to the column of item 29 (3 rows)
        assertEquals(36, wall.getItems().size());
        // With 3 rows, item 29 falls in column 29 / 3 = 9. The test expects 2.2 camera units per
        // column, which gives 19.8.
        assertEquals(2.2f * 9, wall.getCameraX(), 0.001f);
    }

    /** One touch event with a pointer at each x, y pair, 20 ms after the last. */
    static void touch(View view, int action, float... xy) throws InterruptedException {
        // Each x, y pair makes one pointer. An odd trailing value is dropped by the halving.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0, 1, … so each pointer's id equals its index, which the
            // index-shifted actions rely on.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both the current uptime.
        long t = SystemClock.uptimeMillis();
        // The remaining arguments are meta state 0, button state 0, precision 1 on both axes, and
        // device, edge flags, source and flags all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Host.run(20) after each event gives the 20 ms spacing between events.
        Host.run(20);
    }
}
