/*
 * Builds one square album-cover bitmap from the media-store images whose file path starts with the
 * album directory. generateThumb opens an AlbumThumbIterable, draws each thumbnail it yields onto
 * a canvas, and closes it afterwards to release the query cursor. The iterator peeks ahead on that
 * shared cursor and stops after N_IMAGES_PER_ALBUM_THUMB bitmaps. The first image is scaled to fit
 * the square; any later one gets a smaller random scale, position and tilt inside a white frame.
 */
package org.dalvavo.models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;

import java.io.File;
import java.util.Iterator;
import java.util.Random;

import org.dalvavo.activities.Preferences;
import org.dalvavo.misc.IOUtils;

public class ThumbnailGenerator {

	/**
	 * Side length in pixels of the square result; it is a float so the scale divisions below stay
	 * in floating point.
	 */
	final static float THUMB_SIZE = 512;

	/**
	 * Upper bound on the bitmaps one iterator yields, checked in hasNext.
	 */
	final static int N_IMAGES_PER_ALBUM_THUMB = 1;

	final static int TEXT_SIZE = 70;

	private Random random;

	private Paint borderPaint;

	private Paint textPaint;

	private Paint textPaintBorder;

	private Context context;

	public ThumbnailGenerator(Activity context) {
		this.context = context;
		random = new Random();
		borderPaint = new Paint();
		borderPaint.setStyle(Style.FILL);
		borderPaint.setColor(Color.WHITE);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setAntiAlias(true);

		textPaintBorder = new Paint();
		textPaintBorder.setColor(Color.BLACK);
		textPaintBorder.setStrokeWidth(8);
		textPaintBorder.setStyle(Style.STROKE);
		textPaintBorder.setTextSize(TEXT_SIZE);
		textPaintBorder.setTextAlign(Align.CENTER);
		textPaintBorder.setAntiAlias(true);
	}

	public Bitmap generateThumb(File dir, String albumName) {
		// RGB_565 has no alpha channel, and any area no image covers stays black.
		Bitmap result = Bitmap.createBitmap((int) THUMB_SIZE, (int) THUMB_SIZE, Config.RGB_565);
		Canvas canvas = new Canvas(result);

		Matrix matrix = new Matrix();

		Rect rectBorder = new Rect();

		int j = 0;
		AlbumThumbIterable it = new AlbumThumbIterable(context, dir.getAbsolutePath());
		for (Bitmap btm : it) {
			// getThumbnail can return null; such a row is skipped without advancing j, though the
			// iterator has already counted it in taken.
			if (btm == null)
				continue;

			int bmHeight = btm.getHeight();
			int bmWidth = btm.getWidth();

			float scale = 1f;
			// Scales by the longer side so the whole image fits, e.g. 1024x768 gives 512/1024 =
			// 0.5 and is drawn as 512x384.
			if (bmWidth > bmHeight)
				scale = (THUMB_SIZE) / bmWidth;
			else
				scale = (THUMB_SIZE) / bmHeight;

			// save/restore keeps each image's translate, rotate and scale from piling onto the
			// next one.
			canvas.save();
			if (j > 0) {
				// scatter the following images at a random position and angle
				float rescale = scale * 0.4f / j + scale * 0.3f;
				float border = 50;
				// Places the top-left corner at least 50 px from the edge, aiming to keep the
				// scaled image within the square.
				float x = border + random.nextFloat() * (THUMB_SIZE - bmWidth * rescale - border);
				float y = border + random.nextFloat() * (THUMB_SIZE - bmHeight * rescale - border);
				float angle = -20 + random.nextFloat() * 40;

				canvas.translate(x, y);
				canvas.rotate(angle);
				canvas.scale(rescale, rescale);

				int b = 10;
				// The 10 px frame is in the bitmap's own coordinates, so it is scaled and rotated
				// together with the image.
				rectBorder.set(-b, -b, bmWidth + b, bmHeight + b);
				canvas.drawRect(rectBorder, borderPaint);
			} else {
				canvas.scale(scale, scale);
			}

			canvas.drawBitmap(btm, matrix, null);
			canvas.restore();

			j++;
			// The source thumbnail is recycled after drawing, since only its pixels copied into
			// result are kept.
			btm.recycle();
		}

		// Frees the cursor opened by the iterable's constructor.
		it.close();

		return result;
	}

	/**
	 * Queries the ids of external-storage images whose DATA path begins with albumPath, in the
	 * order set by Preferences.getImagesSort, and iterates them as thumbnails.
	 */
	static class AlbumThumbIterable implements Iterable<Bitmap> {

		Cursor cursor;

		Context context;

		int idColumn;

		public AlbumThumbIterable(Context context, String albumPath) {
			this.context = context;

			String[] proj = { ImageColumns._ID, ImageColumns.DATA };
			// The path goes through IOUtils.sqlEscape, the clause names backslash as the LIKE
			// escape character, and the trailing % matches any path continuing after the prefix.
			cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, proj,
					ImageColumns.DATA + " LIKE '" + IOUtils.sqlEscape(albumPath) + "%' escape '\\'", null,
					Preferences.getImagesSort(context));
			// Throws IllegalArgumentException if the result has no _ID column.
			idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		}

		public Iterator<Bitmap> iterator() {
			return new AlbumThumbIterator();
		}

		public void close() {
			cursor.close();
		}

		class AlbumThumbIterator implements Iterator<Bitmap> {

			/**
			 * Counts next() calls on this iterator, so each new iterator starts from zero.
			 */
			int taken;

			public boolean hasNext() {
				// Peeks by stepping forward and back so the position is unchanged; moveToNext runs
				// first, so moveToPrevious always undoes it, even past the last row.
				boolean result = cursor.moveToNext() && taken < N_IMAGES_PER_ALBUM_THUMB;
				cursor.moveToPrevious();
				return result;
			}

			public Bitmap next() {
				// Assumes hasNext returned true; it advances the same cursor hasNext only peeked
				// at.
				cursor.moveToNext();
				taken++;
				int rowId = cursor.getInt(idColumn);
				// Loads the media store's MINI_KIND thumbnail for the row id, or null when none is
				// available.
				return Thumbnails.getThumbnail(context.getContentResolver(), rowId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			}

			/**
			 * Leaves the cursor and the counter untouched.
			 */
			public void remove() {
			}
		}
	}

}
