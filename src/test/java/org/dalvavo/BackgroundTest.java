/*
 * Tests the background picker in Preferences end to end under Robolectric. A striped PNG is
 * written to the cache and returned as the result of the pick intent. It is then previewed,
 * blurred by tapping the seek bar and saved as portrait and landscape backgrounds. A second test
 * checks that NativeHelpers.fastblur with radius zero leaves every pixel unchanged. The helpers
 * build the striped bitmap, read its pixels and send touches to the seek bar.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.dalvavo.activities.Preferences;
import org.dalvavo.lib.R;
import org.dalvavo.views.NativeHelpers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The background picker with its blur preview, and the native blur it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** Vertical stripes, 40 pixels wide, in two colours. */
    private static Bitmap stripes(int w, int h) {
        // Stripes make a blur visible, since a bitmap of one colour looks the same blurred. For
        // example x = 85 gives 85 / 40 = 2, even, so red, while x = 40 to 79 are blue.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                bmp.setPixel(x, y, x / 40 % 2 == 0 ? Color.RED : Color.BLUE);
        return bmp;
    }

    private static int[] pixels(Bitmap bmp) {
        // A row-major copy with the stride equal to the width, so bitmaps of equal size compare by
        // Arrays.equals.
        int[] pix = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pix, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return pix;
    }

    private static void touch(SeekBar bar, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Touches the bar at its vertical middle, at horizontal position x, with down time and
        // event time the same instant.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void pickedImageBecomesBlurredBackground() throws Exception {
        Preferences activity = Host.launch(Preferences.class, new Intent());
        // The image is written where the app can read it through a file URI, before the pick
        // result points to it.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripes(400, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.run(100);
        shadowOf(activity.getListView()).clickFirstItemContainingText(activity.getString(R.string.select_bkg));
        // Picking must start a result-returning ACTION_PICK for any image type. Its result is then
        // delivered by hand, carrying the file's URI.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.run(100);
        ImageView preview = dialog.findViewById(R.id.imageView1);
        SeekBar bar = dialog.findViewById(R.id.seekBarBlur);
        // The preview before any blur serves as the sharp reference.
        int[] sharp = pixels(((BitmapDrawable) preview.getDrawable()).getBitmap());
        // A tap at 80% of the bar's width must lift the progress above 3.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.8f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f);
        assertTrue(bar.getProgress() > 3);
        // The label follows the bar through the blur_radius format string.
        assertEquals(activity.getString(R.string.blur_radius, bar.getProgress()),
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        int[] blurred = pixels(((BitmapDrawable) preview.getDrawable()).getBitmap());
        assertEquals(sharp.length, blurred.length);
        // Same size but different pixels, so the preview was redrawn blurred rather than resized.
        assertFalse(Arrays.equals(sharp, blurred));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The bkg_set flag is polled up to 200 times, with Host.run(50) between polls, before the
        // final check.
        for (int i = 0; i < 200 && !PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("bkg_set", false); i++)
            Host.run(50);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("bkg_set", false));
        assertEquals(activity.getString(R.string.bkg_success), ShadowToast.getTextOfLatestToast());
        Bitmap port = BitmapFactory.decodeStream(activity.openFileInput("bkg_port.png"));
        Bitmap land = BitmapFactory.decodeStream(activity.openFileInput("bkg_land.png"));
        assertNotNull(port);
        assertNotNull(land);
        // The portrait output is taller than wide and the landscape one wider than tall, from the
        // same 400 by 300 source.
        assertTrue(port.getWidth() < port.getHeight());
        assertTrue(land.getWidth() > land.getHeight());
    }

    @Test
    public void blurOfRadiusZeroKeepsThePixels() {
        Bitmap bmp = stripes(120, 30);
        // Radius zero must return the same pixels in the same order.
        assertTrue(Arrays.equals(pixels(bmp), pixels(NativeHelpers.fastblur(bmp, 0))));
    }
}
