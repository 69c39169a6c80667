// Stand-in for the photos and videos a user keeps on the device: draws a few pictures into folders
// of external storage (DCIM/Camera: two JPEG photos, one turned by its EXIF orientation, a PNG and
// a video; Movies/Animations: a video), the videos being Motion-JPEG AVI files.
package org.dalvavo.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class DeviceMedia {

    private DeviceMedia() {
    }

    /** Draws the samples under root (external storage); returns the files made. */
    public static List<File> make(File root) throws IOException {
        File camera = new File(root, "DCIM/Camera"), movies = new File(root, "Movies/Animations");
        camera.mkdirs();
        movies.mkdirs();
        List<File> files = new ArrayList<File>();
        files.add(jpeg(new File(camera, "IMG_0001.jpg"), 0x1E88E5, 640, 480, 6, "2023:05:01 10:00:00"));
        files.add(jpeg(new File(camera, "IMG_0002.jpg"), 0x43A047, 480, 640, 1, "2023:06:01 10:00:00"));
        files.add(png(new File(camera, "sunset.png"), 0xF4511E, 800, 450, 1680336000000L));
        files.add(avi(new File(camera, "VID_0003.avi"), 0x8E24AA, 5));
        files.add(avi(new File(movies, "bouncing ball.avi"), 0xFDD835, 8));
        return files;
    }

    /** A gradient in the colour with a disc whose place depends on frame (a video's motion). */
    static Bitmap picture(int color, int width, int height, int frame) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, width, height, 0xff000000 | color, Color.BLACK,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        int side = Math.min(width, height);
        canvas.drawCircle(side / 4 + frame * side / 10, height / 3, side / 6, paint);
        canvas.drawRect(0, height - side / 8, width / 2, height, paint);
        return bitmap;
    }

    static File jpeg(File file, int color, int width, int height, int exifOrientation,
            String taken) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(color, width, height, 0).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
        exif.saveAttributes();
        return file;
    }

    static File png(File file, int color, int width, int height, long modified) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(color, width, height, 0).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }

    /** A 160 x 120 Motion-JPEG AVI of the given number of frames at 5 frames a second. */
    static File avi(File file, int color, int frames) throws IOException {
        int width = 160, height = 120;
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteBuffer index = ByteBuffer.allocate(16 * frames).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture(color, width, height, i).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            index.put("00dc".getBytes()).putInt(0x10).putInt(4 + movi.size()).putInt(jpeg.size());
            movi.write(chunk("00dc", jpeg.toByteArray()));
        }
        ByteBuffer avih = le(56).putInt(200000).putInt(0).putInt(0).putInt(0x10).putInt(frames)
                .putInt(0).putInt(1).putInt(0).putInt(width).putInt(height);
        ByteBuffer strh = le(56).put("vids".getBytes()).put("MJPG".getBytes()).putInt(0).putInt(0)
                .putInt(0).putInt(1).putInt(5).putInt(0).putInt(frames).putInt(0).putInt(-1)
                .putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) width)
                .putShort((short) height);
        ByteBuffer strf = le(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
                .putShort((short) 24).put("MJPG".getBytes()).putInt(width * height * 3);
        byte[] hdrl = list("hdrl", chunk("avih", avih.array()),
                list("strl", chunk("strh", strh.array()), chunk("strf", strf.array())));
        byte[] riff = list("AVI ", hdrl, list("movi", movi.toByteArray()), chunk("idx1", index.array()));
        riff[0] = 'R';
        riff[1] = 'I';
        riff[2] = 'F';
        riff[3] = 'F';
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(riff);
        }
        return file;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A RIFF chunk: four-letter id, little-endian size, data padded to an even length. */
    private static byte[] chunk(String id, byte[] data) {
        ByteBuffer chunk = le(8 + data.length + data.length % 2);
        chunk.put(id.getBytes()).putInt(data.length).put(data);
        return chunk.array();
    }

    private static byte[] list(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(type.getBytes());
        for (byte[] part : parts) {
            data.write(part);
        }
        return chunk("LIST", data.toByteArray());
    }
}
