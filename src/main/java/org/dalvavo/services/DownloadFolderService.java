/*
 * Picks and stores the folder used for downloads. getAvailableDefaultFolders offers a shared
 * download folder plus app-specific picture folders. saveDownloadFolder and getDownloadFolder keep
 * the choice in default shared preferences under "download_folder". getAllowedRootFolder bounds
 * where a user may browse, and one instance is shared through getInstance.
 */
package org.dalvavo.services;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFolderService {
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static DownloadFolderService instance;

    public List<File> getAvailableDefaultFolders(Context context) {
        List<File> result = new ArrayList<>();
        result.add(new File(Environment.getExternalStorageDirectory(), "download/"));
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context,
                Environment.DIRECTORY_PICTURES);
        // getExternalFilesDirs can return null entries for storage that is not currently
        // available, so those are skipped.
        for (File externalFilesDir : externalFilesDirs) {
            if (externalFilesDir != null) {
                result.add(externalFilesDir);
            }
        }

        return result;
    }

    public File getAllowedRootFolder() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // For example "/storage/emulated/0" gives "/storage/", so other volumes under /storage are
        // reachable; otherwise, e.g. "/mnt/sdcard", the parent "/mnt" is used.
        if (externalStorageDirectory.getAbsolutePath().startsWith("/storage/")) {
            return new File("/storage/");
        }
        return externalStorageDirectory.getParentFile();
    }

    public void saveDownloadFolder(Context context, File file) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("download_folder", file.getAbsolutePath()).commit();
    }

    public File getDownloadFolder(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("download_folder", null);
        if (path != null) {
            return new File(path);
        }
        // Without a saved choice the default is the same path as the first entry of
        // getAvailableDefaultFolders.
        return new File(Environment.getExternalStorageDirectory(), "download/");
    }

    public static DownloadFolderService getInstance() {
        if (instance == null) {
            instance = new DownloadFolderService();
        }
        return instance;
    }
}
