package org.dalvavo.misc;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderUtils {

    /**
     * A content: URI other apps may read once granted, served by the app's FileProvider
     * ("<package>.fileprovider").
     */
    public static Uri getShareableUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
