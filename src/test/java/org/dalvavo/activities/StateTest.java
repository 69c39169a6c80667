package org.dalvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.dalvavo.Host;
import org.dalvavo.StartApp;
import org.dalvavo.lib.R;
import org.dalvavo.models.ImageGrabber;
import org.dalvavo.models.ThumbnailPool;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen and the pager keep their state when the device turns (the activity is
 * recreated) and when the process is restarted (a new activity gets the saved state, statics gone).
 */
@RunWith(RobolectricTestRunner.class)
public class StateTest {

    static void turn(ActivityController<?> controller) {
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
    }

    /** The state saved as the activity goes to the background, before its process is ended. */
    static Bundle saved(ActivityController<?> controller) {
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        return state;
    }

    /** A finger put down at one point and lifted at another. */
    static void touch(View view, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, 200, 0));
    }

    @Test
    public void mainScreenKeepsSearchItemsAndPosition() throws Exception {
        Host.prepare();
        Intent shortcut = StartApp.launcherIntent().setAction("shortcut").putExtra("query", "star")
                .putExtra("engine", "flickr");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shortcut).setup();
        Host.runUntil("the first page", () -> Host.wall(controller.get()).size() == 30);
        CharSequence title = controller.get().getActionBar().getTitle();
        ImageItem first = Host.wall(controller.get()).get(0);
        // a drag to the end of the wall: the next (last) page is added
        MyGlSurfaceView wall = Host.find(controller.get().getWindow().getDecorView(), MyGlSurfaceView.class);
        touch(wall, 600, 100);
        Host.runUntil("the next page", () -> Host.wall(controller.get()).size() == 36);
        Host.run(500);
        float cameraX = wall.getCameraX();
        assertNotEquals(0, cameraX, 0.1f);

        turn(controller);
        wall = Host.find(controller.get().getWindow().getDecorView(), MyGlSurfaceView.class);
        assertEquals(36, wall.getItems().size());
        assertSame(first, wall.getItems().get(0));
        assertEquals(cameraX, wall.getCameraX(), 0.001f);
        assertEquals(title, controller.get().getActionBar().getTitle());

        Bundle state = saved(controller);
        ImageGrabber.destroy();
        ThumbnailPool.destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shortcut).setup(state).get();
        Host.runUntil("the search again", () -> Host.wall(again).size() == 30);
        assertEquals(first.getMediaInfo().getFullUrl(), Host.wall(again).get(0).getMediaInfo().getFullUrl());
        assertEquals(title, again.getActionBar().getTitle());
    }

    @Test
    public void pagerKeepsPositionAndFullscreen() throws Exception {
        ActivityController<PhotoPagerActivity> controller = PagerTest.pager();
        controller.get().pager.setCurrentItem(2);
        View image = controller.get().pager.findViewWithTag("page-2").findViewById(R.id.imageView);
        touch(image, 100, 100);
        Host.run(500);
        assertFalse(controller.get().getActionBar().isShowing());

        turn(controller);
        PhotoPagerActivity pager = controller.get();
        assertEquals(2, pager.pager.getCurrentItem());
        assertEquals("c", pager.getActionBar().getTitle());
        assertFalse(pager.getActionBar().isShowing());

        // A new process has no items to page through (the wall hands them over in memory): the
        // pager closes on the wall.
        Bundle state = saved(controller);
        PhotoPagerActivity.sharedData = null;
        assertTrue(Robolectric.buildActivity(PhotoPagerActivity.class, pager.getIntent()).create(state).get().isFinishing());
    }
}
