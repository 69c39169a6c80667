/*
 * Shows the image named by the intent's data URI in a pinch-zoom view. DecodeBitmapTask decodes it
 * on a background thread, then fades it in, or shows a toast and finishes if the result is null.
 * decodeUri first reads only the bounds, rewinds the stream through resetStream, picks a sample
 * size from the dimensions and decodes; on OutOfMemoryError it retries with the sample size
 * doubled. When CompatibilityUtils.isHoneycomb() is true, the on-screen action group is hidden and
 * the options menu is inflated instead.
 */
package org.dalvavo.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dalvavo.lib.R;
import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.misc.FlushedInputStream;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.views.PinchImageView;

public class ViewPhotoActivity extends Activity {

	Animation fadeInAnimation;
	private PinchImageView pinchImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_photo);
		pinchImageView = (PinchImageView) findViewById(R.id.pinch_image_view);
		pinchImageView
				.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
				});
		// Kept hidden until onPostExecute has a bitmap to fade in.
		pinchImageView.setVisibility(View.INVISIBLE);

		fadeInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.fade_in_image);

		new DecodeBitmapTask().execute(getIntent().getData());

		View imageActionsGroup = findViewById(R.id.image_actions_group);
		if (CompatibilityUtils.isHoneycomb()) {
			imageActionsGroup.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (CompatibilityUtils.isHoneycomb()) {
			getMenuInflater().inflate(R.menu.view_photo_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		// Returning false leaves every menu selection unhandled here.
		return false;
	}

	class DecodeBitmapTask extends AsyncTask<Uri, Object, Bitmap> {

		/**
		 * Shared by decodeUri and resetStream; resetStream may swap in new streams, and
		 * decodeUri's finally closes whatever is holds at that point.
		 */
		BufferedInputStream bis;
		InputStream is;

		@Override
		protected Bitmap doInBackground(Uri... params) {
			return decodeUri(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			if (result != null) {
				pinchImageView.setImageBitmap(result, true);
				pinchImageView.setVisibility(View.VISIBLE);
				pinchImageView.startAnimation(fadeInAnimation);
			} else {
				Toast.makeText(ViewPhotoActivity.this,
						R.string.unable_to_open_image, Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}

		public InputStream getStream(Uri uri) throws FileNotFoundException {
			if ("content".equals(uri.getScheme())) {
				return getContentResolver().openInputStream(uri);
			} else {
				return new FileInputStream(uri.getPath());
			}
		}

		private Bitmap decodeUri(Uri uri) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			int attempts = 3;

			try {

				is = getStream(uri);
				bis = new BufferedInputStream(is, 16384);
				// The mark lets the bounds pass be rewound if it read at most 16384 bytes; past
				// that, reset fails and resetStream reopens the source.
				bis.mark(16384);

				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(new FlushedInputStream(bis), null,
						options);

				resetStream(uri);

				options.inJustDecodeBounds = false;
				options.inSampleSize = 1;

				// The second test overrides the first: 2500x1800 decodes at 1/2, 4000x3000 at 1/4,
				// 1920x1080 at full size.
				if (options.outHeight >= 2048 || options.outWidth >= 2048) {
					options.inSampleSize = 2;
				}
				if (options.outHeight >= 3072 || options.outWidth >= 3072) {
					options.inSampleSize = 4;
				}

				return BitmapFactory.decodeStream(new FlushedInputStream(bis),
						null, options);

			} catch (IOException e) {
				Log.w("DalvaVo", e);
				return null;
			} catch (OutOfMemoryError error) {
				// try again

				while (attempts > 0) {
					try {
						resetStream(uri);
						options.inSampleSize *= 2;
						return BitmapFactory.decodeStream(
								new FlushedInputStream(bis), null, options);
					} catch (Exception e) {
						Log.w("DalvaVo", e);
						return null;
					} catch (OutOfMemoryError error2) {

					}
					attempts--;
				}

				return null;
			} finally {
				IOUtils.closeStream(is);
			}
		}

		private void resetStream(Uri uri) throws IOException {
			try {
				// If reset fails, the source is reopened; the new buffer has no mark, so each
				// later reset reopens it again.
				bis.reset();
			} catch (Exception e) {
				is.close();
				is = getStream(uri);
				bis = new BufferedInputStream(new FlushedInputStream(is));
			}
		}
	}
}
