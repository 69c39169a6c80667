package org.dalvavo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dalvavo.activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's wall (MyGlSurfaceView), drawn by GlStub's frames. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    @Test
    public void screenshotBroadcastSavesPngOfWall() throws Exception {
        MainActivity activity = Host.launch(MainActivity.class, StartApp.launcherIntent());
        // The folder the app's old cache (DalvaVo/cache) leaves on the device.
        File folder = new File(Environment.getExternalStorageDirectory(), "DalvaVo");
        folder.mkdirs();
        activity.sendBroadcast(new Intent("org.dalvavo.SCREENSHOT"));
        File png = new File(folder, "screenshot1.png");
        Host.runUntil(() -> decode(png) != null, 10000);
        View wall = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap picture = decode(png);
        assertEquals(wall.getWidth(), picture.getWidth());
        assertEquals(wall.getHeight(), picture.getHeight());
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
