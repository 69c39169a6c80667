/*
 * Stores bitmaps as JPEG files in a directory on external storage, one file per URI, and reads
 * them back. The temp and perm instances are created once per process and then reused, while
 * getOldCache builds a new instance on each call. getBitmap, putBitmap and delete turn a URI into
 * a file name with escape, and clearCache and computeSize work on the directory's direct entries.
 */
package org.dalvavo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dalvavo.misc.IOUtils;

public class FileCache {

	static FileCache tempCache;
	static FileCache permCache;
	static final File oldCacheDir = new File(Environment.getExternalStorageDirectory(), "DalvaVo/cache/");

	public static FileCache getTempCache(Context c) {
		if (tempCache == null)
			tempCache = new FileCache(new File(Environment.getExternalStorageDirectory(), "Android/data/" + c.getPackageName() + "/cache/temp"));
		return tempCache;
	}

	public static FileCache getPermCache(Context c) {
		if (permCache == null)
			permCache = new FileCache(new File(Environment.getExternalStorageDirectory(), "Android/data/" + c.getPackageName() + "/cache/perm"));
		return permCache;
	}

	public static FileCache getOldCache() {
		return new FileCache(oldCacheDir);
	}
	
	private File outDir;
	
	BitmapFactory.Options options;

	/**
	 * The empty .nomedia file is written only when this constructor creates the directory, and it
	 * tells the media scanner not to index these images.
	 */
	private FileCache(File outDir) {
		this.outDir = outDir;
		if (!outDir.exists()) {
			boolean created = outDir.mkdirs();
			Log.d("DalvaVo", "Creating FileCache " + created);

			try {
				FileOutputStream fos = new FileOutputStream(new File(outDir, ".nomedia"));
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		options = new BitmapFactory.Options();
		// This 16 KB scratch buffer is shared by every decode made with this instance's options.
		options.inTempStorage = new byte[16 * 1024];
	}

	public void clearCache() {
		File[] files = outDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// Subdirectories and the .nomedia marker are kept, so the folder stays hidden from
				// media scanning after clearing.
				return pathname.isFile() && !pathname.getName().equals(".nomedia");
			}

		});
		if (files != null)
			for (File f : files) {
				f.delete();
			}
		else
			Log.w("DalvaVo", "cache dir listFiles() is null !");

	}

	public long computeSize() {
		long s = 0;
		File[] files = outDir.listFiles();
		if (files != null)
			for (File f : files)
				s += f.length();
		return s;
	}

	private static String escape(String name) {

		char[] c = name.toCharArray();
		for (int i = 0; i < c.length; i++) {
			switch (c[i]) {
				case '\\':
				case '/':
				case ':':
				case '*':
				case '?':
				case '<':
				case '>':
				case '|': {
					c[i] = '_';
				}
			}
		}

		return (new String(c)) + ".cache";
	}

	public Bitmap getBitmap(String uri, byte[] readBuffer) {
		String f = escape(uri);

		File file = new File(outDir, f);
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);

				int size = 0;
				int read = 0;
				// Reads the whole file into the caller's buffer in 4096-byte chunks, so the buffer
				// needs room for the file length plus 4096 bytes. Returns null if the file is
				// missing, reading throws, or decoding yields nothing.
				while ((read = fis.read(readBuffer, size, 4096)) != -1) {
					size += read;
				}
				return BitmapFactory.decodeByteArray(readBuffer, 0, size, options);

			} catch (Exception e) {
				Log.w("DalvaVo", e);
			} finally {
				IOUtils.closeStream(fis);
			}
		}
		return null;
	}

	public void putBitmap(String uri, Bitmap bmp) {
		if (bmp == null)
			return;
		String f = escape(uri);
		File file = new File(outDir, f);
		// An existing entry is never overwritten, so putting the same URI again keeps the first
		// image.
		if (!file.exists()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeStream(fos);
			}
		}

	}

	public void delete(String uri) {
		String f = escape(uri);
		File file = new File(outDir, f);
		if (file.exists())
			file.delete();
	}
}
