/*
 * Bound service that rotates an image file in place through the binder returned by onBind. rotate
 * chooses by file extension. PNG files are decoded, rotated and re-encoded by rotateOld, while
 * JPEG files only get their EXIF orientation tag changed. Any other extension, or none, returns
 * false. After the EXIF tag is changed, the file is rescanned and its thumbnails are refreshed.
 */
package org.dalvavo;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileOutputStream;
import java.io.IOException;

import org.dalvavo.misc.MediaStoreUtils;

public class RotateService extends Service {

	/**
	 * Ordered by clockwise quarter turns, so moving one index is a 90-degree rotation.
	 */
	private static final int[] EXIF_ORIENTATIONS = new int[] { ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270 };

	private RotationServiceInterface.Stub binder = new RotationServiceInterface.Stub() {
		@Override
		public boolean rotate(String id, String path, float angle) throws RemoteException {
			String ext = RotateService.getExtension(path);
			if ("png".equals(ext))
				return rotateOld(id, path, angle);
			if ("jpg".equals(ext) || "jpeg".equals(ext) || "jpe".equals(ext)) {
				try {
					ExifInterface exif = new ExifInterface(path);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
					// A missing tag reads as 0 and is treated as normal.
					if (orientation == 0) {
						orientation = ExifInterface.ORIENTATION_NORMAL;
					}
					
					int index = 0;
					while (index < EXIF_ORIENTATIONS.length) {
						if (EXIF_ORIENTATIONS[index] == orientation) {
							break;
						}
						index++;
					}
					
					// The angle is cast to int before dividing, so 45 degrees causes no change.
					// Example: ROTATE_90 (index 1) with 270 gives (1 + 3) % 4 = 0, which is
					// NORMAL. NORMAL with -90 gives -1, which is wrapped to 3, ROTATE_270.
					int newOrientationIndex = (index + (int) angle / 90) % EXIF_ORIENTATIONS.length;
					
					if(newOrientationIndex < 0) {
						newOrientationIndex += EXIF_ORIENTATIONS.length;
					}
					
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(EXIF_ORIENTATIONS[newOrientationIndex]));
					
					exif.saveAttributes();

					MediaStoreUtils.scanFile(RotateService.this, path);
					MediaStoreUtils.updateThumbnails(RotateService.this, id);
					
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return false;
		}		

		public boolean rotateOld(String id, String path, float angle) throws RemoteException {
			try {
				Bitmap bmp = BitmapFactory.decodeFile(path);
				if (bmp == null)
					return false;
				Matrix mat = new Matrix();
				mat.postRotate(angle);
				// The source is recycled as soon as the rotated copy exists. The file is then
				// overwritten in the same format, and quality 90 only matters for JPEG.
				Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
				bmp.recycle();
				if (rotated == null)
					return false;
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				if ("png".equals(RotateService.getExtension(path)))
					format = Bitmap.CompressFormat.PNG;
				FileOutputStream stream = new FileOutputStream(path);
				rotated.compress(format, 90, stream);
				stream.close();
				rotated.recycle();

				MediaStoreUtils.updateThumbnails(RotateService.this, id);

				return true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return false;
		}

	};

	/**
	 * Returns the lower-cased text after the last dot in the whole path, so "/x/IMG.JPG" gives
	 * "jpg". Returns null when there is no dot.
	 */
	public static String getExtension(String s) {
		int i = s.lastIndexOf('.');

		if (i != -1) {
			return s.substring(i + 1).toLowerCase();
		} else {
			return null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

}
