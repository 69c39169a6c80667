// Stand-in for the device's media scanner service behind MediaScannerConnection.scanFile: each path
// is read into the media store stand-in (MediaStoreStub.scan) and the caller's listener gets the
// row's URI. A Robolectric shadow, named in src/test/resources/robolectric.properties.
package org.dalvavo.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerStub {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            android.net.Uri uri = MediaStoreStub.scan(context, new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
