package org.dalvavo.misc;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.dalvavo.FileCache;

/**
 * Media store updates for local media. Ids are the MediaStore row ids the local items carry as
 * their thumbnail URL.
 */
public class MediaStoreUtils {

    public static void deleteImage(Context context, String id) {
        context.getContentResolver().delete(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)), null, null);
    }

    public static void deleteVideo(Context context, String id) {
        context.getContentResolver().delete(ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)), null, null);
    }

    /**
     * Has the media scanner read the file again, e.g. its new EXIF orientation.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }

    /**
     * Drops the stored thumbnails of an image whose pixels or orientation changed: the media
     * store's, which it makes again on the next request, and the copy in the app's permanent
     * cache, keyed by the id.
     */
    public static void updateThumbnails(Context context, String id) {
        context.getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Thumbnails.IMAGE_ID + " = ?", new String[] { id });
        FileCache.getPermCache(context).delete(id);
    }
}
