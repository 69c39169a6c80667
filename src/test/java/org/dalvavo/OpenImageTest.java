/*
 * Checks that an image sent with ACTION_VIEW opens in ViewPhotoActivity from three sources: a file
 * Uri, a FileProvider content Uri and a media store Uri. It also checks that a missing file shows
 * a toast and closes the screen. writeImage puts a real PNG on external storage and view() wraps a
 * Uri in the intent that another app would send. Loading happens off the test's call path, so each
 * check polls before asserting.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.dalvavo.activities.PhotoPagerActivity;
import org.dalvavo.activities.ViewPhotoActivity;
import org.dalvavo.lib.R;
import org.dalvavo.misc.FileProviderUtils;
import org.dalvavo.stubs.MediaStoreStub;
import org.dalvavo.views.PinchImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An image another app sends (ACTION_VIEW of image/*) opens in ViewPhotoActivity. */
@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {

    /** A real PNG of the given size, written where another app would keep it. */
    public static File writeImage(String name, int width, int height) throws Exception {
        // The host is prepared first so that the external storage directory exists and resolves.
        Host.prepare();
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so quality 100 only satisfies the signature. The decoded image
            // keeps exactly the width and height given here.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Intent view(Uri uri) {
        // The read-grant flag is what lets the receiving activity open content Uris.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void viewPhotoOpensFileAndContentUris() throws Exception {
        File file = writeImage("sent.png", 60, 40);
        // Asks the package manager which activities handle the intent; both the viewer and the
        // pager must be registered for it.
        List<String> handlers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view(Uri.fromFile(file)), 0).stream()
                .map(r -> r.activityInfo.name).collect(Collectors.toList());
        assertTrue(handlers.contains(ViewPhotoActivity.class.getName()));
        assertTrue(handlers.contains(PhotoPagerActivity.class.getName()));

        // as a file, as another app shares it, and as a gallery hands on its media store row
        for (Uri uri : new Uri[] { Uri.fromFile(file),
                FileProviderUtils.getShareableUri(RuntimeEnvironment.getApplication(), file),
                MediaStoreStub.scan(RuntimeEnvironment.getApplication(), file) }) {
            // Each Uri gets its own new activity instance.
            ViewPhotoActivity activity = Host.launch(ViewPhotoActivity.class, view(uri));
            PinchImageView image = (PinchImageView) activity.findViewById(R.id.pinch_image_view);
            // Polls up to 100 times with Host.run(50) until the view holds a bitmap.
            for (int i = 0; i < 100 && !image.hasBitmap(); i++) {
                Host.run(50);
            }
            assertEquals(View.VISIBLE, image.getVisibility());
            // A width of 60 matches the 60 x 40 PNG that was written, so the image was decoded at
            // full size.
            assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            assertFalse(activity.isFinishing());
        }

        // an image that cannot be read: a message, and the screen closes
        ViewPhotoActivity activity = Host.launch(ViewPhotoActivity.class, view(Uri.fromFile(new File(file.getParent(), "gone.png"))));
        // Reading the missing file fails on a later pass, so the test polls until the activity
        // finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Host.run(50);
        }
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.unable_to_open_image), ShadowToast.getTextOfLatestToast());
    }
}
