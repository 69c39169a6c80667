package org.dalvavo.misc;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.views.ImageItem;

/**
 * Runs the pager's image loads on two pools of their own, so quick thumbnail loads never wait
 * behind full image downloads, and neither waits behind other AsyncTasks.
 */
public class ImageLoadingTaskExecutor {

    private static ImageLoadingTaskExecutor instance;

    private final ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(3);
    private final ExecutorService fullImageExecutor = Executors.newFixedThreadPool(2);

    public static synchronized ImageLoadingTaskExecutor getInstance() {
        if (instance == null) {
            instance = new ImageLoadingTaskExecutor();
        }
        return instance;
    }

    /**
     * Stops the threads; loads not started yet are dropped. The next getInstance makes new pools.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.thumbnailExecutor.shutdownNow();
            instance.fullImageExecutor.shutdownNow();
        }
        instance = null;
    }

    public void executeThumbnailTask(AsyncTask<ImageItem, ?, ?> task, ImageItem item) {
        task.executeOnExecutor(thumbnailExecutor, item);
    }

    public void executeFullImageTask(AsyncTask<MediaInfo, ?, ?> task, MediaInfo mediaInfo) {
        task.executeOnExecutor(fullImageExecutor, mediaInfo);
    }
}
