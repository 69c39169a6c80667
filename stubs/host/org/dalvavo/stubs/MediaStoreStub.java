// Stand-in for the device's media store, the content provider of authority "media" (Robolectric's
// own MediaStore has no bucket ids or thumbnails), and for the media scanner that fills it.
// Images and videos are rows of a small in-memory SQLite database with the columns the app reads;
// a query's selection is wrapped in parentheses as the real provider does, so the app's
// "1=1) GROUP BY (bucket_id" selections group by bucket. Thumbnails (openTypedAssetFile with a
// size, as ContentResolver.loadThumbnail and MediaStore's getThumbnail ask) are made from the file
// on first request (a video's: its first Motion-JPEG frame), kept as JPEG files with a row each in
// the thumbnails tables, and dropped with their rows. scan() reads files or folders into the store
// as the media scanner does, also for the MEDIA_MOUNTED broadcast an app sends to ask for a rescan
// (answered with MEDIA_SCANNER_FINISHED) and for MediaScannerConnection.scanFile (MediaScannerStub).
package org.dalvavo.stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

public class MediaStoreStub extends ContentProvider {

    /** File name endings the scanner takes, each followed by its MIME type. */
    static final String[] TYPES = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "jpe", "image/jpeg",
            "png", "image/png", "gif", "image/gif", "webp", "image/webp", "bmp", "image/bmp",
            "avi", "video/avi", "mp4", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm",
            "mkv", "video/x-matroska" };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[] { "images", "video" }) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " _data TEXT UNIQUE, _display_name TEXT, mime_type TEXT, _size INTEGER,"
                    + " date_added INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0,"
                    + " bucket_id INTEGER, bucket_display_name TEXT)");
        }
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER,"
                + " kind INTEGER, _data TEXT, width INTEGER, height INTEGER)");
        db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " video_id INTEGER, kind INTEGER, _data TEXT, width INTEGER, height INTEGER)");
        return true;
    }

    /** The table of content://media/external/{images,video}/{media,thumbnails}[/id]. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !path.get(1).matches("images|video")
                || !path.get(2).matches("media|thumbnails")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return path.get(2).equals("media") ? path.get(1)
                : path.get(1).equals("images") ? "thumbnails" : "videothumbnails";
    }

    /** The row id of an item URI as a condition, and the caller's selection in parentheses. */
    private static String where(Uri uri, String selection) {
        String where = selection == null ? null : "(" + selection + ")";
        if (uri.getPathSegments().size() > 3) {
            where = where == null ? "_id = ?" : "_id = ? AND " + where;
        }
        return where;
    }

    /** The values of where(uri, selection)'s parameters: the item URI's row id first. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() <= 3) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String where = where(uri, selection);
        return db.rawQuery("SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                + " FROM " + table(uri) + (where == null ? "" : " WHERE " + where)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] { "mime_type" }, null, null, null)) {
            return uri.getPathSegments().size() > 3 && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    /** Deleting media rows deletes their thumbnails too; deleting thumbnails deletes their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri), where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        boolean thumbnails = table.endsWith("thumbnails");
        try (Cursor cursor = db.query(table, new String[] { thumbnails ? "_data" : "_id" }, where,
                args, null, null, null)) {
            while (cursor.moveToNext()) {
                if (thumbnails) {
                    new File(cursor.getString(0)).delete();
                } else {
                    boolean images = table.equals("images");
                    delete(images ? MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI
                            : MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            (images ? "image_id" : "video_id") + " = ?",
                            new String[] { String.valueOf(cursor.getLong(0)) });
                }
            }
        }
        return db.delete(table, where, args);
    }

    /** An image's or video's own file, read-only, as an app that is handed its URI reads it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] { "_data" }, null, null, null)) {
            if (uri.getPathSegments().size() < 4 || !cursor.moveToFirst()) {
                throw new FileNotFoundException("No row for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * The thumbnail of an image or video, fitting the size asked in ContentResolver.EXTRA_SIZE;
     * with no size, the file itself (openFile).
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE);
        String table = table(uri);
        if (size == null) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        if (table.endsWith("thumbnails") || uri.getPathSegments().size() < 4) {
            throw new FileNotFoundException("No thumbnail of " + uri);
        }
        File file = thumbnail(table, ContentUris.parseId(uri), size);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private synchronized File thumbnail(String table, long id, Point size)
            throws FileNotFoundException {
        String thumbnails = table.equals("images") ? "thumbnails" : "videothumbnails";
        String owner = (table.equals("images") ? "image_id" : "video_id") + " = ? AND kind = ?";
        int kind = size.x <= 96 && size.y <= 96 ? MediaStore.Images.Thumbnails.MICRO_KIND
                : MediaStore.Images.Thumbnails.MINI_KIND;
        String[] ownerArgs = { String.valueOf(id), String.valueOf(kind) };
        try (Cursor cursor = db.rawQuery("SELECT _data FROM " + thumbnails + " WHERE " + owner, ownerArgs)) {
            if (cursor.moveToFirst() && new File(cursor.getString(0)).exists()) {
                return new File(cursor.getString(0));
            }
        }
        String data;
        try (Cursor cursor = db.rawQuery("SELECT _data FROM " + table + " WHERE _id = ?",
                new String[] { String.valueOf(id) })) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No " + table + " row " + id);
            }
            data = cursor.getString(0);
        }
        Bitmap picture = table.equals("images") ? BitmapFactory.decodeFile(data) : firstFrame(data);
        if (picture == null) {
            throw new FileNotFoundException("No picture in " + data);
        }
        float scale = Math.min(1f, Math.min((float) size.x / picture.getWidth(),
                (float) size.y / picture.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                Math.max(1, Math.round(picture.getHeight() * scale)), true);
        File dir = new File(getContext().getCacheDir(), "media-thumbnails");
        dir.mkdirs();
        File file = new File(dir, table + "-" + id + "-" + kind + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        db.delete(thumbnails, owner, ownerArgs);
        ContentValues values = new ContentValues();
        values.put(table.equals("images") ? "image_id" : "video_id", id);
        values.put("kind", kind);
        values.put("_data", file.getPath());
        values.put("width", thumb.getWidth());
        values.put("height", thumb.getHeight());
        db.insert(thumbnails, null, values);
        return file;
    }

    /** The first picture of a Motion-JPEG video: the bytes from its first JPEG start marker. */
    private static Bitmap firstFrame(String path) {
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            for (int i = 0; i + 2 < bytes.length; i++) {
                if ((bytes[i] & 0xff) == 0xff && (bytes[i + 1] & 0xff) == 0xd8
                        && (bytes[i + 2] & 0xff) == 0xff) {
                    return BitmapFactory.decodeByteArray(bytes, i, bytes.length - i);
                }
            }
        } catch (IOException e) {
            // no picture
        }
        return null;
    }

    /**
     * Reads a file, or every file of a folder and its subfolders (hidden ones and those holding a
     * .nomedia file left out), into the store as the media scanner does: a new image or video gets
     * a row, a known one has its row brought up to date, and rows of files gone from the folder
     * are dropped. Returns the row's URI for an image or video file, else null.
     */
    public static Uri scan(Context context, File file) {
        ContentResolver resolver = context.getContentResolver();
        if (!file.isDirectory()) {
            return file.isFile() ? scanFile(resolver, file) : null;
        }
        for (Uri table : new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
            try (Cursor cursor = resolver.query(table, new String[] { "_id", "_data" },
                    "_data LIKE ?", new String[] { file.getPath() + "/%" }, null)) {
                while (cursor.moveToNext()) {
                    if (!new File(cursor.getString(1)).exists()) {
                        resolver.delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                    }
                }
            }
        }
        scanFolder(resolver, file);
        return null;
    }

    private static void scanFolder(ContentResolver resolver, File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                scanFolder(resolver, file);
            } else if (file.isFile()) {
                scanFile(resolver, file);
            }
        }
    }

    private static Uri scanFile(ContentResolver resolver, File file) {
        String name = file.getName(), mime = null;
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (int i = 0; i < TYPES.length; i += 2) {
            if (TYPES[i].equals(ext)) {
                mime = TYPES[i + 1];
            }
        }
        if (mime == null) {
            return null;
        }
        Uri table = mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("mime_type", mime);
        values.put("_size", file.length());
        File dir = file.getParentFile();
        values.put("bucket_id", dir.getPath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", dir.getName());
        long taken = file.lastModified();
        if (mime.startsWith("image/")) {
            int orientation = 0;
            try {
                ExifInterface exif = new ExifInterface(file.getPath());
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                }
                if (exif.getDateTimeOriginal() > 0) {
                    taken = exif.getDateTimeOriginal();
                }
            } catch (IOException | RuntimeException e) {
                // no EXIF
            }
            values.put("orientation", orientation);
        }
        values.put("datetaken", taken);
        try (Cursor cursor = resolver.query(table, new String[] { "_id" }, "_data = ?",
                new String[] { file.getPath() }, null)) {
            if (cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        }
        values.put("date_added", System.currentTimeMillis() / 1000);
        return resolver.insert(table, values);
    }

    /**
     * Has the media scanner answer the MEDIA_MOUNTED broadcast (data: the folder's file: URI) that
     * apps send to ask for a rescan: the folder is scanned, then MEDIA_SCANNER_FINISHED is sent.
     */
    public static void registerScanner(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan(context, new File(intent.getData().getPath()));
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, intent.getData()));
            }
        }, filter);
    }
}
