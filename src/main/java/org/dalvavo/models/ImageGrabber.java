/*
 * Turns queued thumbnail requests into rounded, labelled thumbnail bitmaps on a pool of background
 * worker threads, and writes fetched source images to file caches on a separate low-priority
 * thread. Callers obtain the single shared instance through getInstance(Activity) and hand items
 * to requestImage, which puts them on the fifo queue that every worker blocks on. A worker loads
 * the source image from the media store, from a URL or from a cache, draws it through
 * createThumbnail, and passes the result back with item.setThumbnail. Fetched bitmaps go onto
 * bitmapsToBeCached, which the cacher thread drains. When no image is obtained, a RetryRunnable is
 * posted on uiHandler, and it re-queues the item while its tries count stays positive. destroy
 * interrupts every thread and empties both queues.
 */
package org.dalvavo.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.dalvavo.FileCache;
import org.dalvavo.activities.Preferences;
import org.dalvavo.lib.R;
import org.dalvavo.misc.BitmapUtils;
import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.misc.OrientationUtils;
import org.dalvavo.models.feeds.AlbumInfo;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.feeds.local.AlbumImageInfo;
import org.dalvavo.models.feeds.local.LocalAlbumInfo;
import org.dalvavo.views.ImageItem;

public class ImageGrabber {
    /**
     * Worker counts chosen in launchWorkerThreads: four or more processors get 8 workers, an
     * Eclair device that is not Honeycomb gets 2, and every other device gets 4.
     */
    private static final int N_WORKER_THREADS = 4;
    private static final int N_WORKER_THREADS_ECLAIR = 2;
    private static final int N_WORKER_THREADS_HC = 4;
    private static final int N_WORKER_QUAD_CORE = 8;

    /**
     * Thread priorities on Java's 1 (MIN_PRIORITY) to 10 scale, so workers run above the cacher
     * but below normal priority.
     */
    private static final int CACHER_THREAD_PRIO = Thread.MIN_PRIORITY;
    private static final int GRABBER_THREAD_PRIO_ECLAIR = 2;
    private static final int GRABBER_THREAD_PRIO = 4;

    /**
     * Single shared instance; getInstance creates it once, and destroy clears it so the next
     * getInstance(Activity) builds new threads.
     */
    private static ImageGrabber instance;
    public Context context;
    List<ImageGrabberThread> workerThreads;
    ThumbnailGenerator thumbnailGenerator;
    CacherThread cacherThread;
    /**
     * Unbounded queue of items waiting for a worker; requestImage adds an item here at most once
     * while its requested flag stays set.
     */
    LinkedBlockingQueue<ImageItem> fifo = new LinkedBlockingQueue<ImageItem>();
    /**
     * Unbounded queue of bitmaps waiting for the cacher thread to write them.
     */
    LinkedBlockingQueue<CacherThread.CacheData> bitmapsToBeCached = new LinkedBlockingQueue<CacherThread.CacheData>();
    /**
     * While true, workers stop taking items and poll the flag every 250 ms; requests keep piling
     * up in fifo.
     */
    private boolean paused = false;
    /**
     * Created on the thread that builds the instance, so retries posted from workers run on that
     * thread's looper.
     */
    Handler uiHandler;
    private Bitmap playBitmap;

    /**
     * Builds the thumbnail generator and handler first, then starts all threads, because the
     * worker constructors read preferences, assets and resources through context.
     */
    private ImageGrabber(Activity context) {
        this.context = context;

        thumbnailGenerator = new ThumbnailGenerator(context);
        uiHandler = new Handler();
        workerThreads = new LinkedList<ImageGrabberThread>();

        launchWorkerThreads();
    }

    /**
     * On later calls only the context is swapped, so the running threads are reused and their
     * preferences and resources stay as read at start.
     */
    public static synchronized ImageGrabber getInstance(Activity context) {
        if (instance == null) {
            instance = new ImageGrabber(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public static synchronized ImageGrabber getInstance() {
        return instance;
    }

    /**
     * Stops the threads before dropping the instance, so a new instance never shares the old
     * queues with running workers.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.stop();
        }
        instance = null;
    }

    /**
     * Pauses processing of requested images.
     */
    public synchronized void pause() {
        paused = true;
    }

    /**
     * Resumes processing of requested images.
     */
    public synchronized void resume() {
        paused = false;
    }

    private void launchWorkerThreads() {
        int n, threads = N_WORKER_THREADS;
        int processors = Runtime.getRuntime().availableProcessors();

        // With 4 or more processors this branch wins even on Eclair, so an Eclair quad-core device
        // still gets 8 workers.
        if (processors >= 4) {
            threads = N_WORKER_QUAD_CORE;
        } else if (!CompatibilityUtils.isHoneycomb() && CompatibilityUtils.isEclair()) {
            threads = N_WORKER_THREADS_ECLAIR;
        }
        for (n = 0; n < threads; n++) {
            ImageGrabberThread worker = new ImageGrabberThread();
            worker.start();
            workerThreads.add(worker);
        }

        // The cacher is started after the workers, but worker requests only sit in
        // bitmapsToBeCached until it runs, so that order does not lose data.
        cacherThread = new CacherThread();
        cacherThread.start();
    }

    /**
     * The requested flag keeps an item from being queued twice; RetryRunnable resets it before
     * re-queuing.
     */
    public synchronized void requestImage(ImageItem item) {
        if (!item.requested) {
            item.requested = true;
            fifo.offer(item);
        }
    }

    /**
     * Dropped items keep requested set to true, so requestImage ignores them until something
     * resets the flag.
     */
    public synchronized void clearRequestedImages() {
        fifo.clear();
    }

    private synchronized void stop() {
        stopThreads();
        context = null;
    }

    /**
     * Waits up to 5 seconds per worker and 100 ms for the cacher, then empties both queues so no
     * queued item or bitmap outlives the threads.
     */
    private void stopThreads() {
        for (ImageGrabberThread worker : workerThreads) {
            try {
                worker.interrupt();
                worker.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cacherThread != null) {
            try {
                cacherThread.interrupt();
                cacherThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fifo.clear();
        bitmapsToBeCached.clear();
    }

    /**
     * Ignored when no cacher thread exists; otherwise the bitmap is only queued, and it is written
     * and optionally recycled later on the cacher thread.
     */
    public void requestCache(String url, Bitmap bitmap, boolean perm,
                             boolean recycle) {
        if (cacherThread != null) {
            cacherThread.requestCache(url, bitmap, perm, recycle);
        }
    }

    /**
     * Decodes the play icon once, on first use, and keeps it for every later video thumbnail.
     */
    private Bitmap getPlayBitmap() {
        if (playBitmap == null) {
            playBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.play);
        }
        return playBitmap;
    }

    /* **************************************************************************
     * Inner classes
     * *************************************************************************/

    /**
     * Thread that will cache bitmaps.
     */
    class CacherThread extends Thread {
        /**
         * One cache job: perm selects the permanent cache over the temporary one, and recycle
         * tells the cacher to free the bitmap once it is written.
         */
        class CacheData {
            public String url;
            public Bitmap bitmap;
            public boolean perm;
            public boolean recycle = true;
        }

        @Override
        public void run() {
            FileCache tempCache = FileCache.getTempCache(context);
            FileCache permCache = FileCache.getPermCache(context);
            setPriority(CACHER_THREAD_PRIO);
            // Runs until interrupted while blocked in take; a failed write is only printed, and
            // the bitmap is still recycled when asked.
            while (true) {
                try {
                    CacheData data = bitmapsToBeCached.take();
                    if (data == null) {
                        continue;
                    }
                    Bitmap bitmap = data.bitmap;
                    if (data.perm) {
                        try {
                            permCache.putBitmap(data.url, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (data.recycle) {
                                bitmap.recycle();
                            }
                        }
                    } else {
                        try {
                            tempCache.putBitmap(data.url, bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (data.recycle) {
                                bitmap.recycle();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * Called from worker threads; offer on the unbounded queue never blocks, so workers are
         * not held up by slow disk writes.
         */
        public void requestCache(String url, Bitmap bitmap, boolean perm,
                                 boolean recycle) {
            CacheData data = new CacheData();
            data.url = url;
            data.bitmap = bitmap;
            data.perm = perm;
            data.recycle = recycle;
            bitmapsToBeCached.offer(data);
        }

    }

    /**
     * Thread that will fetch images in background, and optionally cache them.
     */
    class ImageGrabberThread extends Thread {
        /**
         * Per-thread 256 KB buffer used both to read cached files and to hold a download, which
         * caps a downloaded image at 256 KB.
         */
        public byte[] tempBuffer = new byte[256 * 1024];

        private BitmapFactory.Options options;
        private BitmapFactory.Options thumbOptions;
        private Canvas canvas;
        private RectF thumbRect;
        private Paint filterPaint;
        private Paint xferPaint;
        private Paint roundRectPaint;
        private Bitmap roundRectBitmap;
        private int roundRectCornerSize;
        private boolean squareRatio;

        private final Drawable gradientBackground;
        private Paint textPaintBase;
        private final Paint textPaintCount;
        private Paint badgePaint;

        public ImageGrabberThread() {
            super();


            options = new BitmapFactory.Options();
            // One 32 KB decode scratch buffer, shared by both option sets; this works because each
            // thread decodes only one image at a time.
            options.inTempStorage = new byte[32768];

            thumbOptions = new BitmapFactory.Options();
            thumbOptions.inTempStorage = options.inTempStorage;
            // Sample size 2 decodes media-store thumbnails at half width and half height, a
            // quarter of the pixels.
            thumbOptions.inSampleSize = 2;

            canvas = new Canvas();
            thumbRect = new RectF();

            filterPaint = new Paint();
            filterPaint.setFilterBitmap(true);

            xferPaint = new Paint();
            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // Corner size and square cropping are read once, when the thread is built, so later
            // preference changes apply only to threads started afterwards.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            roundRectCornerSize = prefs.getInt(Preferences.ROUND_RECT_SIZE_KEY, Preferences.ROUND_RECT_SIZE_DEFAULT);
            squareRatio = prefs.getBoolean("square_ratio", true);

            roundRectPaint = new Paint();
            roundRectPaint.setColor(Color.WHITE);
            roundRectPaint.setAntiAlias(true);
            // Mask bitmap the size of a pool thumbnail; createThumbnail redraws the rounded
            // rectangle into it for each image.
            roundRectBitmap = Bitmap.createBitmap(ThumbnailPool.thumbSize, ThumbnailPool.thumbSize,
                    Bitmap.Config.ARGB_4444);


            textPaintBase = new Paint();
            textPaintBase.setTypeface(loadTypeface());
            textPaintBase.setColor(Color.WHITE);
            textPaintBase.setStyle(Paint.Style.FILL);
            textPaintBase.setAntiAlias(true);

            textPaintCount = new Paint(textPaintBase);
            textPaintCount.setColor(0xffe5e5e5);

            badgePaint = new Paint();
            badgePaint.setColor(0x77777777);
            badgePaint.setStyle(Paint.Style.FILL);

            gradientBackground = context.getResources().getDrawable(R.drawable.gradient_bw);
        }

        /**
         * Any failure to load the font asset falls back to the default typeface, so building a
         * thread never fails on a missing font.
         */
        protected Typeface loadTypeface() {
            try {
                return Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf");
            } catch (Exception e) {
                return Typeface.DEFAULT;
            }
        }

        @Override
        public void run() {
            // Workers run at priority 2 on Eclair and 4 elsewhere.
            setPriority(CompatibilityUtils.isEclair() ? GRABBER_THREAD_PRIO_ECLAIR : GRABBER_THREAD_PRIO);
            while (true) {

                // A paused worker checks the interrupt only at take, so an interrupted worker
                // leaves its loop once processing resumes.
                if (paused) {
                    SystemClock.sleep(250);
                    continue;
                }

                try {
                    ImageItem item = fifo.take();
                    processItem(item);
                } catch (InterruptedException e) {
                    Log.d("DalvaVo", "Exiting ImageGrabberThread "
                            + getName());
                    break;
                }
            }
        }

        private void processItem(ImageItem item) throws InterruptedException {
            String url = item.getUrl();
            if (url == null) {
                return;
            }
            FileCache tempCache = FileCache.getTempCache(context);
            FileCache permCache = FileCache.getPermCache(context);
            Bitmap bitmap = null;
            boolean cache = false;
            boolean cachePermanently = false;
            MediaInfo mediaInfo = item.getMediaInfo();
            // content type 1: video
            boolean isVideo = mediaInfo.getContentType() == 1;
            String title = null;
            // -1 means there is no count; createThumbnail draws a count only when it differs from
            // -1.
            int count = -1;

            // content type 2: folder / album
            if (mediaInfo.getContentType() == 2) {
                title = mediaInfo.getName();
                if (mediaInfo instanceof AlbumInfo) {
                    count = ((AlbumInfo) mediaInfo).getCount();
                }
            }

            try {
                if (url.startsWith("album://")) {
                    String sortOrder = Preferences.getImagesSort(context);
                    LocalAlbumInfo album = (LocalAlbumInfo) mediaInfo;

                    if (album.isVideo()) {
                        isVideo = true;

                        String projection[] = {
                                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA
                        };
                        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        String selection = "bucket_id = " + album.getBucketId();
                        Cursor cursor = context.getContentResolver().query(baseUri,
                                projection, selection, null, sortOrder);
                        try {
                            int idColumn = cursor
                                    .getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                            // An empty bucket leaves bitmap null, which leads to a delayed retry.
                            if (cursor.moveToFirst()) {
                                long videoId = cursor.getLong(idColumn);
                                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                                        context.getContentResolver(), videoId,
                                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                            }
                        } finally {
                            cursor.close();
                        }
                    } else {
                        String projection[] = {
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.ORIENTATION
                        };
                        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String selection = "bucket_id = " + album.getBucketId();
                        Cursor cursor = context.getContentResolver().query(baseUri,
                                projection, selection, null, sortOrder);
                        try {
                            int idColumn = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                            int orientationColumn = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
                            if (cursor.moveToFirst()) {
                                long imageId = cursor.getLong(idColumn);
                                int orientation = cursor.getInt(orientationColumn);
                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                                        context.getContentResolver(), imageId,
                                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                                // Turns the thumbnail by the orientation column of the first image
                                // so the preview appears upright.
                                bitmap = OrientationUtils.rotateBitmap(bitmap, orientation);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } else if (url.startsWith("http://") //$NON-NLS-1$
                        || url.startsWith("https://")) { //$NON-NLS-1$
                    // A temporary-cache hit leaves cache false, so the decoded bitmap is recycled
                    // after the thumbnail is drawn rather than written again.
                    bitmap = tempCache.getBitmap(url, tempBuffer);
                    if (bitmap == null) {
                        URL imageUrl = new URL(url);

                        URLConnection conn = imageUrl.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        InputStream is = conn.getInputStream();
                        int read = 0, offset = 0;
                        // Download image to buffer, in chunks that never pass its end; a full
                        // buffer ends the download.
                        try {
                            do {
                                read = is
                                        .read(tempBuffer, offset, Math.min(tempBuffer.length / 64, tempBuffer.length - offset));
                                if (read <= 0) {
                                    break;
                                }
                                offset += read;
                            } while (true);
                        } finally {
                            is.close();
                        }
                        bitmap = BitmapFactory
                                .decodeByteArray(tempBuffer, 0, offset, options);
                        // Marks the download for the temporary cache; cachePermanently stays
                        // false.
                        cache = true;
                    }
                } else {
                    // A URL that is not a number throws NumberFormatException here, which the
                    // generic Exception handler logs before a retry is scheduled.
                    long mediaId = Long.parseLong(url);
                    bitmap = permCache.getBitmap(url, tempBuffer);
                    if (bitmap == null) {
                        // Both flags are set before the lookup, so a media-store thumbnail goes to
                        // the permanent cache.
                        cachePermanently = cache = true;

                        if (((AlbumImageInfo) mediaInfo).isVideo()) {
                            bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                    mediaId, MediaStore.Video.Thumbnails.MINI_KIND, thumbOptions);
                        } else {
                            int orientation = 0;
                            if (mediaInfo instanceof AlbumImageInfo) {
                                orientation = ((AlbumImageInfo) mediaInfo).getOrientation();
                            }
                            bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                                    context.getContentResolver(), mediaId,
                                    MediaStore.Images.Thumbnails.MINI_KIND, thumbOptions);
                            bitmap = OrientationUtils.rotateBitmap(bitmap, orientation);
                            if (bitmap == null) {
                                return;
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
            } catch (FileNotFoundException e) {
                return;
            } catch (java.lang.NullPointerException npe) {
                Log.w("DalvaVo", npe);
                return;
            } catch (Exception e) {
                Log.w("DalvaVo", e);
            } catch (OutOfMemoryError oom) {
                Log.d("DalvaVo", "OutOfMemory while downloading thumbnail", oom);
                // Asks the thumbnail pool for a forced cleanup; bitmap stays null, so the item is
                // retried after 2 seconds.
                ThumbnailPool.forceCleanup = true;
            }
            if (bitmap != null) {
                Bitmap thumb = createThumbnail(bitmap, title, isVideo, count);
                // Queued bitmaps are recycled by the cacher after writing, and uncached ones are
                // recycled here, once the thumbnail has been drawn from them.
                if (cache) {
                    cacherThread.requestCache(url, bitmap, cachePermanently,
                            true);
                } else {
                    bitmap.recycle();
                }
                item.setThumbnail(thumb, bitmap);
            } else {
                // If thumbnail was null, retry after some time
                RetryRunnable retryRunnable = new RetryRunnable();
                retryRunnable.item = item;
                uiHandler.postDelayed(retryRunnable, 2000);
            }
        }

        /**
         * Fits the source into a pool bitmap, clips it to a rounded rectangle, then overlays a
         * play icon for videos and a gradient with count and title text. Example with a 200 px
         * thumbnail, a 400x300 source and square ratio off: r is 0.5, top is 25, and the image
         * fills (0,25)-(200,175).
         */
        private Bitmap createThumbnail(Bitmap source, String title, boolean video, int count) throws InterruptedException {
            float width = source.getWidth(), height = source.getHeight();
            Rect ratioRect = null;
            Bitmap thumbBmp;
            // With square ratio on, ratioRect is the part of the source drawn, and width and
            // height are set equal so the else branch fills the whole thumbnail.
            if (squareRatio) {
                ratioRect = new Rect();
                BitmapUtils.getRatioRect(source, ThumbnailPool.thumbSize, ThumbnailPool.thumbSize, ratioRect);
                width = height = ThumbnailPool.thumbSize;
            }

            if (width > height) {
                float r = ThumbnailPool.thumbSize / width;
                float top = (ThumbnailPool.thumbSize - r * height) / 2f;
                thumbRect.set(0, top, ThumbnailPool.thumbSize, top + height * r);
            } else {
                float r = ThumbnailPool.thumbSize / height;
                float left = (ThumbnailPool.thumbSize - width * r) / 2f;
                thumbRect.set(left, 0, left + width * r, ThumbnailPool.thumbSize);
            }
            // Clears the previous mask, since the mask bitmap is reused for each image this thread
            // draws.
            roundRectBitmap.eraseColor(Color.TRANSPARENT);
            canvas.setBitmap(roundRectBitmap);
            canvas.drawRoundRect(thumbRect, roundRectCornerSize, roundRectCornerSize, roundRectPaint);

            // Takes a bitmap from the shared pool; its old content is erased first, so pixels
            // outside the rounded area end up transparent.
            thumbBmp = ThumbnailPool.getInstance().poll();
            thumbBmp.eraseColor(Color.TRANSPARENT);

            canvas.setBitmap(thumbBmp);
            canvas.drawBitmap(source, ratioRect, thumbRect, filterPaint);
            // DST_IN keeps the drawn image only where the mask is opaque, which cuts away the
            // corners.
            canvas.drawBitmap(roundRectBitmap, 0, 0, xferPaint);

            int bWidth = thumbBmp.getWidth();
            int bHeight = thumbBmp.getHeight();

            if (video) {
                // Uses the width for both axes, putting the icon in the bottom-right square from
                // 80% to 100%: for a width of 200, (160,160)-(200,200).
                float left = bWidth * 0.8f, top = left, right = bWidth, bottom = bWidth;
                RectF playIconRect = new RectF(left, top, right, bottom);
                Bitmap playIcon = getPlayBitmap();
                canvas.drawBitmap(playIcon, null, playIconRect, null);
            }
            // Counts are drawn only when one exists and the show_count preference, read on every
            // call, is on.
            boolean showCount = count != -1 && PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("show_count", true);

            // Draw the gradient background in case
            if (showCount || title != null) {
                canvas.clipRect(0, 0, bWidth, bHeight);
                // The gradient covers the lower two fifths; integer maths gives a top of 120 for a
                // height of 200.
                gradientBackground.setBounds(0, bHeight * 3 / 5, bWidth, bHeight);
                gradientBackground.draw(canvas);
            }

            float rightText = 0;

            if (showCount) {
                // Draw text
                String countText = String.valueOf(count);
                textPaintCount.setTextSize(bHeight * 0.13f);
                Rect countArea = new Rect();
                textPaintCount.getTextBounds(countText, 0, countText.length(), countArea);
                float countWidth = countArea.right - countArea.left, countHeight = countArea.bottom - countArea.top;
                int padding = (int) (bWidth * 0.03f);
                // Space the count takes on the right, counting padding on both sides, subtracted
                // from the title's width so the two never overlap.
                rightText = countWidth + padding * 2;

                canvas.drawText(countText, bWidth - countWidth - padding, bHeight - countHeight + padding * 2, textPaintCount);
            }

            if (title != null) {
                textPaintBase.setTextSize(bHeight * 0.14f);
                TextPaint textPaint = new TextPaint(textPaintBase);

                float textWidth = bWidth * 0.97f;
                // The title is cut to one line with an ellipsis at 97% of the width minus the
                // count's space, then laid out at the full 97% width.
                CharSequence ellipsized = TextUtils.ellipsize(title, textPaint, textWidth - rightText, TextUtils.TruncateAt.END);
                StaticLayout textLayout = new StaticLayout(ellipsized, textPaint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

                canvas.clipRect(0, 0, bWidth, bHeight);
                canvas.save();
                // Indents the text by 3% of the width and puts its bottom 1 px above the
                // thumbnail's bottom edge.
                canvas.translate(bWidth * 0.03f, bHeight - textLayout.getHeight() - 1);
                textPaint.set(textPaintBase);
                textLayout.draw(canvas);
                canvas.restore();
            }

            return thumbBmp;
        }
    }

    /**
     * Posted on uiHandler when no bitmap was obtained; each run uses one of the item's tries, and
     * once tries reaches 0 the item stays requested and is not queued again.
     */
    class RetryRunnable implements Runnable {
        public ImageItem item;

        public void run() {
            if (item.tries > 0) {
                // Requested must be reset first, or requestImage would skip the item.
                item.requested = false;
                item.tries--;
                requestImage(item);
            }
        }
    }
}
