/*
 * Checks whether the app may write to external storage and, if not, starts the system permission
 * request. It returns true only when the permission is already granted. Otherwise it first shows a
 * rationale dialog when the platform asks for one, requests the permission directly when it does
 * not, and returns false. The user's answer reaches the activity later through its
 * permission-result callback, so callers must not carry on as if the permission were granted.
 */
package org.dalvavo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.dalvavo.lib.R;

public class PermissionHelper {

    /**
     * Request code sent with the permission request, so the activity's result callback can tell
     * this request apart.
     */
    private static final int PERMISSION_REQUEST = 4242;

    public static boolean requestPermissionIfNecessary(final Activity activity) {

        if (!hasWriteStoragePermission(activity)) {
            // Show dialog rationale if should show
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.request_external_storage_permission_title)
                        .setMessage(R.string.request_external_storage_permission_message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> requestPermission(activity))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {})
                        .show();

            } else {
                requestPermission(activity);
            }
            // Returns false whether the rationale was shown or the request was made; pressing
            // cancel in the rationale dialog makes no request at all.
            return false;
        } else {
            return true;
        }
    }

    private static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST);
    }

    private static boolean hasWriteStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

}
