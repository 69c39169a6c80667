/*
 * Runs the main media browser: a GL surface of thumbnails sits under an overlay pane that holds
 * the selected item's full image, action buttons, progress and retry controls. The mediaFeed field
 * decides what is shown, which can be web search results, local albums, or Picasa, Facebook or
 * Flickr feeds. Each switch of feed cancels pending loads, clears the surface, installs the new
 * feed and starts LoadImageInfosTask, which appends each page of results to the surface as
 * ImageItems. Surface callbacks report selection and deselection; these start LoadFullImageTask
 * and show or hide the image menu through an IActionMode that is created once and picked by
 * platform level. State survives configuration changes through MainActivityState and process
 * restarts through a Bundle, and onDestroy frees the shared singletons only when no state object
 * was retained.
 */
package org.dalvavo.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

import org.dalvavo.ClearCacheService;
import org.dalvavo.FileCache;
import org.dalvavo.RotateService;
import org.dalvavo.RotationServiceInterface;
import org.dalvavo.SearchViewWrapper;
import org.dalvavo.dialogs.AboutDialog;
import org.dalvavo.dialogs.ChangeLogDialog;
import org.dalvavo.dialogs.GetPlusDialog;
import org.dalvavo.dialogs.HelpDialog;
import org.dalvavo.dialogs.ReportBugDialog;
import org.dalvavo.lib.R;
import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.misc.ConnectivityUtils;
import org.dalvavo.misc.FlushedInputStream;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.misc.IWatchInterface;
import org.dalvavo.misc.ImageLoadingTaskExecutor;
import org.dalvavo.misc.MediaStoreUtils;
import org.dalvavo.misc.OrientationUtils;
import org.dalvavo.misc.PebbleWatchInterface;
import org.dalvavo.models.ImageGrabber;
import org.dalvavo.models.ThumbnailPool;
import org.dalvavo.models.feeds.AlbumInfo;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.feeds.SearchEngineInfo;
import org.dalvavo.models.feeds.facebook.FacebookAlbumFeed;
import org.dalvavo.models.feeds.facebook.FacebookAlbumListFeed;
import org.dalvavo.models.feeds.facebook.FacebookFeed;
import org.dalvavo.models.feeds.facebook.FacebookFriendInfo;
import org.dalvavo.models.feeds.facebook.FacebookHolder;
import org.dalvavo.models.feeds.flickr.FlickrAuth;
import org.dalvavo.models.feeds.flickr.FlickrFriendListFeed;
import org.dalvavo.models.feeds.flickr.FlickrHolder;
import org.dalvavo.models.feeds.flickr.FlickrPhotoStreamFeed;
import org.dalvavo.models.feeds.local.AlbumFeed;
import org.dalvavo.models.feeds.local.AlbumImageInfo;
import org.dalvavo.models.feeds.local.AlbumListFeed;
import org.dalvavo.models.feeds.picasa.PicasaAlbumFeed;
import org.dalvavo.models.feeds.picasa.PicasaAlbumInfo;
import org.dalvavo.models.feeds.picasa.PicasaAlbumListFeed;
import org.dalvavo.models.feeds.picasa.PicasaHelper;
import org.dalvavo.models.feeds.search.MixemConfigManager;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;
import org.dalvavo.views.PinchImageView;

public class MainActivity extends FragmentActivity {
	/**
	 * First menu id given to the search-engine items added at run time. Engine i gets MIN_ID + i,
	 * so onOptionsItemSelected maps id 102 back to engines[2]. Because that range check runs
	 * before any resource id comparison, no menu resource id may fall inside MIN_ID .. MIN_ID +
	 * engines.length - 1.
	 */
	static final int MIN_ID = 100;

	/**
	 * Broadcast action that asks the GL surface to take a screenshot. Its receiver is registered
	 * at the end of setupActivity and unregistered in onDestroy.
	 */
	private static final String SCREENSHOT_ACTION = "org.dalvavo.SCREENSHOT";
	/**
	 * Request code for SearchActivity. onActivityResult also uses 1 for the Picasa account intent
	 * and 2 for PhotoPagerActivity, so this value must stay different from both.
	 */
	private static final int SEARCH_REQUEST_CODE = 1234;

	private TextView imageTitleTextView;
	private PinchImageView imageView;

	protected View actionBarPhone;
	protected View actionModePhone;

	private View imageActionsGroup;
	private Button rotateButton;
	private Button deleteButton;

	private Button downloadImageButton;
	private View engineLogoView;
	private Button setAsWallpaperButton;
	private Button shareImageButton;

	private Button openRefButton;
	private Button playVideoButton;

	private ProgressBar progressBar;
	private Button retryButton;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation fadeInImageAnimation;
	private Animation fadeOutImageAnimation;

	/**
	 * Feed currently shown on the surface. Its runtime type drives back-key navigation, the keys
	 * written in onSaveInstanceState and the reload in onResume. It is set to null only when a
	 * caller wants showAlbumList or showAlbum to rebuild a feed of the same type.
	 */
	private MediaFeed mediaFeed;
	/**
	 * Last album passed to showAlbum. onResume reuses it to rebuild an AlbumFeed after preferences
	 * change.
	 */
	private AlbumInfo albumInfo;

	/**
	 * Decoded full-size bitmap of the selected image, or null. It is recycled whenever the
	 * selection is dropped or the image is rotated, and it is handed to the next instance through
	 * MainActivityState so a rotation of the device does not download it again.
	 */
	private Bitmap fullImageBitmap;
	private MyGlSurfaceView glSurfaceView;
	private Handler handler;
	private LoadImageInfosTask loadImageInfosTask;
	private LoadFullImageTask loadFullImageTask;
	/**
	 * Guard that lets loadMoreImages start at most one page request at a time. Both onPostExecute
	 * and onCancelled of LoadImageInfosTask clear it.
	 */
	private boolean loadingMoreImages;
	/**
	 * Whether the image overlay is in fullscreen. It is passed to every setImageBitmap call and
	 * decides whether the phone action bar and the image menu are shown again.
	 */
	private boolean fullscreen = false;

	private ImageItem selectedImageItem;
	private BroadcastReceiver screenShotBroadcastReceiver;

	private BroadcastReceiver scanCompleteReceiver;
	ServiceConnection serviceConn;
	private IWatchInterface watchInterface;

	/**
	 * One-pixel placeholder put into imageView before fullImageBitmap is recycled, so the view is
	 * not left drawing a recycled bitmap.
	 */
	private Bitmap nullBitmap;
	SearchViewWrapper searchViewWrapper;
	private TextView actionBarTextView;
	private ImageView engineLogoImageView;

	String queryToSave = null;
	/**
	 * Set by onSaveInstanceState and cleared again in onResume. While it is set, onDestroy skips
	 * the cache and search-history clearing that would otherwise run on exit.
	 */
	private boolean preventClearCache = false;
	/**
	 * True while a local album or the album list is shown. It switches the image actions between
	 * rotate/delete and download, turns off the connectivity warning and the image progress
	 * spinner, and chooses the share path.
	 */
	private boolean isLocal = true;
	/**
	 * True while a slide to a neighbouring image is in progress. Callers set it to true before
	 * calling a slide method so that onImageShown sees a slide, then overwrite it with the
	 * method's result.
	 */
	private boolean sliding;

	private String currentQuery;
	/**
	 * True when the activity was started with ACTION_GET_CONTENT or ACTION_PICK. Selecting a local
	 * item then returns its content URI as the result instead of opening it.
	 */
	boolean choiceMode;
	Slideshow slideshow;
	/**
	 * Captured in onPause, before the slideshow is cancelled there. It is passed on through
	 * MainActivityState so the next instance can restart the slideshow.
	 */
	boolean slideShowWasRunning;
	/**
	 * Set when onRetainCustomNonConfigurationInstance hands state to the next instance. onDestroy
	 * then keeps ImageGrabber, ThumbnailPool, PicasaHelper and the task executor alive, because
	 * the retained items still use them.
	 */
	protected boolean nonConfigurationInstanceSaved;
	IActionMode actionMode;
	/**
	 * Set just before the action mode is finished to enter fullscreen. onDestroyActionMode
	 * consumes the flag and skips its usual exit handling, which would otherwise leave fullscreen
	 * and close the image.
	 */
	boolean skipActionModeFinish = false;
	/**
	 * The "fullscreen" preference, read in onResume. When it is false, the fullscreen slideshow
	 * adds the window fullscreen flag only for its own duration and removes it again when the bars
	 * come back.
	 */
	boolean windowFullscreen;
	private View searchBackground;
	private View progressSearch;
	private boolean searchShown;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActivity(savedInstanceState);
	}

	/**
	 * Builds the whole screen and wires every listener. requestWindowFeature must run before
	 * addViews calls setContentView, which the platform requires. Saved state is restored at the
	 * end, once the views and the surface callbacks it depends on exist.
	 */
	private void setupActivity(Bundle savedInstanceState) {
		if (CompatibilityUtils.isICS()) {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
		nonConfigurationInstanceSaved = false;
		ThumbnailPool.configure(this);
		ImageGrabber.getInstance(this);
		// Created before the watch and gesture callbacks, which call start and cancel on it. Its
		// constructor also obtains the wake lock.
		slideshow = new Slideshow();

		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeInImageAnimation = AnimationUtils.loadAnimation(this,
				R.anim.fade_in_image);
		fadeOutImageAnimation = AnimationUtils.loadAnimation(this,
				R.anim.fade_out);
		// When the full image has finished fading in, the GL surface behind it is hidden. The null
		// check skips this when the item was deselected during the animation.
		fadeInImageAnimation
				.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						if (selectedImageItem != null)
							glSurfaceView.setVisibility(View.INVISIBLE);
					}
				});
		// Lets a connected watch toggle the slideshow, query the current status and step through
		// images. Each action does nothing unless an image is open.
		watchInterface = PebbleWatchInterface.get(this,
				new IWatchInterface.Callback() {
					@Override
					public void onToggleSlideshowRequested() {
						if (selectedImageItem != null) {
							if (slideshow.running) {
								// Clears any system UI flags set for fullscreen before the
								// slideshow is cancelled.
								imageView.setSystemUiVisibility(0);
								slideshow.cancel();
							} else {
								slideshow.start();
							}
						}
					}

					@Override
					public void onStatusRequested() {
						// Sends an empty name when no image is selected, together with whether the
						// slideshow is running.
						watchInterface
								.sendStatus(
										selectedImageItem != null ? selectedImageItem.imageInfo
												.getName() : "",
										slideshow.running);

					}

					@Override
					public void onPreviousRequested() {
						if (selectedImageItem != null) {
							// Set before sliding so onImageShown treats it as a slide; it stays
							// true only if the slide started. A failed slide makes the watch vibrate.
							sliding = true;
							sliding = glSurfaceView.slideToPrevious();
							if (!sliding) {
								watchInterface.vibrate();
							}
						}
					}

					@Override
					public void onNextRequested() {
						if (selectedImageItem != null) {
							sliding = true;
							sliding = glSurfaceView.slideToNext();
							if (!sliding) {
								watchInterface.vibrate();
							}
						}
					}
				});
		// ALPHA_8 at 1x1 is the smallest bitmap the platform can allocate, which is all the
		// placeholder needs.
		nullBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		handler = new Handler();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The camera depth saved by onPause is restored here. The default is 0.0 on first run.
		glSurfaceView = new MyGlSurfaceView(this, sp.getFloat("gl_cam_z",
				0.0f));
		glSurfaceView.setFocusable(true);

		glSurfaceView
				.setViewCallback(new MyGlSurfaceView.MyViewCallback() {
					@Override
					public boolean onImageSelected(ImageItem imageItem) {
						MediaInfo mediaInfo = imageItem.getMediaInfo();
						// Content type 2 is treated as an album and must be an AlbumInfo.
						// Elsewhere 0 means a still image and 1 means a video.
						if (mediaInfo.getContentType() == 2) {
							showAlbum((AlbumInfo) mediaInfo);
							return true;
						}
						// In pick mode the result URI is the external Images or Video content URI
						// with the item's thumbnail URL appended as its last segment. An item that
						// is not an AlbumImageInfo throws on the cast; that exception is
						// swallowed, and the selection falls through to normal handling.
						if (choiceMode) {
							try {
								AlbumImageInfo ai = (AlbumImageInfo) mediaInfo;
								Intent intent = new Intent();
								Uri uri = Uri.withAppendedPath(ai.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
										: MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										ai.getThumbnailUrl());
								intent.setData(uri);
								setResult(RESULT_OK, intent);
								finish();
								return true;
							} catch (Exception e) {

							}
						}
						// On ICS and later, with the "new" navigation mode, images open in
						// PhotoPagerActivity instead of on this surface. The item list and feed go
						// through the static SharedData rather than intent extras, the index goes
						// as "pos", and request code 2 is handled in onActivityResult. Any page
						// load still running is cancelled.
						if (CompatibilityUtils.isICS()
								&& "new"
										.equals(PreferenceManager
												.getDefaultSharedPreferences(
														MainActivity.this)
												.getString(
														"navigation_mode_ics",
														"new"))) {
							List<ImageItem> items = glSurfaceView
									.getItems();
							int pos = items.indexOf(imageItem);
							PhotoPagerActivity.sharedData = new PhotoPagerActivity.SharedData(
									items, mediaFeed);
							startActivityForResult(new Intent(
									MainActivity.this,
									PhotoPagerActivity.class).putExtra(
									"pos", pos), 2);
							if (loadImageInfosTask != null)
								loadImageInfosTask.cancel(true);
							return true;
						}
						return false;
					}

					// Records the newly shown item. A still image (type 0) starts a full-size
					// load, while other types keep the GL surface visible. After a slide only the
					// caption changes, because the menu is already on screen; otherwise the menu
					// fades in.
					public void onImageShown(ImageItem imageItem) {
						int contentType = imageItem.getMediaInfo()
								.getContentType();
						selectedImageItem = imageItem;

						if (contentType == 0) {
							loadFullImage();
						} else {
							imageView.setVisibility(View.INVISIBLE);
							glSurfaceView.setVisibility(View.VISIBLE);
						}

						if (!isLocal) {
							engineLogoView.setVisibility(View.INVISIBLE);
							engineLogoView.startAnimation(fadeOutAnimation);
						}

						if (sliding) {
							sliding = false;

							updateMediaCaption();
						} else {
							fadeInImageMenu();
						}
						watchInterface.sendStatus(imageItem.imageInfo.getName(), null);
					}

					// During a slide, the old full bitmap fades out and is released when the
					// animation ends, and the selection is kept because onImageShown follows for
					// the next item. Otherwise everything tied to the selection is reset and the
					// browsing state is restored.
					public void onImageDeselected() {
						if (sliding) {
							fadeOutImageAnimation
									.setAnimationListener(new Animation.AnimationListener() {
										public void onAnimationStart(
												Animation animation) {
										}

										public void onAnimationRepeat(
												Animation animation) {
										}

										public void onAnimationEnd(
												Animation animation) {
											// The placeholder is set before recycling, so the view
											// never holds the recycled bitmap.
											imageView.setImageBitmap(
													nullBitmap, fullscreen);
											if (fullImageBitmap != null) {
												fullImageBitmap.recycle();
											}
											fullImageBitmap = null;
										}
									});
							imageView
									.startAnimation(fadeOutImageAnimation);
						} else {
							selectedImageItem = null;

							imageView.setVisibility(View.INVISIBLE);
							imageView.setImageBitmap(nullBitmap, fullscreen);
							retryButton.setVisibility(View.GONE);
							glSurfaceView.setVisibility(View.VISIBLE);
							if (!CompatibilityUtils.isEclair()) {
								fadeInImageAnimation.cancel();
							}
							// Cancels any full-size load still running, so its result is not
							// displayed after the deselection.
							if (loadFullImageTask != null) {
								loadFullImageTask.cancel();
							}
							if (fullImageBitmap != null) {
								fullImageBitmap.recycle();
							}
							fullImageBitmap = null;

							fadeOutImageMenu();

							if (!isLocal) {
								engineLogoView.setVisibility(View.VISIBLE);
								engineLogoView.startAnimation(fadeInAnimation);
							}
							watchInterface.sendStatus("", null);
						}
					}

					@Override
					public void onMoreImagesRequested() {
						loadMoreImages();
					}

					public void onImageMenuToggle() {

					}
				});

		// The overlay is inflated and all its views are looked up before addViews places it over
		// the surface.
		View imagePane = View.inflate(this, R.layout.overlays, null);
		imageActionsGroup = imagePane.findViewById(R.id.image_actions_group);
		imageTitleTextView = (TextView) imagePane
				.findViewById(R.id.image_title_textview);
		imageView = (PinchImageView) imagePane.findViewById(R.id.imageview);

		progressBar = (ProgressBar) imagePane.findViewById(R.id.progress_bar);

		retryButton = (Button) imagePane.findViewById(R.id.retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFullImage();
				retryButton.setVisibility(View.GONE);
			}
		});

		progressSearch = imagePane.findViewById(R.id.progress_search);

		actionModePhone = imagePane.findViewById(R.id.action_mode);
		actionBarPhone = imagePane.findViewById(R.id.action_bar);
		actionBarTextView = (TextView) imagePane
				.findViewById(R.id.action_bar_textview);

		// Honeycomb and later use the platform action bar, so the phone-style bar from the overlay
		// stays hidden.
		if (CompatibilityUtils.isHoneycomb()) {
			actionBarPhone.setVisibility(View.INVISIBLE);
		}
		if (CompatibilityUtils.isICS() && getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
		}
		Button localButton = (Button) imagePane.findViewById(R.id.local_button);
		// Local media are offered only in the plus build; other builds hide the button.
		if (!isPlusVersion()) {
			localButton.setVisibility(View.GONE);
		} else {
			localButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					glSurfaceView.notifyBackButtonPressed();
					showMyMediaDialog();
				}
			});
		}

		Button searchButton = (Button) imagePane
				.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				glSurfaceView.notifyBackButtonPressed();
				startSearchActivity();
			}
		});
		rotateButton = (Button) imagePane.findViewById(R.id.rotate_button);
		rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRotateMenu();
			}
		});
		deleteButton = (Button) imagePane.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDelete();

			}
		});
		downloadImageButton = (Button) imagePane
				.findViewById(R.id.download_image_button);
		downloadImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDownloadButtonPressed();
			}
		});
		setAsWallpaperButton = (Button) imagePane
				.findViewById(R.id.set_wallpaper_button);
		setAsWallpaperButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSetAsButtonPressed();
			}
		});
		shareImageButton = (Button) imagePane
				.findViewById(R.id.share_image_button);
		shareImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onShareButtonPressed();
			}
		});
		openRefButton = (Button) imagePane.findViewById(R.id.open_ref_url);
		openRefButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRefButtonClicked();
			}
		});
		playVideoButton = (Button) imagePane.findViewById(R.id.play_vid_button);
		playVideoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedImageItem != null) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(selectedImageItem.getMediaInfo()
									.getFullUrl()));
					if (selectedImageItem.getMediaInfo() instanceof AlbumImageInfo)
						i.setDataAndType(Uri.parse(selectedImageItem
								.getMediaInfo().getFullUrl()), "video/*");
					try {
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(MainActivity.this,
								"Unable to launch video", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});

		Button button = (Button) imagePane.findViewById(R.id.slideshow_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideshow.start();
			}
		});

		// Single tap stops a running slideshow, or else toggles fullscreen. Double tap leaves
		// fullscreen and, unless a slide is in progress, asks the surface to close the full item.
		// A fling becomes a slide only when the pinch view reports it can be flung, which leaves
		// pans of a zoomed image alone.
		class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (slideshow.running) {
					slideshow.cancel();
				} else {
					toggleFullscreen();
				}
				return true;
			};

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (CompatibilityUtils.isHoneycomb()) {
					getActionBar().show();
					imageView.setSystemUiVisibility(0);
				}
				fullscreen = false;
				if (slideshow.running) {
					slideshow.cancel();
				}
				if (!sliding) {
					glSurfaceView.notifyBackButtonPressed();
				}
				return true;
			};

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				if (imageView.canBeFlinged()) {
					if (slideshow.running) {
						slideshow.cancel();
					}
					// Same pattern as the watch callbacks: sliding is marked true first, then
					// holds the result of handleImageFling.
					sliding = true;
					sliding = glSurfaceView.handleImageFling(velocityX,
							velocityY);
				}
				return true;
			}
		}
		imageView.setGestureListener(new MyGestureListener());

		searchBackground = imagePane.findViewById(R.id.search_background);

		engineLogoView = imagePane.findViewById(R.id.google_logo);
		engineLogoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For local media the logo leads back to the album list; otherwise it opens
				// search.
				if (isLocal) {
					showAlbumList();
				} else {
					startSearchActivity();
				}
			}
		});
		engineLogoImageView = (ImageView) imagePane
				.findViewById(R.id.engine_logo_imageview);

		// The GL surface becomes the content view and the overlay is stacked over it at full size.
		addViews(glSurfaceView, imagePane);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Closing the system search UI restores the window flags and background through
		// onSearchDismissed.
		searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
			@Override
			public void onDismiss() {
				onSearchDismissed();
			}
		});

		ChangeLogDialog.showDialogIfNecessary(this);

		// A retained object from a configuration change is preferred, because it keeps the loaded
		// items and the bitmap. Otherwise a saved Bundle is used. On a fresh start the launch
		// intent is handled as if it had been delivered to onNewIntent.
		MainActivityState lastState = (MainActivityState) getLastCustomNonConfigurationInstance();
		if (lastState != null) {
			restoreState(lastState);
		} else if (savedInstanceState != null) {
			restoreStateFromBundle(savedInstanceState);
		} else {
			onNewIntent(getIntent());
		}

		screenShotBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(android.content.Context context,
					Intent intent) {
				if (glSurfaceView != null) {
					glSurfaceView.takeScreenshot();
				}
			};
		};

		registerReceiver(screenShotBroadcastReceiver, new IntentFilter(
				SCREENSHOT_ACTION));

		// Asks for the runtime permissions this screen needs, through the helper.
		PermissionHelper.requestPermissionIfNecessary(this);
	}

	/**
	 * Overridable so that other layouts can arrange the surface and the overlay differently. The
	 * default adds the overlay on top with FILL_PARENT on both axes.
	 */
	protected void addViews(MyGlSurfaceView glView, View imagePane) {
		setContentView(glSurfaceView);
		addContentView(imagePane, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Reads the keys that onSaveInstanceState writes. Non-plus builds ignore them all and resume
	 * the last search. In plus builds the order is: the album list flag, then a local album, then
	 * Picasa, then Facebook, and finally the last search when none of these keys is present.
	 */
	private void restoreStateFromBundle(Bundle savedInstanceState) {
		if(isPlusVersion()) {
		isLocal = savedInstanceState.getBoolean("isLocal");
		if (savedInstanceState.getBoolean("albumList", false)) {
			showAlbumList();
		} else {
			AlbumInfo albumInfo = AlbumInfo.fromBundle(savedInstanceState);
			if (albumInfo != null) {
				showAlbum(albumInfo);
				// The camera position is applied after showAlbum has cleared and reloaded the
				// surface, so it is not reset.
				float cameraX = savedInstanceState.getFloat("xCam");
				glSurfaceView.setCameraX(cameraX);
			} else if (savedInstanceState.getBoolean("picasa")) {
				Account account = savedInstanceState.getParcelable("account");
				PicasaHelper.getInstance(this).setAccount(account);
				if (savedInstanceState.containsKey("id")) {
					String id = savedInstanceState.getString("id");
					String name = savedInstanceState.getString("name");
					// Only the id and name were saved, so the rest of the album info is rebuilt
					// with nulls and -1.
					PicasaAlbumInfo info = new PicasaAlbumInfo(name, null,
							null, id, -1);
					showAlbum(info);
				} else {
					showPicasaAlbumList(account);
				}
				float cameraX = savedInstanceState.getFloat("xCam");
				glSurfaceView.setCameraX(cameraX);
			} else if (savedInstanceState.getBoolean("facebook")) {
				showFacebookFeed();
			} else {
				restoreLastSearch();
			}
		}
		} else {
			restoreLastSearch();
			return;
		}
	}

	/**
	 * Remote images offer two choices: sharing the link as text, or sending the downloaded file,
	 * which is downloaded first if it is missing. Local images already have a full URL that can be
	 * streamed, so they go straight to a share chooser as image/jpeg.
	 */
	private void onShareButtonPressed() {
		if (!isLocal) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.share_image);
			b.setItems(R.array.share, (dialog, which) -> {
				switch (which) {
				case 0: {
					shareImageAsText();
					break;
				}

				case 1: {
					requestSendFullImageAsAttachment();
					break;
				}
				default:
					break;
				}
			});
			b.show();
		} else {
			if (selectedImageItem != null) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse(selectedImageItem.getMediaInfo().getFullUrl()));
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.share_image_with)));
			}
		}
	}

	/**
	 * Asks for confirmation first; only the Yes button starts SetAsWallPaperTask, and it uses the
	 * item selected at that moment.
	 */
	private void onSetAsButtonPressed() {
		if (selectedImageItem != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.confirmation);
			b.setMessage(R.string.confirm_wallpaper)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									new SetAsWallPaperTask()
											.execute(selectedImageItem);
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * The same button opens the saved copy in an image viewer when the full file already exists.
	 * Otherwise it downloads the image to that file.
	 */
	private void onDownloadButtonPressed() {
		if (selectedImageItem != null) {
			File f = selectedImageItem.getMediaInfo().getFullImageFile(this);
			if (f.exists()) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setDataAndType(Uri.fromFile(f), "image/*");
				startActivity(i);
			} else {
				new SaveFullImageTask().execute(selectedImageItem);
			}
		}
	}

	/**
	 * Rebuilds the screen from the previous instance without reloading anything. The feed is
	 * assigned before restoreItems, because hasMore is read from it.
	 */
	private void restoreState(MainActivityState lastState) {
		this.mediaFeed = lastState.mediaFeed;
		this.albumInfo = lastState.albumInfo;
		glSurfaceView.restoreItems(lastState.items, lastState.cameraX,
				lastState.cameraY, lastState.cameraZ, mediaFeed.hasMore());
		this.isLocal = lastState.isLocal;
		this.currentQuery = lastState.currentQuery;
		this.fullscreen = lastState.fullscreen;
		this.choiceMode = lastState.choiceMode;
		if (lastState.selectedImageItem != null) {
			selectedImageItem = lastState.selectedImageItem;
			glSurfaceView.setSelectedImageItem(selectedImageItem);
			fadeInImageMenu();
			glSurfaceView.setVisibility(View.INVISIBLE);
			if (selectedImageItem.getMediaInfo().getContentType() == 0) {
				if (lastState.fullBitmap != null) {
					fullImageBitmap = lastState.fullBitmap;
					// The bitmap is shown 100 ms later instead of at once. The null check is
					// repeated because a deselection in the meantime sets fullImageBitmap to null.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (fullImageBitmap != null) {
								imageView.setImageBitmap(fullImageBitmap,
										fullscreen);
								imageView.setVisibility(View.VISIBLE);
								glSurfaceView.setVisibility(View.INVISIBLE);
							}
						}
					}, 100);
				} else {
					// The previous instance had not finished the full image, so loading starts
					// again for the same item.
					loadFullImageTask = new LoadFullImageTask();
					CompatibilityUtils.startTaskParallel(loadFullImageTask,
							selectedImageItem.getMediaInfo());
				}
				// The slideshow resumes only when a still image was open and the slideshow was
				// running at onPause.
				if (lastState.slideshow) {
					slideshow.start();
				}
			}
		}
		// A page request that was in flight in the previous instance is started again here.
		if (lastState.loadingMoreImages) {
			loadMoreImages();
		}
		updateActionBarTitle();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		nonConfigurationInstanceSaved = true;
		MainActivityState state = new MainActivityState();
		state.items = glSurfaceView.getItems();
		state.selectedImageItem = selectedImageItem;
		state.mediaFeed = mediaFeed;
		state.albumInfo = albumInfo;
		state.cameraX = glSurfaceView.getCameraX();
		state.cameraY = glSurfaceView.getCameraY();
		state.cameraZ = glSurfaceView.getCameraZ();
		state.fullBitmap = fullImageBitmap;
		state.isLocal = isLocal;
		state.currentQuery = currentQuery;
		state.loadingMoreImages = loadingMoreImages;
		if (!CompatibilityUtils.isHoneycomb()) {
			state.fullscreen = fullscreen;
		}
		// onPause has already cancelled the slideshow by the time this runs, so the flag recorded
		// there is used rather than slideshow.running.
		state.slideshow = slideShowWasRunning;
		Log.d("DalvaVo", "slideshow" + slideShowWasRunning);
		state.choiceMode = choiceMode;
		return state;
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		Log.d("DalvaVo", "action = " + action);
		choiceMode = false;
		if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
			choiceMode = true;
			showAlbumList();
		}
		if ("shortcut".equals(action)) {
			String query = intent.getStringExtra("query");
			String engine = intent.getStringExtra("engine");
			boolean safe = intent.getBooleanExtra("safe", true);
			String sizeFilter = intent.getStringExtra("filter");

			PreferenceManager
					.getDefaultSharedPreferences(this)
					.edit()
					.putString("query", query)
					.putString("engine", engine)
					.putBoolean("safe", safe)
					.putString("sizeFilter", sizeFilter)
					.commit();

			setEngine(engine);
			// Clearing currentQuery makes performSearch run even when the query equals the one
			// already shown.
			currentQuery = null;
			System.gc();
			runQuery(query);
		} else if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra("query");
			currentQuery = null;
			System.gc();
			runQuery(query);
		} else if (mediaFeed == null) {
			if(isPlusVersion())
				showAlbumList();
			else
				restoreLastSearch();
		}
	}

	/**
	 * Picks the query to start with. With "always_resume_last_search" on (the default), the stored
	 * "query" is used. Otherwise, or when none is stored, "default_search" is used, falling back
	 * to "space". For example, a cleared history with no default set searches for "space".
	 */
	private void restoreLastSearch() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean alwaysResume = sp.getBoolean("always_resume_last_search", true);
		String query = null;
		if (alwaysResume) {
			query = sp.getString("query", null);
		}
		if (query == null) {
			query = sp.getString("default_search", "space");
			if (query == null)
				query = "space";
		}
		performSearch(query);
	}

	/**
	 * The search is posted 200 ms later instead of run at once.
	 */
	private void runQuery(final String query) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				performSearch(query);
			}
		}, 200);
	}

	/**
	 * Managed dialogs that onResume shows and dismisses: id 0 warns of no connectivity and id 1 of
	 * missing external storage. Both only offer an OK button that does nothing besides closing.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.warning)
					.setMessage(R.string.no_connectivity)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return builder.create();
		} else if (id == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.warning)
					.setMessage(R.string.no_storage)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mediaFeed instanceof AlbumListFeed) {
			outState.putBoolean("albumList", true);
		} else if (mediaFeed instanceof AlbumFeed) {
			AlbumFeed albumFeed = (AlbumFeed) mediaFeed;
			albumFeed.getAlbumInfo().saveToBundle(outState);
			outState.putFloat("xCam", glSurfaceView.getCameraX());
		} else if (mediaFeed instanceof PicasaAlbumListFeed) {
			outState.putBoolean("picasa", true);
			outState.putParcelable("account",
					PicasaHelper.getInstance(this).getAccount());
			outState.putFloat("xCam", glSurfaceView.getCameraX());
		} else if (mediaFeed instanceof PicasaAlbumFeed) {
			PicasaAlbumFeed albumFeed = (PicasaAlbumFeed) mediaFeed;
			outState.putBoolean("picasa", true);
			outState.putString("id", albumFeed.getId());
			outState.putString("name", albumFeed.getName());
			outState.putParcelable("account",
					PicasaHelper.getInstance(this).getAccount());
			outState.putFloat("xCam", glSurfaceView.getCameraX());
		} else if (mediaFeed instanceof FacebookAlbumListFeed
				|| mediaFeed instanceof FacebookAlbumFeed) {
			outState.putBoolean("facebook", true);
		} else {
			outState.putString("query", this.currentQuery);
		}
		outState.putBoolean("isLocal", this.isLocal);
		// Tells onDestroy to keep the cache and history, since saved state exists.
		this.preventClearCache = true;
	}

	/**
	 * Plus builds only. Switches to the given album's feed after clearing the surface and
	 * cancelling pending work. isLocal is left as it is, so the caller's mode carries over.
	 */
	private void showAlbum(AlbumInfo albumInfo) {
		if(!isPlusVersion())
			return;
		restartSearch();
		currentQuery = null;
		glSurfaceView.clearImages();
		mediaFeed = albumInfo.createAlbumFeed(MainActivity.this);
		this.albumInfo = albumInfo;
		startLoadMoreImages();
		updateActionBarTitle();
	}

	/**
	 * Does nothing when the album list is already shown. That is why callers set mediaFeed to null
	 * before calling it to force a reload.
	 */
	protected void showAlbumList() {
		if(!isPlusVersion())
			return;
		if (!(mediaFeed instanceof AlbumListFeed)) {
			restartSearch();
			glSurfaceView.clearImages();
			mediaFeed = AlbumListFeed.getInstance(this);
			isLocal = true;
			startLoadMoreImages();
			updateActionBarTitle();
		}
	}

	/**
	 * Stores the account for later token requests and then fetches a token in the background.
	 */
	protected void showPicasaAlbumList(Account account) {
		if(!isPlusVersion())
			return;
		PicasaHelper.getInstance(this).setAccount(account);
		loadPicasaFeed();
	}

	/**
	 * With a valid session the feed loads at once. Otherwise the user is asked to grant photo and
	 * friend access; errors and cancellation are ignored, and the current feed stays as it is.
	 */
	protected void showFacebookFeed() {
		if(!isPlusVersion())
			return;
		Facebook facebook = FacebookHolder.get();
		if (facebook.isSessionValid()) {
			loadFacebookFeed();
		} else {
			facebook.authorize(this,
					new String[] { "user_photos", "user_friends" },
					new Facebook.DialogListener() {

						@Override
						public void onFacebookError(FacebookError e) {
						}

						@Override
						public void onError(DialogError e) {
						}

						@Override
						public void onComplete(Bundle values) {
							loadFacebookFeed();
						}

						@Override
						public void onCancel() {
						}
					});
		}
	}

	/**
	 * Loads the friend list immediately when an API object exists. Otherwise the feed loads only
	 * after authorization succeeds; an authorization error leaves the screen as it is.
	 */
	protected void showFlickrFeed() {
		if(!isPlusVersion())
			return;
		if (FlickrHolder.getFlickrApi(this) != null) {
			loadFlickrFeed();
		} else {
			FlickrAuth flickrAuth = new FlickrAuth(this,
					new FlickrAuth.FlickrAuthListener() {
						@Override
						public void onSuccess() {
							loadFlickrFeed();
						}

						@Override
						public void onError() {
						}
					});
			flickrAuth.authorize();
		}
	}

	/**
	 * Runs a new web search. A null query, or one equal to currentQuery, is ignored, so entering
	 * "cats" twice does not reload. The query is recorded in recent suggestions and in
	 * preferences, so restoreLastSearch can resume it.
	 */
	private void performSearch(String query) {
		if (query != null && !query.equals(currentQuery)) {
			if (CompatibilityUtils.isHoneycomb() && searchViewWrapper != null) {
				searchViewWrapper.setQuery(query);
			}
			restartSearch();
			currentQuery = query;
			glSurfaceView.clearImages();
			new SearchRecentSuggestions(MainActivity.this,
					getString(R.string.suggestion_provider),
					SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean safe = sp.getBoolean("safe", true);
			String sizeFilter = sp.getString("sizeFilter", "a");
			sp.edit().putString("query", query).commit();
			createImageFeed(query, sizeFilter, safe);
			startLoadMoreImages();
			isLocal = false;
		}
	}

	/**
	 * The engine comes from this activity's private preferences; the safe flag and size filter are
	 * passed in by the caller.
	 */
	private void createImageFeed(String query, String sizeFilter, boolean safe) {
		mediaFeed = SearchEngineInfo.createSearchFeed(getEngine(), query, safe,
				sizeFilter, MainActivity.this);
		updateActionBarTitle();
	}

	/**
	 * Skipped while no feed exists.
	 */
	private void updateActionBarTitle() {
		if(mediaFeed != null)
		getActionMode().updateTitle(mediaFeed.getCaption(this), mediaFeed.getLogo());
	}

	/**
	 * Drops queued thumbnail requests and interrupts any page load. Every switch of feed calls it
	 * before clearing the surface.
	 */
	private void restartSearch() {
		ImageGrabber.getInstance(MainActivity.this).clearRequestedImages();
		if (loadImageInfosTask != null) {
			loadImageInfosTask.cancel(true);
		}
	}

	/**
	 * Each resume refreshes the connectivity and storage warnings, reloads local views if
	 * preferences changed, and reapplies the navigation mode and the window fullscreen preference.
	 */
	protected void onResume() {
		super.onResume();
		if (glSurfaceView != null) {
			if (fullImageBitmap == null) {
				// The surface is made visible again only when no full image is on screen.
				glSurfaceView.setVisibility(View.VISIBLE);
			}
			glSurfaceView.onResume();
		}
		this.preventClearCache = false;

		if (!isLocal && !ConnectivityUtils.isOnline(this)) {
			showDialog(0);
		} else {
			// dismissDialog throws when the dialog was never shown, so the exception is ignored.
			try {
				dismissDialog(0);
			} catch (Exception e) {
			}
		}
		if (!ConnectivityUtils.isExternalStorageAvailable()) {
			showDialog(1);
		} else {
			try {
				dismissDialog(1);
			} catch (Exception e) {
			}
		}
		// Setting mediaFeed to null first makes showAlbumList and showAlbum rebuild the feed, so
		// the changed preferences apply.
		if (Preferences.hasChanged()) {
			if (mediaFeed instanceof AlbumListFeed) {
				mediaFeed = null;
				showAlbumList();
			} else if (mediaFeed instanceof AlbumFeed && albumInfo != null) {
				mediaFeed = null;
				showAlbum(albumInfo);
			}
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (CompatibilityUtils.isICS()) {
			glSurfaceView.setNavigationMode(sp.getString("navigation_mode_ics",
					"new"));
		} else {
			glSurfaceView.setNavigationMode(sp.getString("navigation_mode",
					"grid"));
		}
		windowFullscreen = sp.getBoolean("fullscreen", true);
		setWindowFullscreen(windowFullscreen);
		watchInterface.registerReceiver();
		if (CompatibilityUtils.isHoneycomb()) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * The slideshow cannot survive a pause, so its state is recorded before it is cancelled. The
	 * camera depth is saved here for the next onCreate.
	 */
	protected void onPause() {
		super.onPause();
		slideShowWasRunning = slideshow.running;
		slideshow.cancel();
		if (glSurfaceView != null) {
			glSurfaceView.onPause();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putFloat("gl_cam_z", glSurfaceView.getCameraZ()).commit();
		}
		watchInterface.unregisterReceiver();
	}

	/**
	 * Cache and history are cleared only on a real exit, meaning no state was saved since the last
	 * resume. The singletons are released only when no state was retained for a new instance.
	 */
	protected void onDestroy() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (!preventClearCache) {
			boolean clearCache = sp.getBoolean("clear_cache_on_exit", true);
			if (clearCache)
				startService(new Intent(MainActivity.this,
						ClearCacheService.class));
			boolean clearHistory = sp
					.getBoolean("clear_history_on_exit", false);
			if (clearHistory) {
				new SearchRecentSuggestions(MainActivity.this,
						getString(R.string.suggestion_provider),
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).clearHistory();
				// The stored last query is also removed, so restoreLastSearch falls back to the
				// default search.
				sp.edit().putString("query", null).commit();
			}
		}
		if (!nonConfigurationInstanceSaved) {
			ImageGrabber.destroy();
			ThumbnailPool.destroy();
			PicasaHelper.destroy();
			ImageLoadingTaskExecutor.destroy();
		}
		unregisterReceiver(screenShotBroadcastReceiver);
		if (loadFullImageTask != null) {
			loadFullImageTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Shows local-media, rescan and camera items only in plus builds, and the get-plus item only
	 * in other builds. On Honeycomb and later, when a SearchView is present, the engine submenu
	 * and the checked states for safe search and size filter are built from preferences.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main_menu, menu);
		boolean isPlus = isPlusVersion();
		menu.findItem(R.id.item_local).setVisible(isPlus);
		menu.findItem(R.id.item_get_plus).setVisible(!isPlus);
		menu.findItem(R.id.item_rescan).setVisible(isPlus);
		menu.findItem(R.id.item_camera).setVisible(
				isPlus && sp.getBoolean("show_cam", false));
		SearchView searchView = null;
		if (CompatibilityUtils.isHoneycomb()) {
			searchView = (SearchView) menu.findItem(R.id.item_search)
					.getActionView();
		}
		if (searchView != null) {
			searchViewWrapper = new SearchViewWrapper(MainActivity.this,
					searchView, menu.findItem(R.id.item_engine),
					menu.findItem(R.id.item_options));

			SubMenu engineSubMenu = menu.findItem(R.id.item_engine)
					.getSubMenu();
			String engine = getEngine();
			// Engine items take consecutive ids from MIN_ID in the order of
			// SearchEngineInfo.engines; onOptionsItemSelected relies on that order.
			int id = MIN_ID;
			for (SearchEngineInfo engineInfo : SearchEngineInfo.engines) {
				MenuItem item = engineSubMenu.add(R.id.group_engine, id,
						Menu.NONE, engineInfo.label);
				if (engineInfo.engine.equals(engine))
					item.setChecked(true);
				id++;
			}
			engineSubMenu.add(Menu.NONE, R.id.mixem_settings,
					Menu.NONE, R.string.mixem_setting);
			// The engine group is made exclusive, so checking one engine unchecks the others.
			engineSubMenu.setGroupCheckable(R.id.group_engine, true, true);
			boolean safeOn = sp.getBoolean("safe", true);
			String sizeFilter = sp.getString("sizeFilter", "a");
			menu.findItem(R.id.item_safe_search).setChecked(safeOn);
			// Size filter codes: "a", "l", "m" and "s", each tied to its own menu item.
			if ("a".equals(sizeFilter)) {
				menu.findItem(R.id.item_size_a).setChecked(true);
			}
			if ("l".equals(sizeFilter)) {
				menu.findItem(R.id.item_size_l).setChecked(true);
			}
			if ("m".equals(sizeFilter)) {
				menu.findItem(R.id.item_size_m).setChecked(true);
			}
			if ("s".equals(sizeFilter)) {
				menu.findItem(R.id.item_size_s).setChecked(true);
			}
		}
		return true;
	}

	/**
	 * Engine items are matched by id range first, and then every other item by its resource id.
	 * Safe search and size choices only update preferences; they take effect on the next search.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		// For example, with five engines, ids 100 to 104 are engine items and id 103 selects
		// engines[3].
		if (itemId >= MIN_ID && itemId < MIN_ID + SearchEngineInfo.engines.length) {
			item.setChecked(true);
			setEngine(SearchEngineInfo.engines[itemId - MIN_ID].engine);
			return true;
		} else if(itemId == R.id.item_local) {
			glSurfaceView.notifyBackButtonPressed();
			showMyMediaDialog();
			return true;
		} else if(itemId == R.id.item_search) {
			// On Honeycomb and later, an item with an action view expands its own SearchView, so
			// the search UI is opened here only when that view is missing.
			if (CompatibilityUtils.isHoneycomb()) {
				if(item.getActionView() == null)
					onSearchShown();
			} else {
				onSearchShown();
			}
			return true;
		} else if(itemId == R.id.item_about) {
			(new AboutDialog(this)).show();
			return true;
		} else if(itemId == R.id.item_preferences) {
			startActivity(new Intent(this, Preferences.class));
			overridePendingTransition(R.anim.push_up_in, R.anim.idle);
			return true;
		} else if(itemId == R.id.item_help) {
			HelpDialog.show(this);
			return true;
		} else if(itemId == android.R.id.home) {
			return onHomeButtonClicked(item);
		} else if(itemId == R.id.item_safe_search) {
				boolean safe = !item.isChecked();
				item.setChecked(safe);
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("safe", safe).commit();
			return true;
		} else if(itemId == R.id.item_size_a) {
				item.setChecked(!item.isChecked());
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("sizeFilter", "a").commit();
			return true;
		} else if(itemId == R.id.item_size_l) {
				item.setChecked(!item.isChecked());
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("sizeFilter", "l").commit();
			return true;
		} else	if(itemId == R.id.item_size_m) {
				item.setChecked(!item.isChecked());
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("sizeFilter", "m").commit();
			return true;
		} else if(itemId == R.id.item_size_s) {
				item.setChecked(!item.isChecked());
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("sizeFilter", "s").commit();
			return true;
		} else if(itemId == R.id.item_get_plus) {
            new GetPlusDialog(this).show();
            return true;
        } else if(itemId == R.id.item_rescan) {
            startMediaScan();
            return true;
        } else if(itemId == R.id.item_camera) {
            sendBroadcast(new Intent("android.intent.action.CAMERA_BUTTON"));
            return true;
		} else if (itemId == R.id.mixem_settings) {
			MixemConfigManager.showConfigDialog(MainActivity.this);
			return true;
		}
		return false;
	}

	/**
	 * Always reports the click as handled, even in non-plus builds where nothing happens.
	 */
	protected boolean onHomeButtonClicked(MenuItem item) {
		if (isPlusVersion()) {
			showMyMediaDialog();
		}
		return true;
	}

	/**
	 * The engine lives in this activity's private preferences, not in the default shared
	 * preferences. That is why shortcuts and search results copy their "engine" value over through
	 * this method.
	 */
	private void setEngine(String engine) {
		getPreferences(MODE_PRIVATE).edit().putString("engine", engine)
				.commit();
	}

	private String getEngine() {
		return getPreferences(MODE_PRIVATE).getString("engine", "google");
	}

	/**
	 * On Back, the search overlay closes first. A running slideshow is then stopped. Otherwise, if
	 * a slide is in progress or the surface has nothing to close, the view moves one level up: an
	 * album goes to the album list, a Picasa album to the Picasa list, a Facebook album to its
	 * owner's albums, a Facebook album list to the Facebook feed, and a Flickr stream to the
	 * Flickr list.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			onSearchShown();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean backHandled = false;

			if ( searchShown) {
				onSearchDismissed();
				backHandled = true;
			}

			if (slideshow.running) {
				slideshow.cancel();
				backHandled = true;
			} else if (sliding || !glSurfaceView.notifyBackButtonPressed()) {
				if (mediaFeed instanceof AlbumFeed) {
					showAlbumList();
				} else if (mediaFeed instanceof PicasaAlbumFeed) {
					loadPicasaFeed();
				} else if (mediaFeed instanceof FacebookAlbumFeed) {
					FacebookAlbumFeed feed = (FacebookAlbumFeed) mediaFeed;
					showAlbum(new FacebookFriendInfo(feed.getUserName(), feed
							.getUserId()));
				} else if (mediaFeed instanceof FacebookAlbumListFeed) {
					showFacebookFeed();
				} else if (mediaFeed instanceof FlickrPhotoStreamFeed) {
					showFlickrFeed();
				} else {
					// For any other feed the press is consumed only if it closed the search
					// overlay. Otherwise default handling runs, which finishes the activity.
					return backHandled || super.onKeyDown(keyCode, event);
				}
				backHandled = true;
			} else {
				backHandled = true;
			}
			if (backHandled)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the Picasa albums for the account stored in PicasaHelper, after getting a token in
	 * ShowPicasaTask.
	 */
	public void loadPicasaFeed() {
		new ShowPicasaTask().execute();
	}

	private void onSearchShown() {
		if (glSurfaceView.notifyBackButtonPressed()) { // hide full item
			handler.postDelayed(new Runnable() { // wait for items to be
													// displayed
				@Override
				public void run() {
					startSearchActivity();
				}
			}, 150);
		} else {
			startSearchActivity();
		}
	}

	/**
	 * Before ICS a custom slide-in transition is applied.
	 */
	private void startSearchActivity() {
		startActivityForResult(new Intent(MainActivity.this,
				SearchActivity.class), SEARCH_REQUEST_CODE);
		if (!CompatibilityUtils.isICS()) {
			overridePendingTransition(R.anim.push_down_in, R.anim.idle);
		}
	}

	/**
	 * Search results are read from preferences, which SearchActivity is expected to fill, rather
	 * than from the result intent. Clearing currentQuery forces the search to run again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DalvaVo", "onActivityResult " + requestCode + " " + resultCode
				+ " " + data);
		if (requestCode == SEARCH_REQUEST_CODE && resultCode == RESULT_OK) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String query = sp.getString("query", "");
			setEngine(sp.getString("engine", "yahoo"));
			currentQuery = null;
			System.gc();
			runQuery(query);
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			loadPicasaFeed();
		} else if (requestCode == 2) {
			// Items that the pager loaded beyond what the surface holds are appended. Those
			// already present are removed first by equality, so none is duplicated.
			if (PhotoPagerActivity.sharedData != null
					&& PhotoPagerActivity.sharedData.newItems != null) {
				PhotoPagerActivity.sharedData.newItems.removeAll(glSurfaceView
						.getItems());
				glSurfaceView.addImages(
						PhotoPagerActivity.sharedData.newItems,
						mediaFeed.hasMore());
			}
			int pos = -1;
			if(data != null) {
				pos = data.getIntExtra("pos", -1);
			}
			// Moves the camera to the item last shown in the pager, when the pager returned a
			// position.
			if (pos >= 0) {
				glSurfaceView.setCameraXToItem(pos);
			}
		}
		// Every result is also forwarded to the Facebook client, which needs it to finish its
		// login flow.
		FacebookHolder.get().authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Reverses what showing search did: removes the forced non-fullscreen flag, sets fullscreen,
	 * fades out the search background and shows the surface. It does nothing when search is not
	 * shown.
	 */
	private void onSearchDismissed() {
		if(searchShown) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		searchBackground.setVisibility(View.INVISIBLE);
		searchBackground.startAnimation(fadeOutAnimation);
		glSurfaceView.setVisibility(View.VISIBLE);
		searchShown = false;
		}
	}

	/**
	 * A running page task is cancelled without interrupting. Its getMore call finishes, but the
	 * result goes to onCancelled and is not added to the surface. A new task then starts on the
	 * parallel executor.
	 */
	protected void startLoadMoreImages() {
		if (loadImageInfosTask != null
				&& loadImageInfosTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadImageInfosTask.cancel(false);
		}
		loadImageInfosTask = new LoadImageInfosTask();
		CompatibilityUtils.startTaskParallel(loadImageInfosTask);
	}

	/**
	 * Requires selectedImageItem to be set. Any earlier load is cancelled, so only the newest
	 * result is displayed.
	 */
	private void loadFullImage() {
		if (loadFullImageTask != null) {
			loadFullImageTask.cancel();
		}
		loadFullImageTask = new LoadFullImageTask();

		CompatibilityUtils.startTaskParallel(loadFullImageTask,
				selectedImageItem.getMediaInfo());
	}

	/**
	 * The caption is the item name plus its pixel size when known, for example "(1024 x 768)";
	 * when the size is unknown an empty string is passed.
	 */
	private void updateMediaCaption() {
		if(selectedImageItem != null) {
			MediaInfo mediaInfo = selectedImageItem.getMediaInfo();
			String title = mediaInfo.getName();
			String size = "";
			MediaInfo.Size mediaSize = mediaInfo.getSize();
			if (mediaSize != null) {
				size = String.format("(%d x %d)", mediaSize.width, mediaSize.height);
			}
			getActionMode().updateCaption(title, size);
		}
	}

	/**
	 * Needs a selected item; without one nothing is shown.
	 */
	private void fadeInImageMenu() {
		if (selectedImageItem != null) {
			getActionMode().showActionMode();
			updateMediaCaption();
		}
	}

	private void updateDownloadButtonImage() {
		getActionMode().updateDownloadAndRefButton();
	}

	private void fadeOutImageMenu() {
		getActionMode().hideActionMode();
	}

	/**
	 * Sends the full image URL as plain text with a subject, through a chooser.
	 */
	private void shareImageAsText() {
		if (selectedImageItem != null) {
			String fullUrl = selectedImageItem.getMediaInfo().getFullUrl();
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, fullUrl);
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_image_with)));
		}
	}

	/**
	 * Offered when a remote search returned nothing and the surface is empty. Retry requests the
	 * next page again. Any failure to show the dialog is logged rather than thrown.
	 */
	private void showRetryDialog() {
		try {
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.retry_dialog_title)
					.setMessage(R.string.retry_dialog_message)
					.setPositiveButton(R.string.retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									loadMoreImages();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} catch (Exception e) {
			Log.w("DalvaVo", "Error showing retry dialog", e);
		}
	}

	/**
	 * Downloads the selected item's full URL to its full image file while a cancelable progress
	 * dialog is shown. A good file is handed to the media scanner.
	 */
	private class SaveFullImageTask extends
			AsyncTask<ImageItem, Object, Boolean> {
		private File targetFile;
		private ProgressDialog dlg;
		private InputStream in;
		private MediaScannerConnection mediaScanner;

		@Override
		protected void onPreExecute() {
			dlg = ProgressDialog.show(MainActivity.this,
					getString(R.string.saving_image_to_disk),
					getString(R.string.operation_in_progress));
			// Closing the stream from the UI thread makes the blocking read in doInBackground
			// fail, so the copy stops without waiting for a timeout.
			dlg.setCancelable(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeInputStream();
					cancel(false);
				}
			});
		}

		@Override
		protected Boolean doInBackground(ImageItem... params) {
			OutputStream out = null;
			targetFile = null;
			in = null;
			try {
				MediaInfo imageInfo = params[0].getMediaInfo();
				String referer = imageInfo.getRef();
				URL url = new URL(imageInfo.getFullUrl());
				targetFile = imageInfo.getFullImageFile(MainActivity.this);
				URLConnection conn = url.openConnection();
				// 12 * 1000 ms gives 12 seconds for both connecting and each read.
				conn.setConnectTimeout(12 * 1000);// timeout after 12 seconds
				conn.setReadTimeout(12 * 1000);// timeout after 12 seconds
				if (referer != null) {
					conn.setRequestProperty("Referer", referer);
				}
				in = conn.getInputStream();
				out = new FileOutputStream(targetFile);

				// relay input stream to output stream
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} catch (MalformedURLException e) {
				ReportBugDialog.sendError(MainActivity.this, e);
				return false;
			} catch (IOException e) {
				ReportBugDialog.sendError(MainActivity.this, e);
				// A download that failed partway leaves no partial file behind.
				if (out != null)
					targetFile.delete();
				return false;
			} finally {
				closeInputStream();
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
			return true;
		}

		private void closeInputStream() {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Deletes whatever part of the file had been written and reports the cancellation.
		 */
		@Override
		protected void onCancelled() {
			if (targetFile != null) {
				try {
					targetFile.delete();
				} catch (Exception e) {
				}
			}
			dlg.dismiss();
			Toast.makeText(MainActivity.this, R.string.operation_cancelled,
					Toast.LENGTH_SHORT).show();
		}

		/**
		 * On success the download button switches to its open state. The saved file is passed to a
		 * MediaScannerConnection, which scans it once connected so it appears in galleries.
		 */
		protected void onPostExecute(Boolean result) {
			try {
				dlg.dismiss();
			} catch (Exception e) {
			}
			if (result) {
				Toast.makeText(MainActivity.this,
						R.string.image_saved_successfully, Toast.LENGTH_SHORT)
						.show();
				updateDownloadButtonImage();
				try {
					mediaScanner = new MediaScannerConnection(MainActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {

						@Override
						public void onMediaScannerConnected() {
							mediaScanner.scanFile(targetFile.getAbsolutePath(), null);
						}

						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});
					mediaScanner.connect();
				} catch (Exception e) {
					Log.w("DalvaVo", e);
				}
			} else {
				Toast.makeText(MainActivity.this,
						R.string.error_while_saving_image, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Same download, followed by sending the saved file as an attachment, but only when the
	 * download succeeded.
	 */
	private class SaveFullImageAndSendTask extends SaveFullImageTask {
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				sendFullImageAsAttachment();
			}
		}
	}

	/**
	 * Downloads and decodes the selected image at a size chosen from its pixel dimensions, and
	 * applies its orientation. While it runs, the thumbnail grabber is paused so the two do not
	 * compete.
	 */
	class LoadFullImageTask extends AsyncTask<MediaInfo, Object, Bitmap> {
		private URLConnection urlConn;
		private InputStream is;
		private BufferedInputStream bis;
		private String referer;
		/**
		 * Set by cancel() below; onPostExecute checks this field, which is separate from
		 * AsyncTask.isCancelled().
		 */
		boolean isCancelled;

		protected void onPreExecute() {
			// Progress 1 means the image is loading.
			getActionMode().setProgress(1);
		}

		protected Bitmap doInBackground(MediaInfo... params) {
			// The full-size load runs at the highest thread priority. The pooled thread is then
			// lowered to the minimum before it is returned.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			Bitmap bmp = loadBitmap(params);
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			return bmp;
		}

		private Bitmap loadBitmap(MediaInfo... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			URL url = null;

			try {
				int orientation = 0;
				try {
					// Paused here and resumed again in onPostExecute or cancel.
					ImageGrabber.getInstance(MainActivity.this).pause();
					MediaInfo mediaInfo = params[0];
					MediaInfo.Size size = mediaInfo.getSize();
					orientation = mediaInfo.getOrientation();

					referer = mediaInfo.getRef();
					url = new URL(mediaInfo.getFullUrl());
					urlConn = url.openConnection();
					urlConn.setConnectTimeout(12 * 1000);// timeout after 12 seconds
					urlConn.setReadTimeout(12 * 1000);// timeout after 12 seconds
					if (referer != null) {
						urlConn.setRequestProperty("Referer", referer);
					}
					is = urlConn.getInputStream();
					// The 8 KiB buffer is marked so that, after the bounds-only decode, reset can
					// rewind to the start without a second request. If that decode reads past the
					// mark, resetStream falls back to reopening the connection.
					bis = new BufferedInputStream(is, 8 * 1024);
					bis.mark(8 * 1024);
					if (isCancelled())
						return null;
					// When the feed did not supply a size, a bounds-only decode measures the image
					// and stores the size on the MediaInfo for later captions.
					if (size == null) {
						// get original size of image
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(new FlushedInputStream(bis),
								null, options);
						resetStream(url);
						options.inJustDecodeBounds = false;
						mediaInfo.setSize(new MediaInfo.Size(options.outWidth,
								options.outHeight));
					} else {
						options.outWidth = size.width;
						options.outHeight = size.height;
					}
					// Examples: 4000 x 3000 gives a sample size of 4 (quarter size), 2500 x 1800
					// gives 2, and 1600 x 1200 gives 1. A side of exactly 3072 already counts as
					// 4.
					options.inSampleSize = 1; // original size
					if (options.outHeight >= 3072 || options.outWidth >= 3072) {
						options.inSampleSize = 4; // quarter size
					} else if (options.outHeight >= 2048
							|| options.outWidth >= 2048) {
						options.inSampleSize = 2; // half size
					}
					if (!isCancelled()) {
						return OrientationUtils.rotateBitmap(
								BitmapFactory.decodeStream(
										new FlushedInputStream(bis), null,
										options), orientation);
					} else {
						return null;
					}
				} catch (OutOfMemoryError e) {
				}
				// out of memory: retry with a larger sample size
				int retries = 3;
				// After an out-of-memory error the stream is rewound and the sample size doubles
				// on each of up to three attempts. Starting from 4, the attempts use 8, 16 and 32.
				// The last failure is reported, and null is returned.
				while (retries > 0 && !isCancelled()) {
					try {
						resetStream(url);
						options.inSampleSize = options.inSampleSize * 2;
						return OrientationUtils.rotateBitmap(
								BitmapFactory.decodeStream(
										new FlushedInputStream(bis), null,
										options), orientation);
					} catch (Exception e) {
						ReportBugDialog.sendError(MainActivity.this, e);
						Log.w("DalvaVo", e);
						return null;
					} catch (OutOfMemoryError e) {
						retries--;
						if (retries == 0)
							ReportBugDialog.sendError(MainActivity.this, e);
					}
				}
				return null;
			} catch (MalformedURLException e) {
				Log.w("DalvaVo", e);
				ReportBugDialog.sendError(MainActivity.this, e);
				return null;
			} catch (IOException e) {
				Log.w("DalvaVo", e);
				ReportBugDialog.sendError(MainActivity.this, e);
				return null;
			} catch (Exception e) {
				Log.w("DalvaVo", e);
				ReportBugDialog.sendError(MainActivity.this, e);
				return null;
			} finally {
				// The current stream is closed on every path. That may be a reopened stream if
				// resetStream replaced it.
				IOUtils.closeStream(is);
			}
		}

		/**
		 * Rewinds to the mark when possible. Otherwise it closes the stream and opens a new
		 * connection with the same timeouts and Referer, wrapping it in a buffer of default size.
		 */
		private void resetStream(URL url) throws IOException {
			try {
				bis.reset();
			} catch (Exception e2) { // reset not supported, reopening
										// connection
				is.close();
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(12 * 1000);// timeout after 12
														// seconds
				connection.setReadTimeout(12 * 1000);// timeout after 12 seconds
				if (referer != null) {
					connection.setRequestProperty("Referer", referer);
				}
				is = connection.getInputStream();
				bis = new BufferedInputStream(is);
			}
		}

		/**
		 * The grabber resumes in every case. A bitmap is shown only when one was decoded and
		 * cancel() was not called; it is then stored, faded in, captioned, and the slideshow timer
		 * restarts. Otherwise progress 2 shows the retry control.
		 */
		protected void onPostExecute(Bitmap bmp) {
			ImageGrabber.getInstance(MainActivity.this).resume();
			if (bmp != null && !isCancelled) {
				fullImageBitmap = bmp;
				getActionMode().setProgress(0);
				imageView.setImageBitmap(bmp, fullscreen);
				imageView.setVisibility(View.VISIBLE);
				imageView.startAnimation(fadeInImageAnimation);
				updateMediaCaption();
				if (slideshow != null) {
					slideshow.onImageLoaded();
				}
			} else {
				getActionMode().setProgress(2);
			}
		}

		/**
		 * Closing the network stream on a separate thread keeps a possibly blocking close off the
		 * UI thread and makes the background read fail quickly. super.cancel(true) then also
		 * interrupts the worker.
		 */
		public void cancel() {
			ImageGrabber.getInstance(MainActivity.this).resume();
			isCancelled = true;
			if (is != null) {
				try {
					new CloseImageThread(is).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.cancel(true);
		}
	}

	/**
	 * Closes one stream on its own thread, for LoadFullImageTask.cancel.
	 */
	class CloseImageThread extends Thread {
		private InputStream is;

		public CloseImageThread(InputStream is) {
			this.is = is;
		}

		@Override
		public void run() {
			IOUtils.closeStream(is);
		}
	}

	/**
	 * Fetches the next page of the current feed in the background and appends it to the surface. A
	 * spinner is shown while it runs.
	 */
	class LoadImageInfosTask extends
			AsyncTask<String, Object, List<MediaInfo>> {

		@Override
		protected void onPreExecute() {
			// On KitKat the overlay spinner is shown; on ICS and later the window's indeterminate
			// progress is also shown. Before ICS only the overlay spinner is used.
			if (CompatibilityUtils.isKitKat()) {
				progressSearch.setVisibility(View.VISIBLE);
			}
			if (CompatibilityUtils.isICS()) {
				setProgressBarIndeterminateVisibility(true);
			} else {
				progressSearch.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected List<MediaInfo> doInBackground(String... params) {
			// Loading the album list runs at maximum priority, while other feeds run two steps
			// below normal.
			if (mediaFeed instanceof AlbumListFeed) {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			} else {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 2);
			}
			try {
				// Any exception from the feed is logged and becomes null, which onPostExecute
				// treats as an empty page.
				return mediaFeed.getMore();
			} catch (Exception e) {
				Log.w("DalvaVo", "Unexpected exception in LoadImageInfosTask",
						e);
				return null;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadingMoreImages = false;
			if (CompatibilityUtils.isKitKat()) {
				progressSearch.setVisibility(View.GONE);
			}
			if (CompatibilityUtils.isICS()) {
				setProgressBarIndeterminateVisibility(false);
			} else {
				progressSearch.setVisibility(View.GONE);
			}
		}

		/**
		 * An empty or failed page on a remote feed with nothing shown yet offers a retry; other
		 * empty pages only show a toast. addImages is still called, even with an empty list, so
		 * the surface gets the feed's current hasMore value.
		 */
		protected void onPostExecute(List<MediaInfo> imageInfos) {
			if (imageInfos == null || imageInfos.size() == 0) {
				if (!isLocal && glSurfaceView.getItems().size() == 0) {
					showRetryDialog();
				} else {
					Toast.makeText(MainActivity.this,
							R.string.no_results_found, Toast.LENGTH_SHORT)
							.show();
				}
			}
			final LinkedList<ImageItem> imageItems = new LinkedList<ImageItem>();
			if (imageInfos != null) {
				for (MediaInfo imageInfo : imageInfos) {
					imageItems.add(new ImageItem(imageInfo));
				}
			}
			glSurfaceView.addImages(imageItems, mediaFeed.hasMore());
			loadingMoreImages = false;
			if (CompatibilityUtils.isKitKat()) {
				progressSearch.setVisibility(View.GONE);
			}
			if (CompatibilityUtils.isICS()) {
				setProgressBarIndeterminateVisibility(false);
			} else {
				progressSearch.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Entry of the "my media" dialog. type selects the source (0 local, 1 Picasa with its account,
	 * 2 Facebook, 3 Flickr), and toString provides the label that ArrayAdapter displays.
	 */
	static class SelectedMedia {
		String name;
		Account account;
		int type;

		SelectedMedia(String name, int type, Account account) {
			this.name = name;
			this.type = type;
			this.account = account;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Opens the item's referring page in a browser.
	 */
	private void onRefButtonClicked() {
		if (selectedImageItem != null) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(selectedImageItem.getMediaInfo().getRef())));
		}
	}

	/**
	 * Lists local media, one Picasa entry per com.google account and Flickr. A single account gets
	 * a plain label; several accounts are labelled with their names. If reading accounts fails,
	 * the error is printed and the remaining entries are still offered.
	 */
	private void showMyMediaDialog() {
		ArrayAdapter<SelectedMedia> adapter = new ArrayAdapter<SelectedMedia>(
				this, android.R.layout.select_dialog_item, android.R.id.text1);
		adapter.add(new SelectedMedia(getString(R.string.local_media),
				0, null));

		AccountManager accountManager = AccountManager.get(this);
		try {
			Account[] accounts = accountManager
					.getAccountsByType("com.google");
			if (accounts.length == 1) {
				adapter.add(new SelectedMedia("Picasa", 1,
						accounts[0]));
			} else {
				for (Account a : accounts) {
					adapter.add(new SelectedMedia("Picasa" + " (" + a.name
							+ ")", 1, a));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.add(new SelectedMedia("Flickr (beta)", 3,
				null));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.my_media).setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SelectedMedia selectedMedia = adapter.getItem(which);
						switch (selectedMedia.type) {
						case 0:
							showAlbumList();
							break;

						case 2:
							showFacebookFeed();
							break;

						case 3:
							showFlickrFeed();
							break;

						case 1:
							showPicasaAlbumList(selectedMedia.account);
							break;

						}
					}
				});
		builder.show();
	}

	/**
	 * Switches to the Facebook feed in the same way as any other feed switch, and marks the
	 * content as remote.
	 */
	public void loadFacebookFeed() {
		restartSearch();
		glSurfaceView.clearImages();
		mediaFeed = new FacebookFeed(MainActivity.this);
		isLocal = false;
		startLoadMoreImages();
		updateActionBarTitle();
	}

	/**
	 * Same switch pattern, for the Flickr friend list.
	 */
	public void loadFlickrFeed() {
		restartSearch();
		glSurfaceView.clearImages();
		mediaFeed = new FlickrFriendListFeed();
		isLocal = false;
		startLoadMoreImages();
		updateActionBarTitle();
	}

	/**
	 * Streams the full URL directly into WallpaperManager without saving a file, while a
	 * cancelable progress dialog is shown.
	 */
	class SetAsWallPaperTask extends AsyncTask<ImageItem, Object, Boolean> {
		private ProgressDialog dlg;
		private InputStream in;

		@Override
		protected void onPreExecute() {
			dlg = ProgressDialog.show(MainActivity.this,
					getString(R.string.setting_wallpaper),
					getString(R.string.operation_in_progress));
			dlg.setCancelable(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Closing the stream makes setStream fail in the background, which ends the
					// task early.
					closeStream();
					cancel(false);
				}
			});
		}

		@Override
		protected Boolean doInBackground(ImageItem... params) {
			ImageItem item = params[0];
			in = null;
			try {
				if (item == null)
					return false;
				URL url = new URL(item.getMediaInfo().getFullUrl());
				WallpaperManager wpm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
				in = url.openStream();
				wpm.setStream(in);
				return true;
			} catch (MalformedURLException e) {
			} catch (IOException e) {
				Log.w("DroImages", "Error while setting wallpaper", e);
			} finally {
				closeStream();
			}
			return false;
		}

		private void closeStream() {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		protected void onPostExecute(Boolean result) {
			try {
				dlg.dismiss();
			} catch (Exception e) {
			}
			if (result) {
				Toast.makeText(MainActivity.this, R.string.wallpaper_set,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MainActivity.this,
						R.string.error_while_setting_wallpaper,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			dlg.dismiss();
			Toast.makeText(MainActivity.this, R.string.operation_cancelled,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the saved file when it exists. Otherwise it downloads first and sends only after a
	 * successful download.
	 */
	private void requestSendFullImageAsAttachment() {
		if (selectedImageItem != null) {
			if (selectedImageItem.getMediaInfo().getFullImageFile(this)
					.exists()) {
				sendFullImageAsAttachment();
			} else {
				new SaveFullImageAndSendTask().execute(selectedImageItem);
			}
		}
	}

	/**
	 * Shares the saved file as image/jpeg. Nothing happens if the file is missing.
	 */
	private void sendFullImageAsAttachment() {
		if (selectedImageItem != null) {
			File f = selectedImageItem.getMediaInfo().getFullImageFile(this);
			if (f.exists()) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.share_image_with)));
			}
		}
	}

	/**
	 * Offers the saved file to apps that accept ACTION_ATTACH_DATA, such as contact photo or
	 * wallpaper pickers.
	 */
	private void setAsMore() {
		if (selectedImageItem != null) {
			File f = selectedImageItem.getMediaInfo().getFullImageFile(this);
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setDataAndType(Uri.fromFile(f), "image/*");
			intent.putExtra("mimeType", "image/*");
			startActivity(Intent.createChooser(intent,
					getString(R.string.use_image_as)));
		}
	}

	/**
	 * Same rule as sending: the file is downloaded first when missing, and the chooser opens only
	 * after a successful save.
	 */
	private void requestSetAsMore() {
		if (selectedImageItem != null) {
			if (selectedImageItem.getMediaInfo().getFullImageFile(this)
					.exists()) {
				setAsMore();
			} else {
				new SaveFullImageTask() {
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (result)
							setAsMore();
					}
				}.execute(selectedImageItem);
			}
		}
	}

	/**
	 * Starts a page only if none is loading and the feed reports more. The flag is set before the
	 * task starts, so repeated requests from the surface collapse into one.
	 */
	private void loadMoreImages() {
		if (!loadingMoreImages && mediaFeed.hasMore()) {
			loadingMoreImages = true;
			startLoadMoreImages();
		}
	}

	/**
	 * Gets a token for the stored account for the "lh2" service, blocking on the future in the
	 * background. Any failure is printed and gives a null bundle, and the screen then stays as it
	 * is.
	 */
	class ShowPicasaTask extends AsyncTask<Object, Object, Bundle> {
		@SuppressWarnings("deprecation")
		@Override
		protected Bundle doInBackground(Object... params) {
			AccountManager accountManager = AccountManager
					.get(MainActivity.this);
			Account account = PicasaHelper.getInstance(MainActivity.this)
					.getAccount();
			Bundle bundle = null;
			try {
				AccountManagerFuture<Bundle> future = accountManager
						.getAuthToken(account, "lh2", null, MainActivity.this,
								null, null);
				bundle = future.getResult();
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			if (bundle != null) {
				// The account needs user approval. Its intent is launched for result 1 without
				// FLAG_ACTIVITY_NEW_TASK, because a new-task launch would not return its result to
				// this activity. Approval then calls loadPicasaFeed again.
				if (bundle.containsKey(AccountManager.KEY_INTENT)) {
					Intent intent = bundle
							.getParcelable(AccountManager.KEY_INTENT);
					int flags = intent.getFlags();
					flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
					intent.setFlags(flags);
					startActivityForResult(intent, 1);
				} else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
					// With a token the Picasa album list becomes the current feed, following the
					// usual switch pattern.
					PicasaHelper.getInstance(MainActivity.this).setToken(
							bundle.getString(AccountManager.KEY_AUTHTOKEN));
					restartSearch();
					glSurfaceView.clearImages();
					mediaFeed = new PicasaAlbumListFeed(MainActivity.this);
					isLocal = false;
					startLoadMoreImages();
					updateActionBarTitle();
				}
			}
		}
	}

	/**
	 * The build variant flag, read from a boolean resource.
	 */
	private boolean isPlusVersion() {
		return getResources().getBoolean(R.bool.is_plus);
	}

	/**
	 * Items in R.array.edit map by position: 0 rotates by -90 degrees, 1 by 90 and 2 by 180.
	 */
	private void showRotateMenu() {
		if (selectedImageItem != null) {
			new AlertDialog.Builder(this).setItems(R.array.edit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								performRotate(-90f);
								break;
							case 1:
								performRotate(90f);
								break;
							case 2:
								performRotate(180f);
								break;
							}
						}
					}).show();
		}
	}

	/**
	 * Expects a local item, since the cast to AlbumImageInfo happens before the dialog opens. The
	 * captured info is what gets deleted, even if the selection changes while the dialog is open.
	 */
	private void confirmDelete() {
		final AlbumImageInfo albumImageInfo = (AlbumImageInfo) selectedImageItem
				.getMediaInfo();
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirmation)
				.setMessage(R.string.delete_selected_image)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								performDelete(albumImageInfo);

							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * A failed file delete shows a toast, but the MediaStore row is still removed by its id (the
	 * thumbnail URL). The item then leaves the surface, and the full view closes.
	 */
	private void performDelete(final AlbumImageInfo albumImageInfo) {
		if (!albumImageInfo.getFullImageFile(MainActivity.this).delete()) {
			Toast.makeText(MainActivity.this,
					R.string.error_while_deleting_file, Toast.LENGTH_SHORT)
					.show();
		}
		if (albumImageInfo.isVideo())
			MediaStoreUtils.deleteVideo(MainActivity.this,
					albumImageInfo.getThumbnailUrl());
		else
			MediaStoreUtils.deleteImage(MainActivity.this,
					albumImageInfo.getThumbnailUrl());
		glSurfaceView.getItems().remove(selectedImageItem);
		glSurfaceView.notifyBackButtonPressed();
	}

	/**
	 * Created on first use and kept for the life of the activity: the Honeycomb version uses the
	 * platform action mode, and the phone version uses overlay views.
	 */
	IActionMode getActionMode() {
		if (actionMode == null) {
			if (CompatibilityUtils.isHoneycomb()) {
				actionMode = new HoneycombActionMode();
			} else {
				actionMode = new PhoneActionMode();
			}
		}
		return actionMode;
	}

	/**
	 * Image menu abstraction. setProgress takes 0 for loaded, 1 for loading and 2 for failed, and
	 * updateTitle takes a drawable id where 0 means no logo.
	 */
	interface IActionMode {
		void hideActionMode();

		void setProgress(int progress);

		void showActionMode();

		void updateCaption(String title, String size);

		void updateDownloadAndRefButton();

		void updateIsVideo(boolean isVideo);

		void updateTitle(String title, int logo);
	}

	/**
	 * Drives the overlay's own action bar, image menu, buttons and progress views directly.
	 */
	class PhoneActionMode implements IActionMode {
		private Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				fadeOutImageMenu();
			}
		};

		/**
		 * Still images show rotate and delete for local media, or download for remote. Videos
		 * switch to the play button. The menu fades in only outside fullscreen, and the browse bar
		 * is always hidden while the menu is up.
		 */
		@Override
		public void showActionMode() {
			MediaInfo mediaInfo = selectedImageItem.getMediaInfo();
			if (mediaInfo.getContentType() == 0) {
				getActionMode().updateIsVideo(false);
				rotateButton.setVisibility(isLocal ? View.VISIBLE : View.GONE);
				deleteButton.setVisibility(isLocal ? View.VISIBLE : View.GONE);
				downloadImageButton.setVisibility(isLocal ? View.GONE
						: View.VISIBLE);
				updateDownloadButtonImage();
			} else if (mediaInfo.getContentType() == 1) {
				getActionMode().updateIsVideo(true);
			}
			if (!fullscreen) {
				actionModePhone.startAnimation(fadeInAnimation);
				actionModePhone.setVisibility(View.VISIBLE);
			}
			actionBarPhone.setVisibility(View.GONE);
		}

		/**
		 * Hides the image menu if shown. The browse bar returns unless an image stays open in
		 * fullscreen.
		 */
		@Override
		public void hideActionMode() {
			handler.removeCallbacks(hideRunnable);
			if (actionModePhone.getVisibility() == View.VISIBLE) {
				actionModePhone.startAnimation(fadeOutAnimation);
				actionModePhone.setVisibility(View.GONE);
			}
			if (selectedImageItem == null || !fullscreen) {
				actionBarPhone.startAnimation(fadeInAnimation);
				actionBarPhone.setVisibility(View.VISIBLE);
			}
			playVideoButton.setVisibility(View.GONE);
		}

		@Override
		public void updateCaption(String title, String size) {
			imageTitleTextView.setText(title + " " + size);
		}

		@Override
		public void updateDownloadAndRefButton() {
			if (selectedImageItem != null) {
				MediaInfo mediaInfo = selectedImageItem.getMediaInfo();
				openRefButton.setVisibility(mediaInfo.getRef() != null ? View.VISIBLE
						: View.GONE);
				if (mediaInfo.getFullImageFile(MainActivity.this).exists()) {
					downloadImageButton
							.setBackgroundResource(R.drawable.btn_open);
				} else {
					downloadImageButton
							.setBackgroundResource(R.drawable.btn_save);
				}
			}
		}

		/**
		 * Local images load quickly, so a loading state becomes loaded and no spinner appears.
		 * Loaded shows the actions, loading shows only the spinner, and failed shows only the
		 * retry button.
		 */
		@Override
		public void setProgress(int progress) {
			if (isLocal) {
				if (progress == 1)
					progress = 0;
			}
			if (progress == 0) {
				progressBar.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				imageActionsGroup.setVisibility(View.VISIBLE);
				updateDownloadAndRefButton();
			}
			if (progress == 1) {
				progressBar.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.GONE);
				imageActionsGroup.setVisibility(View.GONE);
			}
			if (progress == 2) {
				progressBar.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
				imageActionsGroup.setVisibility(View.GONE);
			}
		}

		/**
		 * Non-video buttons become INVISIBLE rather than GONE, so they keep their space in the
		 * layout while the play button shows.
		 */
		@Override
		public void updateIsVideo(boolean isVideo) {
			int visiblePlay = isVideo ? View.VISIBLE : View.GONE;
			int visibleOther = isVideo ? View.INVISIBLE : View.VISIBLE;
			playVideoButton.setVisibility(visiblePlay);
			downloadImageButton.setVisibility(visibleOther);
			setAsWallpaperButton.setVisibility(visibleOther);
			shareImageButton.setVisibility(visibleOther);
			openRefButton.setVisibility(visibleOther);
			rotateButton.setVisibility(visibleOther);
		}

		/**
		 * A logo id of 0 hides the logo view.
		 */
		@Override
		public void updateTitle(String title, int logo) {
			actionBarTextView.setText(title);
			if (logo == 0) {
				engineLogoView.setVisibility(View.GONE);
			} else {
				engineLogoView.setVisibility(View.VISIBLE);
				engineLogoImageView.setImageResource(logo);
			}

		}
	}

	/**
	 * Shows the image menu as a platform ActionMode. progress holds the last loading state, and
	 * each invalidate rebuilds the visible items from it in onPrepareActionMode.
	 */
	class HoneycombActionMode implements IActionMode {
		private ActionMode actionMode;
		int progress;

		@Override
		public void showActionMode() {
			actionMode = MainActivity.this
					.startActionMode(new ActionMode.Callback() {
						public boolean onCreateActionMode(ActionMode mode,
								Menu menu) {
							mode.getMenuInflater().inflate(R.menu.action_menu,
									menu);
							return true;
						}

						@Override
						@SuppressLint("NewApi")
						public boolean onPrepareActionMode(ActionMode mode,
								Menu menu) {
							// For still images: the save item reads Open when the file exists and
							// Download otherwise. Remote images show the spinner, error or action
							// group according to progress, while local ones show rotate and
							// delete. Videos hide the action group and show the play button. Local
							// media also hide the link-sharing group.
							if (selectedImageItem != null) {
								MediaInfo mediaInfo = selectedImageItem
										.getMediaInfo();
								MenuItem item = menu.findItem(R.id.progress);
								if (mediaInfo.getContentType() == 0) {
									if (mediaInfo.getFullImageFile(
											MainActivity.this).exists()) {
										menu.findItem(R.id.save_or_download)
												.setIcon(
														android.R.drawable.ic_menu_view)
												.setTitle(R.string.open);
									} else {
										menu.findItem(R.id.save_or_download)
												.setIcon(
														android.R.drawable.ic_menu_save)
												.setTitle(R.string.download);
									}
									if (!isLocal) {
										if(item != null) {
											item.setVisible(progress == 1);
											menu.findItem(R.id.progress_error)
													.setVisible(progress == 2);
											menu.setGroupVisible(R.id.action_bar_group,
													progress == 0);
										}
									} else {
										if(item != null) {
											item.setVisible(progress == 1
													&& !isLocal);
										}
									}

									menu.findItem(R.id.rotate).setVisible(
											isLocal);
									if (progress == 0) {
										menu.findItem(R.id.save_or_download)
												.setVisible(!isLocal);
										menu.findItem(R.id.ref).setVisible(
												mediaInfo.getRef() != null);
									}

									updateIsVideo(false);
								} else {
									if(item != null) {
										item.setVisible(false);
										menu.setGroupVisible(
												R.id.action_bar_group, false);
									}
									updateIsVideo(true);
								}
								if (isLocal) {
									menu.findItem(R.id.share).getSubMenu()
											.setGroupVisible(
													R.id.action_bar_share_group,
													false);
								}
								menu.findItem(R.id.delete).setVisible(isLocal);
								return true;
							}
							return false;
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								MenuItem item) {
							int itemId = item.getItemId();
							if (itemId == R.id.save_or_download) {
								onDownloadButtonPressed();
								return true;

							} else if (itemId == R.id.set_as) {
								new SetAsWallPaperTask()
										.execute(selectedImageItem);
								return true;

							} else if (itemId == R.id.share) {
								// Remote items have share choices in a submenu, so only local
								// items share directly from this item.
								if (isLocal) {
									onShareButtonPressed();
								}
								return true;
							} else if (itemId == R.id.share_link) {
								shareImageAsText();
								return true;

							} else if (itemId == R.id.share_attachment) {
								requestSendFullImageAsAttachment();
								return true;

							} else if (itemId == R.id.ref) {
								onRefButtonClicked();
								return true;

							} else if (itemId ==  R.id.delete_confirm) {
								AlbumImageInfo albumImageInfo = (AlbumImageInfo) selectedImageItem
										.getMediaInfo();
								performDelete(albumImageInfo);
								return true;

							} else if (itemId ==  R.id.rotate_left) {
								performRotate(-90f);
								return true;

							} else if (itemId ==  R.id.rotate_right) {
								performRotate(90f);
								return true;

							} else if (itemId ==  R.id.rotate_180) {
								performRotate(180f);
								return true;

							} else if (itemId ==  R.id.slideshow) {
								slideshow.start();
								return true;

							} else if (itemId ==  R.id.progress_error) {
								loadFullImage();
								return true;

							} else if (itemId ==  R.id.set_as_more) {
								requestSetAsMore();
								return true;

							}
							return false;
						}

						// Reached when the user closes the action mode, or when hideActionMode
						// finishes it. A finish that skipActionModeFinish marked for fullscreen is
						// ignored once. Any other close leaves fullscreen and stops the slideshow,
						// or else closes the open image.
						public void onDestroyActionMode(ActionMode mode) {
							if (skipActionModeFinish) {
								skipActionModeFinish = false;
							} else {
								imageView.setSystemUiVisibility(0);
								getActionBar().show();
								fullscreen = false;
								if (selectedImageItem != null) {
									if (slideshow.running) {
										slideshow.cancel();
									} else {
										glSurfaceView.notifyBackButtonPressed();
									}
								}
							}
						}
					});
			// Before ICS, a separate logo view sits beside the action bar and is hidden while the
			// mode is shown.
			if (!CompatibilityUtils.isICS()) {
				findViewById(R.id.engine_logo_imageview_honeycomb)
						.setVisibility(View.GONE);
			}
		}

		/**
		 * The field is cleared after finish, so later updates do nothing until the mode is shown
		 * again.
		 */
		@Override
		public void hideActionMode() {
			playVideoButton.setVisibility(View.GONE);
			if (actionMode != null) {
				actionMode.finish();
			}
			if (!CompatibilityUtils.isICS()) {
				findViewById(R.id.engine_logo_imageview_honeycomb)
						.setVisibility(View.VISIBLE);
			}
			actionMode = null;
		}

		@Override
		public void updateCaption(String title, String size) {
			if (actionMode != null) {
				actionMode.setTitle(title);
				if (size != null) {
					actionMode.setSubtitle(size);
				}
			}
		}

		@Override
		public void updateDownloadAndRefButton() {
			try {
				if (actionMode != null) {
					actionMode.invalidate();
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void setProgress(int progress) {
			this.progress = progress;
			try {
				if (actionMode != null) {
					actionMode.invalidate();
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void updateIsVideo(boolean isVideo) {
			int visiblePlay = isVideo ? View.VISIBLE : View.GONE;
			playVideoButton.setVisibility(visiblePlay);
		}

		/**
		 * From ICS on, the logo goes into the action bar itself. Before that it uses the separate
		 * logo view, which is hidden for the app icon so only engine logos appear there.
		 */
		@Override
		public void updateTitle(String title, int logo) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
				ImageView logoView = (ImageView) findViewById(R.id.engine_logo_imageview_honeycomb);
				if (CompatibilityUtils.isICS()) {
					logoView.setVisibility(View.GONE);
					actionBar.setLogo(logo);
				} else {
					if (logo != R.drawable.icon_small) {
						logoView.setVisibility(View.VISIBLE);
						logoView.setImageResource(logo);
					} else {
						logoView.setImageDrawable(new ColorDrawable(
								Color.TRANSPARENT));
						logoView.setVisibility(View.GONE);
					}
				}

			}

		}
	}

	/**
	 * Broadcasts ACTION_MEDIA_MOUNTED for external storage to trigger a rescan, and waits for
	 * ACTION_MEDIA_SCANNER_FINISHED. That finish broadcast carries a file URI, so the filter needs
	 * the "file" scheme. When the scan finishes, both file caches are cleared in the background
	 * and the album list is rebuilt.
	 */
	private void startMediaScan() {
		final ProgressDialog dlg = ProgressDialog.show(this,
				getString(R.string.scanning),
				getString(R.string.press_back_to_cancel), true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog only stops listening. The scan itself continues.
						if (scanCompleteReceiver != null) {
							try {
								unregisterReceiver(scanCompleteReceiver);
							} catch (Exception e) {

							}
						}
					}
				});
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");
		scanCompleteReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					unregisterReceiver(scanCompleteReceiver);
				} catch (Exception e) {

				}
				new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						try {
							FileCache.getTempCache(MainActivity.this)
									.clearCache();
						} catch (Exception e) {
						}
						try {
							FileCache.getPermCache(MainActivity.this)
									.clearCache();
						} catch (Exception e) {
						}
						return null;
					};

					protected void onPostExecute(Object result) {
						try {
							dlg.dismiss();
							mediaFeed = null;
							showAlbumList();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute();
			}
		};

		registerReceiver(scanCompleteReceiver, intentFilter);
		try {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
					.parse("file://" + Environment.getExternalStorageDirectory())));
		} catch (Exception e) {
			// If the broadcast cannot be sent, the receiver and dialog are removed and an error
			// toast is shown.
			try {
				unregisterReceiver(scanCompleteReceiver);
				dlg.dismiss();
			} catch (Exception e2) {
			}
			Toast.makeText(this, R.string.sd_scan_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Rotates the selected local image through RotateService while a progress dialog that cannot
	 * be cancelled is shown. For files other than PNG the stored orientation is updated first. For
	 * example, 270 + 90 gives 360, and % 360 brings it to 0.
	 */
	private void performRotate(final float angle) {
		final ProgressDialog dlg = ProgressDialog.show(MainActivity.this,
				getString(R.string.rotation),
				getString(R.string.operation_in_progress));
		dlg.setCancelable(false);
		final AlbumImageInfo albumImageInfo = (AlbumImageInfo) selectedImageItem.getMediaInfo();
		if(!"png".equals(RotateService.getExtension(albumImageInfo.getFullImageFile(MainActivity.this).getName()))) {
			albumImageInfo.setOrientation((albumImageInfo.getOrientation() + (int) angle) % 360);
		}
		// The connection runs the rotation in the background once bound. If the service
		// disconnects early, serviceConn becomes null, so onPostExecute skips the reload.
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceConn = null;
				dlg.dismiss();
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				final RotationServiceInterface iService = RotationServiceInterface.Stub
						.asInterface(service);
				new AsyncTask<Object, Object, Boolean>() {
					@Override
					protected Boolean doInBackground(Object... params) {
						try {
							return iService.rotate(
									albumImageInfo.getThumbnailUrl(),
									albumImageInfo.getFullImageFile(MainActivity.this)
											.getAbsolutePath(), angle);
						} catch (RemoteException e) {
							e.printStackTrace();
							return null;
						}
					}

					// Drops the old bitmap (placeholder first, then recycle), reloads the full
					// image, and destroys the item so it is rebuilt from the rotated file. Then it
					// unbinds.
					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (serviceConn != null) {
							imageView.setImageBitmap(nullBitmap, fullscreen);
							if (fullImageBitmap != null) {
								fullImageBitmap.recycle();
							}
							fullImageBitmap = null;

							imageView.setVisibility(View.INVISIBLE);
							imageView.startAnimation(fadeOutAnimation);

							loadFullImage();
							selectedImageItem.destroy();
							unbindService(serviceConn);
							serviceConn = null;
						}
						dlg.dismiss();
					}
				}.execute();
			}
		};
		bindService(new Intent(this, RotateService.class), serviceConn,
				BIND_AUTO_CREATE);
	}

	/**
	 * Adds or removes only the window FLAG_FULLSCREEN bit; all other window flags are kept.
	 */
	private void setWindowFullscreen(boolean fullscreen) {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
		}
	}

	/**
	 * On ICS and later this only enters fullscreen: bars are hidden, and the action bar and menu
	 * go away. Leaving is handled by the system UI listener when the bars return, which also
	 * cancels the slideshow. Before ICS it toggles instead.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void toggleFullscreenSlideshowIcs() {
		if (CompatibilityUtils.isICS()) {
			if (!fullscreen) {
				fullscreen = true;
				if (!windowFullscreen) {
					setWindowFullscreen(true);
				}
				imageView
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				imageView
						.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

							@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								// Losing either of these two flags, such as the bars coming back,
								// ends fullscreen and the slideshow. The listener is
								// removed first so the reset below does not trigger it again.
								if ((visibility & (View.SYSTEM_UI_FLAG_LOW_PROFILE
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) != (View.SYSTEM_UI_FLAG_LOW_PROFILE
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
									imageView
											.setOnSystemUiVisibilityChangeListener(null);
									imageView.setSystemUiVisibility(0);
									fullscreen = false;
									getActionBar().show();

									if (slideshow != null) {
										slideshow.cancel();
									}
									if (fullImageBitmap != null) {
										imageView
												.setImageBitmap(fullImageBitmap,
														fullscreen);
									}

									if (!windowFullscreen) {
										setWindowFullscreen(false);
									}
									if (CompatibilityUtils.isJB()) {
										fadeInImageMenu();
									}
								}
							}
						});

				getActionBar().hide();
				if (CompatibilityUtils.isJB()) {
					skipActionModeFinish = true;
					getActionMode().hideActionMode();
				}
				if (fullImageBitmap != null) {
					imageView.setImageBitmap(fullImageBitmap, fullscreen);
				}
			}
		} else {
			toggleFullscreen();
		}
	}

	/**
	 * Before Honeycomb, fullscreen only hides or shows the overlay menu. From Honeycomb on, it
	 * also hides or shows the status bar and action bar. The bitmap is set again each time so the
	 * view can lay it out for the new mode.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void toggleFullscreen() {
		if (!CompatibilityUtils.isHoneycomb()) {
			if (!fullscreen) {
				fullscreen = true;
				fadeOutImageMenu();
			} else {
				fullscreen = false;
				fadeInImageMenu();
			}

			if (fullImageBitmap != null) {
				imageView.setImageBitmap(fullImageBitmap, fullscreen);
			}
		} else {
			if (!fullscreen) {
				fullscreen = true;
				imageView
						.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
				getActionBar().hide();
				if (CompatibilityUtils.isJB()) {
					skipActionModeFinish = true;
					getActionMode().hideActionMode();
					imageView
							.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

								@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
								@Override
								public void onSystemUiVisibilityChange(int visibility) {
									// Losing STATUS_BAR_HIDDEN means the bar came
									// back, and fullscreen follows it.
									if ((visibility & View.STATUS_BAR_HIDDEN) == 0) {
										fullscreen = false;
										getActionBar().show();
									}
								}
							});
				}
			} else {
				fullscreen = false;
				imageView.setSystemUiVisibility(0);
				getActionBar().show();
				if (CompatibilityUtils.isJB()) {
					fadeInImageMenu();
				}
			}

			if (fullImageBitmap != null) {
				imageView.setImageBitmap(fullImageBitmap, fullscreen);
			}
		}
	}

	/**
	 * Everything handed from one activity instance to the next across a configuration change,
	 * filled by onRetainCustomNonConfigurationInstance and read by restoreState.
	 */
	class MainActivityState {
		public String currentQuery;
		boolean isLocal;
		MediaFeed mediaFeed;
		AlbumInfo albumInfo;
		List<ImageItem> items;
		boolean slideshow;
		ImageItem selectedImageItem;
		float cameraX;
		float cameraY;
		float cameraZ;
		Bitmap fullBitmap;
		boolean fullscreen;
		boolean loadingMoreImages;
		boolean choiceMode;
	}

	/**
	 * Advances to the next image every duration milliseconds. While running it holds a screen wake
	 * lock, so the display stays on, and reports its state to the watch.
	 */
	class Slideshow {
		private int duration;
        boolean running = false;
        /**
         * When slideToNext fails, for example at the last image, the slideshow stops itself,
         * leaves fullscreen, releases the lock and tells the watch.
         */
        Runnable nextRunnable = new Runnable() {
            @Override
            public void run() {
                sliding = true;
                sliding = glSurfaceView.slideToNext();
                if (sliding) {
                    handler.postDelayed(nextRunnable, duration);
                } else {
                    running = false;
                    toggleFullscreen();
                    wakeLock.release();
                    watchInterface.sendStatus(null, false);
                }
            }
        };
        private PowerManager pm;
        PowerManager.WakeLock wakeLock;

        public Slideshow() {
            pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DalvaVo");
            // Not reference counted, so one release undoes any number of acquires. That lets
            // cancel release without checking whether the lock is held.
            wakeLock.setReferenceCounted(false);
        }

        /**
         * Does nothing if already running. The duration is read from preferences at each start, so
         * changes apply to the next slideshow.
         */
        void start() {
            if (!running) {
                if (!fullscreen) {
                    toggleFullscreenSlideshowIcs();
                }
                duration = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt(
                        Preferences.SLIDESHOW_DURATION_KEY, Preferences.SLIDESHOW_DURATION_DEFAULT);
                handler.postDelayed(nextRunnable, duration);
                running = true;
                wakeLock.acquire();
                watchInterface.sendStatus(null, true);
            }
        }

        /**
         * Restarts the timer when a full image finishes loading, so each image stays on screen for
         * the whole duration after it appears.
         */
        void onImageLoaded() {
            if (running) {
                handler.removeCallbacks(nextRunnable);
                handler.postDelayed(nextRunnable, duration);
            }
        }

        /**
         * The timer, fullscreen and watch status are reset only when the slideshow was running,
         * but the wake lock is always released.
         */
        void cancel() {
            if (running) {
                handler.removeCallbacks(nextRunnable);
                toggleFullscreenSlideshowIcs();
                running = false;
                watchInterface.sendStatus(null, false);
            }
            wakeLock.release();
        }

        public boolean isRunning() {
            return running;
        }
    }

}
