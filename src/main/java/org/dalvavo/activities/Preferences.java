/*
 * Builds and drives the app's settings screen from an XML preference resource, attaching click and
 * change handlers that open dialogs, start other activities or run background tasks. setupActivity
 * wires every entry once in onCreate and hides or disables entries by storage state, the is_plus
 * resource flag and platform level. Cache clearing, logouts and background creation each run as an
 * AsyncTask whose progress dialog opens on the UI thread before the work and closes after it.
 * Picking a background image flows from the pick intent to onActivityResult, then through
 * SelectBackgroundDialog back into onBackgroundSelected, which writes scaled portrait and
 * landscape PNGs and sets the "bkg_set" flag. Static getters let other code read stored settings
 * without an instance.
 */
package org.dalvavo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.dalvavo.FileCache;
import org.dalvavo.dialogs.SelectBackgroundDialog;
import org.dalvavo.dialogs.SelectBackgroundDialog.OnBackgroundSelectedListener;
import org.dalvavo.dialogs.SortDialog;
import org.dalvavo.lib.R;
import org.dalvavo.misc.BitmapUtils;
import org.dalvavo.misc.BlurUtils;
import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.facebook.FacebookHolder;
import org.dalvavo.models.feeds.flickr.FlickrHolder;
import org.dalvavo.views.NativeHelpers;

/**
 * Serves as the listener for SelectBackgroundDialog, so the blur choice made there comes back to
 * this activity.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class Preferences extends PreferenceActivity implements OnBackgroundSelectedListener {

	/**
	 * Request code for the image pick; onActivityResult acts only on results carrying this code.
	 */
	private static final int REQUEST_SELECT_BACKGROUND = 1234;
	/**
	 * Process-wide flag shared through the static methods below; it is not tied to any instance.
	 */
	private static boolean hasChanged = false;

	/**
	 * Kept as fields because the dialogs opened from their click handlers read them or write their
	 * keys after setupActivity returns.
	 */
	private Preference roundRectSizePreference;
    private Preference slideShowDurationPreference;

	/** Constants */
	public static final int ROUND_RECT_SIZE_DEFAULT = 4;
	public static final String ROUND_RECT_SIZE_KEY = "round_rect_size";

    /**
     * Stored in milliseconds, while the dialog works in whole seconds.
     */
    public static final int SLIDESHOW_DURATION_DEFAULT = 5000;
    public static final String SLIDESHOW_DURATION_KEY = "slideshow_duration";
    /**
     * Bounds in seconds for the slideshow dialog; the seek bar covers MAX minus MIN steps, offset
     * by MIN.
     */
    private static final int SLIDESHOW_DURATION_MAX = 10;
    private static final int SLIDESHOW_DURATION_MIN = 3;

    /**
     * Read-and-reset: returns true once after setChanged and then false until setChanged is called
     * again, so one caller consumes each change.
     */
    public static boolean hasChanged() {
		boolean changed = hasChanged;
		hasChanged = false;
		return changed;
	}

	public static void setChanged() {
		hasChanged = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are wired after super.onCreate so the activity's preference manager is ready
		// for addPreferencesFromResource.
		setupActivity();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setupActivity() {

		// Load preferences from xml
		addPreferencesFromResource(R.xml.preferences);

		// Setup empty cache preference
		Preference emptyCachePref = findPreference("clear_cache_now");
		// Returning true marks the click as handled, so no default action such as a linked intent
		// also runs.
		emptyCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onClearCache();
				return true;
			}
		});

		// Setup clear search history preference
		Preference clearSuggestionsPref = findPreference("clear_suggestions");
		clearSuggestionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onClearSearchHistory();
				return true;
			}
		});

		// Setup download folder preference
		Preference downloadFolderPref = findPreference("select_download_folder");
		// The folder chooser opens through the preference's intent, so it needs no click listener.
		downloadFolderPref.setIntent(new Intent(this, SelectFolderActivity.class));

		// Disable it if SD is unmounted
		final Preference hiddenAlbumsPref = findPreference("hide_albums");

		// If version is plus, enable sort preference and hidden albums
		// preference
		boolean isPlusVersion = getResources().getBoolean(R.bool.is_plus);
		// Only the fully mounted state counts; read-only or shared storage leaves both
		// storage-dependent entries disabled.
		boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		//Disable / enable depending of these conditions.
		downloadFolderPref.setEnabled(isMounted);
		// Hidden albums need both the plus build and mounted storage; the download folder needs
		// only storage.
		hiddenAlbumsPref.setEnabled(isPlusVersion && isMounted);

		if (!isMounted) {
			downloadFolderPref.setSummary(R.string.please_insert_sd_card);
        }

        if (isPlusVersion) {
			// Without the plus flag no intent is attached, so the disabled entry has nothing to
			// launch.
			hiddenAlbumsPref.setIntent(new Intent(this, HideAlbumsActivity.class));
        }

		Preference sortAlbumsPref = findPreference("sort_albums");
		// The sort entry stays visible in other builds but cannot be clicked.
		sortAlbumsPref.setEnabled(isPlusVersion);
		sortAlbumsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				new SortDialog(Preferences.this).show();
				return true;
			}
		});

		// The dialog owns reading and writing the value, so the preference itself only supplies
		// the title and key.
		roundRectSizePreference =  findPreference(ROUND_RECT_SIZE_KEY);
		roundRectSizePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showRoundRectPreferenceDialog();
				return true;
			}
		});

        slideShowDurationPreference = findPreference(SLIDESHOW_DURATION_KEY);
        slideShowDurationPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showSlideShowDurationDialog();
                return true;
            }
        });

		Preference facebookLogout = findPreference("fb_logout");
		facebookLogout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Logout runs off the UI thread because the holders may do blocking work; each
				// task shows its own progress dialog.
				new FacebookLogoutTask().execute();
				return true;
			}

		});

		Preference flickrLogout = findPreference("flickr_logout");
		flickrLogout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new FlickrLogoutTask().execute();
				return true;
			}
		});

		// Its whole category is removed from the screen when the is_plus flag is false.
		PreferenceCategory plusCategory = (PreferenceCategory) findPreference("plus_category");

		if (!isPlusVersion) {
			getPreferenceScreen().removePreference(plusCategory);
		}

		Preference selectBackground = findPreference("select_background");
		selectBackground.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_PICK with an image type lets the user choose a picture from any gallery
				// app; the chosen URI returns in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_SELECT_BACKGROUND);
				return true;
			}
		});

		if (CompatibilityUtils.isHoneycomb()) {
			// The action bar exists only from Honeycomb on; its home button is handled in
			// onOptionsItemSelected.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		PreferenceCategory mainCategory = (PreferenceCategory) getPreferenceScreen().findPreference("main_options");
		// Two variants of the navigation setting exist in the XML; exactly one is removed, so the
		// user sees only the one matching the platform level.
		if (CompatibilityUtils.isICS()) {
			mainCategory.removePreference(findPreference("navigation_mode"));
		} else {
			mainCategory.removePreference(findPreference("navigation_mode_ics"));
		}

		findPreference("install_watchapp").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The intent names an exact component in another app, so startActivity throws when
				// that app is absent; any exception ends in the not-installed toast instead of a
				// crash.
				try {
                    String pebbleUrl = "http://downloads.example/watchapp/remote_12.pbw";
                    Uri pbwAddress = Uri.parse(pebbleUrl);
                    Intent pebbleInstall = new Intent();
                    pebbleInstall.setAction(Intent.ACTION_VIEW);
                    pebbleInstall.setType("application/octet-stream");
                    pebbleInstall.setData(pbwAddress);
                    pebbleInstall.setComponent(new ComponentName("com.getpebble.android", "com.getpebble.android.ui.UpdateActivity"));
                    startActivity(pebbleInstall);
				} catch (Exception e) {
					Toast.makeText(Preferences.this, R.string.official_pebble_app_not_installed, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
        findPreference("square_ratio").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the new value be saved; the toast only warns that the layout
                // change shows after a restart.
                Toast.makeText(Preferences.this, R.string.restart_app, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        findPreference("rows_number").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Toast.makeText(Preferences.this, R.string.restart_app, Toast.LENGTH_LONG).show();
                return true;
            }
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Finishing on the home button also runs the overridden finish and its exit animation.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Edits the round-rectangle size with a seek bar whose label either shows the size or reports
	 * it disabled when the value is 0.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showRoundRectPreferenceDialog() {
		Builder alert = new Builder(this);

		alert.setTitle(roundRectSizePreference.getTitle());

		View view = View.inflate(Preferences.this, R.layout.round_rect, null);

		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.round_rect_seekbar);
		final TextView textView = (TextView) view.findViewById(R.id.round_rect_textview);

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int value = seekBar.getProgress();
				// Progress 0 means the rounding is off, so a different string is shown instead of
				// a size.
				if (value > 0) {
					String text = getResources().getString(R.string.round_rect_size, value);
					textView.setText(text);
				} else {
					textView.setText(getResources().getString(R.string.round_rect_disabled));
				}
			}
		});

		// The listener is set before setProgress so that moving the bar to the stored value also
		// updates the label.
		int currentValue = getPreferenceManager().getSharedPreferences().getInt(ROUND_RECT_SIZE_KEY, ROUND_RECT_SIZE_DEFAULT);
		seekBar.setProgress(currentValue);
		alert.setView(view);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Saves the raw seek bar progress under the same key it was read from; commit
				// writes synchronously before the restart toast appears.
				getPreferenceManager().getSharedPreferences().edit().putInt(ROUND_RECT_SIZE_KEY, seekBar.getProgress()).commit();
				dialog.dismiss();
				Toast.makeText(Preferences.this, R.string.restart_app, Toast.LENGTH_LONG).show();
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

    /**
     * Reuses the round-rect layout for a second dialog that maps seek bar progress to seconds:
     * progress p means p plus SLIDESHOW_DURATION_MIN seconds.
     */
    private void showSlideShowDurationDialog() {
        Builder alert = new Builder(this);

        alert.setTitle(R.string.slideshow_duration);

        View view = View.inflate(Preferences.this, R.layout.round_rect, null);

        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.round_rect_seekbar);
        final TextView textView = (TextView) view.findViewById(R.id.round_rect_textview);

        // Max 10 minus 3 gives 7 steps, so progress 0 to 7 maps to 3 to 10 seconds.
        seekBar.setMax(SLIDESHOW_DURATION_MAX - SLIDESHOW_DURATION_MIN);

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = seekBar.getProgress();
                if (value + SLIDESHOW_DURATION_MIN > 0) {
                    // The label always adds the offset back, for example progress 4 shows "7 s".
                    String text = String.valueOf(value + SLIDESHOW_DURATION_MIN)+" s";
                    textView.setText(text);
                }
            }
        });

        // Converts the stored milliseconds to whole seconds by integer division, so the default
        // 5000 becomes 5.
        int currentValue = getPreferenceManager().getSharedPreferences().getInt(SLIDESHOW_DURATION_KEY, SLIDESHOW_DURATION_DEFAULT )/1000;
        // The label is set directly because setProgress may not trigger the listener when the bar
        // already sits at that position, as with a stored 3 seconds giving progress 0.
        textView.setText(String.valueOf(currentValue)+" s");
        // Subtracting the offset places the bar: 5 seconds becomes progress 2.
        seekBar.setProgress(currentValue - SLIDESHOW_DURATION_MIN);
        alert.setView(view);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reverses the mapping back to milliseconds: progress 4 is saved as (4 + 3) * 1000
                // = 7000.
                getPreferenceManager().getSharedPreferences().edit().putInt(SLIDESHOW_DURATION_KEY, (seekBar.getProgress() + SLIDESHOW_DURATION_MIN)*1000).commit();
                dialog.dismiss();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

	/**
	 * Empties both the temporary and the permanent FileCache off the UI thread while a progress
	 * dialog blocks the screen.
	 */
	class ClearCacheTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the dialog exists by
			// the time onPostExecute dismisses it.
			dialog = ProgressDialog.show(Preferences.this, getString(R.string.clearing_cache), getString(R.string.clearing_cache_message));
		}

		@Override
		protected Object doInBackground(Object... params) {
			FileCache.getTempCache(Preferences.this).clearCache();
			FileCache.getPermCache(Preferences.this).clearCache();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			dialog.dismiss();
			Toast.makeText(Preferences.this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for confirmation first; only the yes button starts the clearing task.
	 */
	private void onClearCache() {
		new Builder(this).setTitle(R.string.confirmation).setMessage(getString(R.string.clear_cached_items_confirm)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new ClearCacheTask().execute();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	private void onClearSearchHistory() {
		new Builder(this).setTitle(R.string.confirmation).setMessage(R.string.clear_search_history_now_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The authority comes from a string resource and the mode must match the one the
				// suggestion provider was set up with, or the history cannot be opened.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(Preferences.this, getString(R.string.suggestion_provider), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions.clearHistory();
				Toast.makeText(Preferences.this, R.string.search_history_cleared, Toast.LENGTH_SHORT).show();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Disconnects the Flickr account in the background; doInBackground reports success without
	 * checking any result from FlickrHolder.disconnect.
	 */
	class FlickrLogoutTask extends AsyncTask<Object, Object, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(Preferences.this, getString(R.string.operation_in_progress), getString(R.string.operation_in_progress));
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			FlickrHolder.disconnect(Preferences.this);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			dialog.dismiss();
			if (success) {
				Toast.makeText(Preferences.this, R.string.flickr_logged_out, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Logs out of Facebook in the background and turns MalformedURLException or IOException into a
	 * false result, which picks the failure toast.
	 */
	class FacebookLogoutTask extends AsyncTask<Object, Object, Boolean> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(Preferences.this, getString(R.string.operation_in_progress), getString(R.string.operation_in_progress));
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				FacebookHolder.get().logout(Preferences.this);
				return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			dialog.dismiss();
			if (success) {
				Toast.makeText(Preferences.this, R.string.fb_logged_out, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Preferences.this, R.string.fb_logout_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and other request codes are ignored, so data is read only for a
		// successful pick with this request code.
		if (requestCode == REQUEST_SELECT_BACKGROUND) {
			if (resultCode == Activity.RESULT_OK) {
				Uri imgUri = data.getData();
				// Passes this activity as the listener; the dialog's choice returns through
				// onBackgroundSelected with the same URI and a blur radius.
				new SelectBackgroundDialog(this, imgUri, this).show();
			}
		}
	}

	@Override
	public void onBackgroundSelected(Uri uri, int blurRadius) {
		new SetBackgroundTask(uri, blurRadius).execute();
	}

	/**
	 * Decodes the picked image, optionally blurs it, and writes two scaled PNGs to app-private
	 * storage: one for portrait and one for landscape.
	 */
	class SetBackgroundTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog dialog;
		private int blurRadius;
		private Uri imageUri;

		public SetBackgroundTask(Uri imageUri, int blurRadius) {
			this.imageUri = imageUri;
			this.blurRadius = blurRadius;
		}

		@Override
		protected void onPreExecute() {
			// The flag is cleared before any work, so a failed or interrupted run leaves "bkg_set"
			// false rather than pointing at half-written files.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("bkg_set", false).commit();
			dialog = ProgressDialog.show(Preferences.this, getString(R.string.bkg_progress), getString(R.string.operation_in_progress));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Options bopts = new Options();
				// ARGB_8888 is requested at decode and enforced again after it, since the native
				// blur works on that pixel format.
				bopts.inPreferredConfig = Bitmap.Config.ARGB_8888;

				InputStream in = getContentResolver().openInputStream(imageUri);
				Bitmap bmp = BitmapFactory.decodeStream(in, null, bopts);
				IOUtils.closeStream(in);
				bmp = BlurUtils.ensureArgb8888(bmp);

				// A radius of 0 or less skips the blur and keeps the decoded image as it is.
				if (blurRadius > 0) {
					bmp = NativeHelpers.fastblur(bmp, blurRadius);
				}

				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();
				int shortSide = 0;

				// shortSide gets the smaller screen dimension, width the larger one
				if (width > height) {
					// After this branch shortSide holds the smaller display side and width the
					// larger; for a 720x1280 display, shortSide is 720 and width 1280.
					shortSide = height;
				} else {
					shortSide = width;
					width = height;
				}

				int maxTexSize;
				int texSize;
				// Screens whose short side exceeds 450 pixels get 512 and 1024 as size limits,
				// others 256 and 512; the 720 example takes the larger pair.
				if (shortSide > 450) {
					maxTexSize = 512;
					texSize = maxTexSize * 2;
				} else {
					maxTexSize = 256;
					texSize = maxTexSize * 2;
				}

				// The portrait file gets short-by-long dimensions and the landscape file the swap;
				// the && skips the landscape file once the portrait one fails.
				boolean result = createBackgroundBmp(bmp, shortSide, width, maxTexSize, texSize, "bkg_port.png");
				result = result && createBackgroundBmp(bmp, width, shortSide, maxTexSize, texSize, "bkg_land.png");

				return result;
			} catch (Throwable t) {
				Log.w("DalvaVo", t);
				return false;
			}

		}

		/**
		 * Scales the bitmap with BitmapUtils and writes it as PNG to the app's private files under
		 * fileName, replacing any earlier file of that name.
		 */
		public boolean createBackgroundBmp(Bitmap bmp, int width, int height, int maxTexSize, int texSize, String fileName) throws FileNotFoundException {
			boolean result;
			FileOutputStream fos = null;
			try {
				bmp = BitmapUtils.createScaledBitmapWithRatio(bmp, width, height, maxTexSize, texSize);
				fos = openFileOutput(fileName, MODE_PRIVATE);
				// The quality of 100 has no effect for PNG, which is lossless; compress returns
				// false if writing fails.
				result = bmp.compress(CompressFormat.PNG, 100, fos);
			} finally {
				// Closing in finally releases the stream even when scaling or compressing throws.
				IOUtils.closeStream(fos);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				// Any exception from dismissing is ignored so the flag and toast below still
				// follow.
				dialog.dismiss();
			} catch (Exception e) {/* Ignore */
			}

			if (success) {
				// The flag is set only after both files were written, so readers of "bkg_set" can
				// rely on them existing.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("bkg_set", true).commit();
				Toast.makeText(Preferences.this, R.string.bkg_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Preferences.this, R.string.bkg_error, Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void finish() {
		super.finish();
		// Applies the push-down exit animation on every finish, whether from the home button or
		// back.
		overridePendingTransition(R.anim.idle, R.anim.push_down_out);
	}

	public static String getNavigationMode(Context context) {
		// Returns the stored navigation mode string, or "grid" when nothing was saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("navigation_mode", "grid");
	}

	public static boolean getWindowFullscreen(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fullscreen", false);
	}

	public static String getImagesSort(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String[] sortValues = context.getResources().getStringArray(R.array.sort_values);
		// Builds a sort clause from the sort_values array indexed by "sort_by" plus a direction:
		// with the defaults, index 1 and sort_dir false, the result is sort_values[1] followed by
		// " desc".
		return sortValues[pref.getInt("sort_by", 1)] + (pref.getBoolean("sort_dir", false) ? " asc" : " desc");
	}

    public static boolean getSquareRatio(Context context) {
        // Defaults to true, so square cells are used until the user turns the option off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("square_ratio", true);
    }

}
