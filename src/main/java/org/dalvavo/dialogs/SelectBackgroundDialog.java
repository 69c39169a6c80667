package org.dalvavo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.dalvavo.lib.R;
import org.dalvavo.misc.BlurUtils;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.views.NativeHelpers;

/**
 * A dialog that allows the user to choose the intensity of the blur applied to
 * an image used as gallery background.
 * 
 */
public class SelectBackgroundDialog extends AlertDialog {

	/**
	 * The unblurred thumbnail is kept so each blur starts from the original, and blurs never
	 * stack.
	 */
	private Bitmap origThumb;
	private ImageView imageView;

	/**
	 * Create a new SelectBackgroundDialog
	 * 
	 * @param context
	 * @param uri
	 *            the background image uri
	 * @param listener
	 *            a listener that will be notified when the user clicks OK
	 */
	public SelectBackgroundDialog(final Context context, final Uri uri,
			final OnBackgroundSelectedListener listener) {
		super(context);
		View nestedView = View.inflate(context, R.layout.select_bkg_dialog,
				null);
		setView(nestedView);
		setTitle(R.string.select_bkg);
		imageView = (ImageView) nestedView.findViewById(R.id.imageView1);
		final TextView textView = (TextView) nestedView
				.findViewById(R.id.textView1);
		// The label starts at radius 0 before any seek.
		textView.setText(context.getString(R.string.blur_radius, 0));

		final SeekBar seekBar = (SeekBar) nestedView
				.findViewById(R.id.seekBarBlur);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The blur is only redone when the touch is released. The label alone follows
				// progress as it moves.
				int val = seekBar.getProgress();
				textView.setText(getContext().getString(R.string.blur_radius,
						val));
				setBlurredBitmap(val);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				textView.setText(getContext().getString(R.string.blur_radius,
						progress));
			}
		});

		// If loading fails, origThumb stays null.
		loadThumbnail(context, uri);

		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(R.string.ok), new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener receives the raw seekbar progress, not the divided value
						// used for the preview.
						if (listener != null)
							listener.onBackgroundSelected(uri,
									seekBar.getProgress());
					}
				});
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.cancel), new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});

	}

	/**
	 * Fetch a thumbnail of the chosen image so that it can be blurred as the
	 * seekbar is moved.
	 * 
	 * @param context
	 * @param uri
	 */
	private void loadThumbnail(Context context, Uri uri) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 4 quarters each side, for example 4000x3000 becomes 1000x750. This
		// keeps repeated blurs cheap.
		opts.inSampleSize = 4;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			origThumb = BlurUtils.ensureArgb8888(BitmapFactory.decodeStream(
					in, null,
					opts));
			IOUtils.closeStream(in);
			imageView.setImageBitmap(origThumb);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void setBlurredBitmap(int radius) {
		// The radius is divided by 4 to match the quarter-scale thumbnail. Integer division means
		// progress 0 to 3 gives 0 and 20 gives 5.
		imageView.setImageBitmap(NativeHelpers.fastblur(origThumb,
				radius / 4));
	}

	public interface OnBackgroundSelectedListener {
		public void onBackgroundSelected(Uri uri, int radius);
	}
}
