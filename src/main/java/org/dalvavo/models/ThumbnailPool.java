/*
 * Holds one process-wide set of equally sized square bitmaps that callers borrow and give back.
 * configure must run first: it picks thumbSize from the screen's longer side and the VM heap
 * limit, sets the pool and texture limits, then builds the singleton. poll blocks until a bitmap
 * is free, and release returns one without duplicates. references keeps every bitmap created, so
 * releaseAll and destroy can reach them all. getInstance retries after OutOfMemoryError and then
 * shrinks the pool.
 */
package org.dalvavo.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.dalvavo.misc.CompatibilityUtils;

public class ThumbnailPool {

	static final long _1MB = 1048576;

	static final long _12MB = 12 * _1MB;

	static final long _16MB = 16 * _1MB;

	static final long _24MB = 24 * _1MB;

	/**
	 * Side length of each pooled bitmap, set by configure to 256 or 128.
	 */
	public static int thumbSize;

	public static Config BITMAP_CONFIG = Config.ARGB_8888;

	/**
	 * Set to true by poll when three or fewer bitmaps remain; nothing in this class resets it.
	 */
	public static boolean forceCleanup = false;

	public static int poolSize;

	public static int cleanupTexThreshold;

	public static int cleanupRange;

	public static int maxAllowedTextures;

	/**
	 * A blocking queue, so poll waits until release hands a bitmap back.
	 */
	LinkedBlockingQueue<Bitmap> pool = new LinkedBlockingQueue<Bitmap>();
	// Keep track of all bitmaps to release them in one sweep at the end
	LinkedList<Bitmap> references = new LinkedList<Bitmap>();

	public static void configure(Context context) {

		int size;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		size = Math.max(display.getWidth(), display.getHeight());

		long maxVmHeap = Runtime.getRuntime().maxMemory();

		Log.d("DalvaVo", "Max VM Heap size " + maxVmHeap + " screen size " + size);

		// A 1280x800 screen gives size 1280 and gets 256 only if it is xlarge or the heap is at
		// least 128 MB; an 800x480 screen always gets 128.
		if (size >= 1024) {
			boolean isTablet = CompatibilityUtils.isXlarge(context);
			boolean hasEnoughVmHeap = maxVmHeap / _1MB >= 128;

			if (isTablet || hasEnoughVmHeap)
				thumbSize = 256;
			else
				thumbSize = 128;
		} else
			thumbSize = 128;

		Log.d("DalvaVo", "thumbSize = " + thumbSize + " size = " + size + " maxVmHeap = " + maxVmHeap / _1MB);

		if (CompatibilityUtils.isICS()) {
			// On ICS a 2000x2000 ARGB bitmap (16,000,000 bytes) is allocated and recycled at once;
			// any Throwable, OutOfMemoryError included, is swallowed so configure goes on.
			try {
				Bitmap btm = Bitmap.createBitmap(2000, 2000, BITMAP_CONFIG);
				btm.recycle();
			} catch (Throwable t) {
			}
		}

		poolSize = 32;
		maxAllowedTextures = 64;

		// With 64 textures this is 44.
		cleanupTexThreshold = maxAllowedTextures - 20;
		cleanupRange = 20;

		// Must come after thumbSize and poolSize are set, since the constructor reads both.
		getInstance();
	}

	private ThumbnailPool(int size) {
		for (int i = 0; i < size; i++) {
			// An OutOfMemoryError here leaves the constructor and is caught by getInstance.
			Bitmap bitmap = createBitmap();
			pool.add(bitmap);

			// add to the references queue, so we can release all of this
			// at once
			references.add(bitmap);
		}
	}

	private Bitmap createBitmap() {
		return Bitmap.createBitmap(thumbSize, thumbSize, BITMAP_CONFIG);
	}

	public Bitmap poll() throws InterruptedException {
		// The size check and take are not atomic, so the flag is a hint, not an exact count.
		if (pool.size() <= 3) {
			forceCleanup = true;
		}

		return pool.take();
	}

	public void release(Bitmap btm) {
		synchronized (this) {
			// The check under this lock stops a bitmap released twice from sitting in the queue
			// twice; contains scans the whole queue.
			if (!pool.contains(btm)) {
				pool.offer(btm);
			}
		}
	}

	public void releaseAll() {
		Log.d("DalvaVo", "Reclaiming thumb bool " + pool.size());

		// Hands back every bitmap ever created, including ones callers still hold.
		for (Bitmap bitmap : references) {
			release(bitmap);
		}
	}

	private static ThumbnailPool instance;

	public static synchronized ThumbnailPool getInstance() {
		if (instance == null) {
			OutOfMemoryError thr = null;

			int maxTries = 3;
			for (int i = 0; i < maxTries; i++) {
				try {
					instance = new ThumbnailPool(poolSize);
					return instance;
				} catch (OutOfMemoryError e) {
					thr = e;
					// Each failed attempt runs a GC and waits 100 ms before trying again.
					System.gc();
					SystemClock.sleep(100);
				}
			}

			// retry, shrinking the pool size by 25% on each attempt
			maxTries = 3;
			for (int i = 0; i < maxTries; i++) {
				try {
					// Pool size shrinks 32, 24, 18, 13; maxAllowedTextures follows at twice the pool
					// size, as in configure, e.g. 24 * 2 = 48.
					poolSize = (int) (poolSize * 0.75f);
					maxAllowedTextures = poolSize * 2;
					cleanupTexThreshold = maxAllowedTextures - 20;
					instance = new ThumbnailPool(poolSize);
					return instance;
				} catch (OutOfMemoryError e) {
					thr = e;
					System.gc();
					SystemClock.sleep(100);
				}
			}

			// After six failures the last error is rethrown and instance stays null, so the next
			// call starts again from the shrunken poolSize.
			throw thr;
		}

		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			// bitmaps are only recycled explicitly before ICS
			if (!CompatibilityUtils.isICS())
				for (Bitmap bitmap : instance.references) {
					bitmap.recycle();
				}
			// The next getInstance builds a new pool from the current static settings.
			instance = null;
		}
	}
}
