package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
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

/** Job 5: an item of the wall opened in the pager (Flickr search: 30 results to a page). */
@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    @Test
    public void pagerShowsItemSwipesLoadsMoreAndReturnsPosition() throws Exception {
        MainActivity main = Host.launch(MainActivity.class, StartApp.launcherIntent()
                .setAction("shortcut").putExtra("query", "star").putExtra("engine", "flickr"));
        MyGlSurfaceView wall = Host.find(main.getWindow().getDecorView(), MyGlSurfaceView.class);
        Host.runUntil("the first page on the wall", () -> wall.getItems().size() == 30);
        // a tap on a tile ends in the wall's callback
        wall.getViewCallback().onImageSelected(wall.getItems().get(28));
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, open.requestCode);

        PhotoPagerActivity pager = Host.launch(PhotoPagerActivity.class, open.intent);
        CustomViewPager viewPager = (CustomViewPager) pager.findViewById(R.id.viewPager);
        assertEquals(28, viewPager.getCurrentItem());
        assertEquals("star 29", pager.getActionBar().getTitle());
        View page = viewPager.findViewWithTag("page-28");
        Host.runUntil("the full image and its size",
                () -> "160 x 120".equals(String.valueOf(pager.getActionBar().getSubtitle())));
        PinchImageView image = (PinchImageView) page.findViewById(R.id.imageView);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
        // two from the end: the feed's next page is added
        Host.runUntil("the next page", () -> viewPager.getAdapter().getCount() == 36);

        viewPager.setCurrentItem(29);
        assertEquals("star 30", pager.getActionBar().getTitle());
        shadowOf(pager).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
        // the wall takes the new page and moves to the column of item 29 (3 rows)
        assertEquals(36, wall.getItems().size());
        assertEquals(2.2f * 9, wall.getCameraX(), 0.001f);
    }
}
