/*
 * Shows a swipeable, full-screen gallery of images and videos. Each page loads its thumbnail and
 * then its full bitmap in background tasks. The selected item can be saved, shared, set as
 * wallpaper, rotated, deleted or played as a slideshow. Items come either from a single url in a
 * VIEW intent or from the static SharedData that the launching screen fills in. When the user
 * nears the end of the list, LoadMoreImagesTask pulls more items from the shared feed and adds
 * them to both lists. onPageSelected is the hub that records selectedImageItem and refreshes the
 * title, menus, watch status and local broadcast, while a three-entry static LruCache holds
 * decoded full images across pages.
 */
package org.dalvavo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dalvavo.FileCache;
import org.dalvavo.RotateService;
import org.dalvavo.RotationServiceInterface;
import org.dalvavo.dialogs.ReportBugDialog;
import org.dalvavo.lib.R;
import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.misc.FileProviderUtils;
import org.dalvavo.misc.FlushedInputStream;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.misc.IWatchInterface;
import org.dalvavo.misc.ImageLoadingTaskExecutor;
import org.dalvavo.misc.MediaStoreUtils;
import org.dalvavo.misc.OrientationUtils;
import org.dalvavo.misc.PebbleWatchInterface;
import org.dalvavo.misc.ResultAsyncTask;
import org.dalvavo.models.ImageGrabber;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.feeds.local.AlbumImageInfo;
import org.dalvavo.views.CustomViewPager;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.PinchImageView;

/**
 * Allows user to view picture fullscreen, slide through an album
 * of pictures, zoom with pinch-to-zoom,
 * share, save and delete pictures
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PhotoPagerActivity extends FragmentActivity {

    //fullscreen flags
    static final boolean AUTO_HIDE_ACTIONBAR = false;
    //the cache
    static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(3);
    /**
     * Custom pager whose scroller duration the slideshow raises to 800 ms while running and puts
     * back to 200 ms when it stops; its system UI flags also carry every fullscreen change made by
     * this activity.
     */
    CustomViewPager pager;
    /**
     * Non-null only while a load-more request is in flight; startLoadMoreImages checks it so that
     * one request runs at a time, and LoadMoreImagesTask.onPostExecute sets it back to null
     * whether the fetch succeeded or not.
     */
    LoadMoreImagesTask loadMoreImagesTask;
    //list of all items (displayed on pager)
    List<ImageItem> items;
    //reference to currently selected ImageItem
    ImageItem selectedImageItem;
    /**
     * Binding to the rotation service, created by performRotate; it is set to null by whichever
     * comes first of the rotation result, a service disconnect or onDestroy, and each of those
     * checks it before acting.
     */
    ServiceConnection serviceConn;
    /**
     * Created in onCreate before the watch callbacks, instance state handling and fullscreen
     * listeners can read its running flag.
     */
    Slideshow slideshow;
    /**
     * Assigned late in onCreate and shared by every PhotoFragment's image view, so taps on any
     * page toggle the action bar; a fragment that finds it still null simply sets no listener.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener;
    /**
     * True only around the notifyDataSetChanged call that appends pages, so getItemPosition keeps
     * the existing pages in place; at all other times every page is reported as changed and
     * rebuilt.
     */
    boolean pagesJustAdded = false;
    /**
     * Static handoff from the launching screen holding the item lists and the feed; because it is
     * static it survives recreation of this activity, and onDestroy clears part of it only on a
     * real exit.
     */
    static SharedData sharedData;

    //main thread handler
    Handler handler = new Handler();

    //hides the action bar and enters fullscreen
    Runnable setFullscreenRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while the bar is visible, so a repeated run does not apply the immersive
            // flags a second time.
            if (getActionBar().isShowing()) {
                getActionBar().hide();
                setSingletapFullscreen();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The indeterminate progress feature has to be requested before setContentView is called.
        // The spinner is then hidden 100 ms later, after the window is set up, and it is shown
        // again only while LoadMoreImagesTask runs.
        if (CompatibilityUtils.isICS()) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            //don't put this in onCreateOptionsMenu
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CompatibilityUtils.isICS()) {
                        setProgressBarIndeterminateVisibility(false);
                    }
                }
            }, 100);

        }

        // An ACTION_VIEW launch from another app shows just that one url, as a LocalFileImageInfo
        // with an empty name and no thumbnail or referer. Any other launch needs sharedData and
        // finishes at once without it, because there would be no list to page through.
        if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            //we are started from another app: created a local file based
            //image item
            String url = getIntent().getDataString();
            LocalFileImageInfo localInfo = new LocalFileImageInfo("", null, url, null);
            ImageItem item = new ImageItem(localInfo);
            items = new ArrayList<>(1);
            items.add(item);
        } else {
            if (sharedData == null) {
                finish();
                return;
            }
            // Copies the list, so removals and appends here change only this activity's list.
            // newItems, when set, already includes pages loaded by an earlier instance, so it
            // takes priority over originalItems.
            items = sharedData.newItems != null ? new ArrayList<>(sharedData.newItems) : new ArrayList<>(sharedData.originalItems);
        }

        setContentView(R.layout.pager);

        slideshow = new Slideshow();

        // Watch requests drive the pager directly. Previous and next vibrate the watch instead of
        // moving past either end: with 5 items, a next request while on index 4 only vibrates.
        watchInterface = PebbleWatchInterface.get(this, new IWatchInterface.Callback() {
            @Override
            public void onStatusRequested() {

                // Reports an empty name while no page has been selected yet.
                watchInterface.sendStatus(selectedImageItem != null ? selectedImageItem.imageInfo.getName() : "", slideshow.running);
            }

            @Override
            public void onPreviousRequested() {
                if (pager.getCurrentItem() == 0) {
                    watchInterface.vibrate();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }

            @Override
            public void onNextRequested() {
                if (pager.getCurrentItem() == items.size() - 1) {
                    watchInterface.vibrate();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }

            @Override
            public void onToggleSlideshowRequested() {
                if (slideshow.running) {
                    slideshow.cancel();
                } else {
                    slideshow.start();
                }
            }

        });

        pager = (CustomViewPager) findViewById(R.id.viewPager);

        // The depth animation is installed only when CompatibilityUtils.isJB2 is true; other
        // devices keep the default slide.
        if (CompatibilityUtils.isJB2()) {
            pager.setPageTransformer(true, new DepthPageTransformer());
        }

        // Pages are built lazily by position. Each fragment receives only its index and reads its
        // ImageItem from this activity's items list when it creates its view.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return items != null ? items.size() : 0;
            }

            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt("pos", position);
                PhotoFragment frag = new PhotoFragment();
                frag.setArguments(args);
                return frag;
            }

            // Returning POSITION_NONE makes every notifyDataSetChanged rebuild all pages, which is
            // how deletion and rotation redraw the changed image. While pagesJustAdded is set, the
            // default answer (POSITION_UNCHANGED) is used instead, so appending pages does not
            // recreate the visible ones.
            @Override
            public int getItemPosition(Object object) {

                Log.d("DalvaVo", "getItemPosition" + object);


                if (pagesJustAdded) {
                    return super.getItemPosition(object);
                }

                return POSITION_NONE;
            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                PhotoPagerActivity.this.onPageSelected(position);
            }
        });


        // The starting index comes from the launching intent and defaults to 0.
        int currentPosition = getIntent().getIntExtra("pos", 0);
        pager.setCurrentItem(currentPosition);

        // Setting item 0 on a new pager does not change its position, so no selection event fires
        // and the first page is selected by hand here. Any other start index reaches
        // onPageSelected through the listener.
        if (currentPosition == 0) {
            onPageSelected(0);
        }

        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scheduleFullscreen();
                return super.onDown(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A single tap toggles the chrome: with the bar showing, the window goes immersive
                // and the bar and toolbar hide; otherwise they return and the system UI flags go
                // back to the defaults.
                if (getActionBar().isShowing()) {

                    setSingletapFullscreen();
                    hideActionBar();

                } else {
                    showActionBar();

                    // The listener installed by setSingletapFullscreen is detached before the
                    // flags are reset, so it no longer reacts once the bars are restored by this
                    // tap.
                    pager.setOnSystemUiVisibilityChangeListener(null);
                    pager.setSystemUiVisibility(getDefaultVisibilityFlags());
                }
                return true;
            }
        };

        // Window-level fullscreen defaults to on when the "fullscreen" preference has never been
        // set.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setWindowFullscreen(PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("fullscreen", true));



        // Builds the toolbar menu once up front; every later selection rebuilds it again through
        // invalidateOptionsMenu.
        rebuildToolbarMenu();
    }

    /**
     * On Lollipop and later, the actions live in an ActionMenuView inside the layout's toolbar
     * rather than in the action bar. The menu is cleared, reinflated and filled for the selected
     * item, and its clicks are routed to onOptionsItemSelected so both menus share one dispatcher.
     */
    private void rebuildToolbarMenu() {

        if (CompatibilityUtils.isLollipop()) {
            ActionMenuView actionMenuView = (ActionMenuView) findViewById(R.id.toolbarMenu);
            if (actionMenuView != null) {
                // Clearing comes first because this runs on every invalidateOptionsMenu; inflating
                // again without it would add duplicate items.
                actionMenuView.getMenu().clear();
                //inflate new menu
                getMenuInflater().inflate(R.menu.action_menu, actionMenuView.getMenu());
                populateMenu(actionMenuView.getMenu());

                actionMenuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
            }
        }
    }

    /**
     * Shows the system action bar and fades the layout toolbar, when present, back to full opacity
     * over 200 ms; hideActionBar is its exact mirror, fading to 0.
     */
    private void showActionBar() {
        getActionBar().show();
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.animate().alpha(1).setDuration(200);
        }
    }

    private void hideActionBar() {
        getActionBar().hide();
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.animate().alpha(0).setDuration(200);
        }
    }

    /**
     * On KitKat and later, the default layout flags are combined with the immersive, fullscreen
     * and hide-navigation flags, and a listener waits for the system bars to come back so it can
     * show the action bar again and restore the defaults. Older releases only dim the bars with
     * low profile.
     */
    private void setSingletapFullscreen() {
        if (CompatibilityUtils.isKitKat()) {

            int topFlags = getDefaultVisibilityFlags();
            topFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            pager.setSystemUiVisibility(topFlags);

            pager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // SYSTEM_UI_FLAG_VISIBLE is 0, so only a visibility with no flags at all
                    // counts; any other combination leaves the listener in place.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        getActionBar().show();
                        pager.setOnSystemUiVisibilityChangeListener(null);
                        pager.setSystemUiVisibility(getDefaultVisibilityFlags());
                    }
                }
            });
        } else {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }


    /**
     * On KitKat and later, content is laid out behind the status and navigation bars, so showing
     * or hiding them does not resize the pager; earlier releases return 0, which means no flags.
     */
    private int getDefaultVisibilityFlags() {
        return CompatibilityUtils.isKitKat() ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0;

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ORs the layout flags back in on every focus change, keeping any hiding flags that are
        // already set.
        pager.setSystemUiVisibility(pager.getSystemUiVisibility() | getDefaultVisibilityFlags());
        if (hasFocus) {
            scheduleFullscreen();
        } else {
            cancelScheduleFullscreen();
        }
    }

    //intentionally empty
    void cancelScheduleFullscreen() {
    }

    //intentionally empty
    void scheduleFullscreen() {
    }

    /**
     * The receiver is registered here and unregistered in onPause, so watch messages are handled
     * only while this screen is in front; the current name and slideshow state are pushed right
     * away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        watchInterface.registerReceiver();
        watchInterface.sendStatus(selectedImageItem != null?selectedImageItem.imageInfo.getName():"No selection", slideshow.running);
    }

    @Override
    protected void onPause() {
        super.onPause();
        watchInterface.sendStatus("",null);
        watchInterface.unregisterReceiver();
    }

    /**
     * At most one state flag is saved, and the slideshow wins. Fullscreen is recorded only when
     * the bar is hidden without a running slideshow, because a slideshow hides the bar itself when
     * it restarts.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!slideshow.running && !getActionBar().isShowing())
            outState.putBoolean("fullscreen", true);
        if (slideshow.running)
            outState.putBoolean("slideshow", true);
    }

    /**
     * A saved slideshow restarts from the current page with a fresh delay. Otherwise a saved
     * fullscreen state hides the bar and reapplies the immersive flags.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("slideshow")) {
            slideshow.start();
        } else if (savedInstanceState.containsKey("fullscreen")) {
            getActionBar().hide();
            setSingletapFullscreen();
        }
    }

    /**
     * Returns the current page index under "pos" so the caller can scroll to where the user
     * stopped. pager is null when onCreate ended early for lack of sharedData, and then no result
     * is set.
     */
    @Override
    public void finish() {
        if (pager != null) {
            Intent i = new Intent();
            i.putExtra("pos", pager.getCurrentItem());
            setResult(RESULT_OK, i);
        }

        super.finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change recreates this activity with the same static cache and
        // sharedData, so they are released only on a real exit. originalItems and mediaFeed are
        // dropped there; newItems is left as it is.
        if (!isChangingConfigurations()) {
            if (bitmapCache != null)
                bitmapCache.evictAll();
            if (sharedData != null) {
                sharedData.originalItems = null;
                sharedData.mediaFeed = null;
            }
        }
        // Cancelling also restores the scroll speed, releases the wake lock and tells the watch
        // that the slideshow stopped.
        if (slideshow != null) {
            slideshow.cancel();
        }
        // A rotation still running finds serviceConn null and leaves the unbinding done here.
        if (serviceConn != null) {
            unbindService(serviceConn);
            serviceConn = null;
        }
    }

    /**
     * Drops every cached full-size bitmap; a page whose fragment is rebuilt then loads its image
     * from the source again.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        bitmapCache.evictAll();
    }

    /**
     * Keeps the toolbar ActionMenuView in step with the action bar menu on each invalidation.
     */
    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        rebuildToolbarMenu();
    }

    /**
     * Central reaction to a selection. It updates the title, subtitle, menus and watch name,
     * broadcasts the full url, and asks for more items near the end: with 10 items, selecting
     * index 8 or 9 calls startLoadMoreImages.
     */
    private void onPageSelected(int position) {
        if (items == null)
            return;

        // The position comes from the pager, so it lies within 0 to items.size()-1 for the list
        // the adapter last saw.
        ImageItem item = items.get(position);
        this.selectedImageItem = item;
        String itemName = selectedImageItem.imageInfo.getName();
        getActionBar().setTitle(itemName);
        updateSubtitle();

        // Recomputes which menu items are visible for the new item: local or remote, image or
        // video.
        invalidateOptionsMenu();
        watchInterface.sendStatus(itemName, null);


        // Each selection broadcasts the full url locally under "org.dalvavo.cast".
        Intent intent = new Intent("org.dalvavo.cast").putExtra("url", item.getMediaInfo().getFullUrl());
        LocalBroadcastManager.getInstance(PhotoPagerActivity.this).sendBroadcast(intent);

        //load additional images if close to end

        if (position >= items.size() - 2)
            startLoadMoreImages();
    }

    //media info for a file or content url received from another app
    public static class LocalFileImageInfo extends MediaInfo {

        public LocalFileImageInfo(String name, String thumbnailUrl, String fullUrl, String ref) {
            super(name, thumbnailUrl, fullUrl, ref);
        }

        /**
         * Reads the EXIF orientation only for file: urls. content: and any other urls report 0, so
         * those images are shown without rotation.
         */
        @Override
        public int getOrientation() {
            String url = getFullUrl();
            if (url != null && url.startsWith("file:"))
                return OrientationUtils.parseExifOrientation(url);
            return 0;
        }
    }

    /**
     * Shows the dimensions, for example "4000 x 3000", once they are known. LoadFullImageTask
     * records the size during its bounds pass and calls this again afterwards. Nothing changes
     * while no item is selected.
     */
    private void updateSubtitle() {
        if (selectedImageItem != null) {
            MediaInfo.Size size = selectedImageItem.imageInfo.getSize();
            if (size != null) {
                getActionBar().setSubtitle(size.width + " x " + size.height);
            } else {
                getActionBar().setSubtitle("");
            }
        }
    }

    /**
     * When the layout has its own toolbar, rebuildToolbarMenu owns the menu, and returning false
     * keeps the action bar from showing a second copy.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (findViewById(R.id.toolbar) != null) {
            return false;
        }

        getMenuInflater().inflate(R.menu.action_menu, menu);

        populateMenuOld(menu);

        return true;
    }

    /**
     * Adjusts the action bar menu for the selected item and does nothing before a page is
     * selected. Deletion and rotation are offered only for local gallery items, not for files
     * opened from another app.
     */
    private void populateMenuOld(Menu menu) {
        if (selectedImageItem == null)
            return;
        MediaInfo imageInfo = selectedImageItem.getMediaInfo();

        String url = imageInfo.getFullUrl();
        boolean isLocal = !url.startsWith("http://") && !url.startsWith("https://");
        boolean okToDelete = isLocal && !(imageInfo instanceof LocalFileImageInfo);
        // Type 0 is treated as a still image, matching PhotoFragment; other types take the video
        // path there, and here they hide the progress item and the whole action group.
        if (imageInfo.getContentType() == 0) {

            // The open/download item reflects whether the full image already exists at its
            // download location: "open" views the saved file, and "download" fetches it.
            File imageFile = imageInfo.getFullImageFile(this);
            if (imageFile.exists()) {
                menu.findItem(R.id.save_or_download).setIcon(android.R.drawable.ic_menu_view)
                        .setTitle(R.string.open);
            } else {
                menu.findItem(R.id.save_or_download).setIcon(android.R.drawable.ic_menu_save)
                        .setTitle(R.string.download);
            }

            // For remote images, the progress and error indicators are hidden and the action group
            // is made visible; for local ones, only the progress item is hidden.
            if (!isLocal) {
                //hide progress and error icons and show the action group
                menu.findItem(R.id.progress).setVisible(false);
                menu.findItem(R.id.progress_error).setVisible(false);
                menu.setGroupVisible(R.id.action_bar_group, true);
            } else {
                menu.findItem(R.id.progress).setVisible(false);
            }

            menu.findItem(R.id.rotate).setVisible(okToDelete);
            menu.findItem(R.id.save_or_download).setVisible(!isLocal);
            menu.findItem(R.id.ref).setVisible(imageInfo.getRef() != null);

        } else {
            menu.findItem(R.id.progress).setVisible(false);
            menu.setGroupVisible(R.id.action_bar_group, false);
        }

        if (isLocal)
            menu.findItem(R.id.share).getSubMenu().setGroupVisible(R.id.action_bar_share_group, false);

        menu.findItem(R.id.delete).setVisible(okToDelete);

        // A slideshow needs at least two items to have anything to advance to.
        menu.findItem(R.id.slideshow).setVisible(items.size() > 1);
    }

    /**
     * Toolbar version of populateMenuOld. It applies the same local, remote and image rules, but
     * leaves the progress items and the action group visibility alone.
     */
    private void populateMenu(Menu menu) {
        if (selectedImageItem == null)
            return;
        MediaInfo imageInfo = selectedImageItem.getMediaInfo();

        String url = imageInfo.getFullUrl();
        boolean isLocal = !url.startsWith("http://") && !url.startsWith("https://");
        boolean okToDelete = isLocal && !(imageInfo instanceof LocalFileImageInfo);
        if (imageInfo.getContentType() == 0) {

            File imageFile = imageInfo.getFullImageFile(this);
            if (imageFile.exists()) {
                menu.findItem(R.id.save_or_download).setIcon(android.R.drawable.ic_menu_view)
                        .setTitle(R.string.open);
            } else {
                menu.findItem(R.id.save_or_download).setIcon(android.R.drawable.ic_menu_save)
                        .setTitle(R.string.download);
            }

            menu.findItem(R.id.rotate).setVisible(okToDelete);
            menu.findItem(R.id.save_or_download).setVisible(!isLocal);
            menu.findItem(R.id.ref).setVisible(imageInfo.getRef() != null);

        }

        if (isLocal)
            menu.findItem(R.id.share).getSubMenu().setGroupVisible(R.id.action_bar_share_group, false);

        menu.findItem(R.id.delete).setVisible(okToDelete);

        menu.findItem(R.id.slideshow).setVisible(items.size() > 1);
    }

    /**
     * Shared dispatcher for the action bar and the toolbar menu. It returns true for every id it
     * handles and false otherwise, so the platform can go on handling the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.save_or_download) {
            onDownloadButtonPressed();
            return true;

        } else if (id == R.id.set_as) {
            // Sets the wallpaper straight from the full url in the background, without saving a
            // file.
            new SetAsWallPaperTask().execute(selectedImageItem);
            return true;

        } else if (id == R.id.share) {
            // Remote items are handled through the share entry's submenu of link and attachment
            // actions, so only local items act here, by sharing the file directly.
            if (isLocal())
                onShareButtonPressed();
            return true;

        } else if (id == R.id.share_link) {
            shareImageAsText();
            return true;
        } else if (id == R.id.share_attachment) {
            requestSendFullImageAsAttachment();
            return true;

        } else if (id == R.id.ref) { //referer
            onRefButtonClicked();
            return true;

        } else if (id == R.id.delete_confirm) {
            // The delete entry is visible only for local items that are not LocalFileImageInfo,
            // and this cast relies on that.
            performDelete((AlbumImageInfo) selectedImageItem.getMediaInfo());
            return true;

        } else if (id == R.id.rotate_left) {
            // Angles are in degrees; negative values turn the image left.
            performRotate(-90.0f);
            return true;

        } else if (id == R.id.rotate_right) {
            performRotate(90.0f);
            return true;

        } else if (id == R.id.rotate_180) {
            performRotate(180.0f);
            return true;

        } else if (id == R.id.slideshow) {
            slideshow.start();
            return true;

        } else if (id == android.R.id.home) {
            this.finish();
            return true;
        } else if (id == R.id.set_as_more) {
            requestSetAsMore();
            return true;
        }
        return false;
    }

    private boolean isLocal() {
        String url = selectedImageItem.getMediaInfo().getFullUrl();
        return !url.startsWith("http://") && !url.startsWith("https://");
    }

    /**
     * Sets or clears the window flag FLAG_FULLSCREEN.
     */
    private void setWindowFullscreen(final boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
    }

    /**
     * Downloads like SaveFullImageTask and, only on success, opens the share chooser for the saved
     * file. super runs first, so the progress dialog is dismissed and the scan started before the
     * chooser appears.
     */
    private class SaveFullImageAndSendTask extends SaveFullImageTask {
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                sendFullImageAsAttachment();
            }
        }
    }

    /**
     * Downloads the full image to the item's getFullImageFile location under a cancellable
     * progress dialog, then asks the media scanner to index the file. Cancelling closes the input
     * stream on a separate thread so a blocked read ends, and onCancelled deletes whatever was
     * written.
     */
    private class SaveFullImageTask extends AsyncTask<ImageItem, Object, Boolean> {
        private ProgressDialog dlg;
        private MediaScannerConnection mediaScanner;
        private File targetFile;
        private InputStream in;

        @Override
        protected void onPreExecute() {
            dlg = ProgressDialog.show
                    (PhotoPagerActivity.this, getString(R.string.saving_image_to_disk), getString(R.string.operation_in_progress));
            dlg.setCancelable(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The stream is closed on its own thread so the main thread never waits on the
                    // network; in may still be null if the connection has not opened yet.
                    new CloseStreamThread(in).start();
                    cancel(false);
                }
            });
        }

        @Override
        protected Boolean doInBackground(ImageItem... imageItems) {
            targetFile = null;
            in = null;
            FileOutputStream fos = null;
            try {
                ImageItem imageItem = imageItems[0];
                String ref = imageItem.getMediaInfo().getRef();
                URL url = new URL(imageItem.getMediaInfo().getFullUrl());
                targetFile = imageItem.getMediaInfo().getFullImageFile(PhotoPagerActivity.this);

                // Uses 12-second connect and read timeouts, and sends a Referer header only when
                // the item carries a ref.
                URLConnection c = url.openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(12000);
                if (ref != null)
                    c.setRequestProperty("Referer", ref);
                in = c.getInputStream();
                // Checked once the stream is open, before the target file is created, so a cancel
                // that arrives during connecting leaves no file behind.
                if (isCancelled()) {
                    return false;
                }
                fos = new FileOutputStream(targetFile);

                // Copies the stream in 4 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }

                return true;
            } catch (Exception e) {
                Log.d("DalvaVo", "Error in download", e);
                ReportBugDialog.sendError(PhotoPagerActivity.this, e);
                // A download that failed partway leaves no partial file behind.
                if (fos != null)
                    targetFile.delete();
            } finally {
                IOUtils.closeStream(in);
                IOUtils.closeStream(fos);
            }
            return false;
        }

        /**
         * Runs instead of onPostExecute after a cancel. It deletes any file that was started,
         * dismisses the dialog and shows a cancellation toast.
         */
        @Override
        protected void onCancelled() {
            if (targetFile != null) {
                try {
                    targetFile.delete();
                } catch (Exception e) {
                    //ignore
                }
            }
            dlg.dismiss();
            Toast.makeText(PhotoPagerActivity.this, R.string.operation_cancelled, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dismiss call is wrapped in a try block because the dialog's window may already
            // be gone when the task completes.
            try {
                dlg.dismiss();
            } catch (Exception e) {/*ignore*/}

            if (result) {
                Toast.makeText(PhotoPagerActivity.this, R.string.image_saved_successfully, Toast.LENGTH_SHORT).show();
                // Refreshes the menus so that "download" turns into "open" now that the file
                // exists.
                invalidateOptionsMenu();

                //now create an android.media.MediaScannerConnection so that the image be visible from
                //gallery applications
                try {
                    // The scanner connects asynchronously: scanning starts in
                    // onMediaScannerConnected, and the connection is closed in onScanCompleted.
                    // mediaScanner is a field so both callbacks can reach it.
                    mediaScanner = new MediaScannerConnection(PhotoPagerActivity.this,
                            new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.d("DalvaVo", "SaveFullImageTask.onScanCompleted path = [" + path + "], uri = [" + uri + "]");
                                    mediaScanner.disconnect();
                                }

                                @Override
                                public void onMediaScannerConnected() {
                                    Log.d("DalvaVo", "onMediaScannerConnected");
                                    // The file is always scanned with the image/jpeg type.
                                    mediaScanner.scanFile(targetFile.getAbsolutePath(), "image/jpeg");
                                }
                            });
                    mediaScanner.connect();
                } catch (Exception e) {
                    Log.w("DalvaVo", e);
                }

            } else {
                Toast.makeText(PhotoPagerActivity.this, R.string.error_while_saving_image, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Acts as both open and download, matching the menu label. An existing file goes to a viewer
     * through a FileProvider uri with read permission granted; otherwise the file is downloaded.
     */
    private void onDownloadButtonPressed() {
        if (selectedImageItem == null)
            return;

        File imageFile = selectedImageItem.getMediaInfo().getFullImageFile(this);

        if (imageFile.exists()) {
            Uri uri = FileProviderUtils.getShareableUri(this, imageFile);

            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setDataAndType(uri, "image/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            new SaveFullImageTask().execute(selectedImageItem);
        }
    }

    /**
     * Streams the full url straight into WallpaperManager without saving a file. Cancelling from
     * the dialog closes the stream so that setStream fails and the worker returns. The result is
     * false for a null item, a malformed url or any read error.
     */
    class SetAsWallPaperTask extends AsyncTask<ImageItem, Object, Boolean> {
        private ProgressDialog dlg;
        private InputStream in;

        @Override
        protected void onPreExecute() {
            dlg =
                    ProgressDialog.show(PhotoPagerActivity.this,
                            getString(R.string.setting_wallpaper),
                            getString(R.string.operation_in_progress));
            dlg.setCancelable(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeStream();
                    cancel(false);
                }
            });
        }

        @Override
        protected Boolean doInBackground(ImageItem... imageItems) {
            ImageItem imageItem = imageItems[0];
            in = null;
            try {
                if (imageItem != null) {
                    URL url = new URL(imageItem.getMediaInfo().getFullUrl());
                    WallpaperManager wpm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);

                    in = url.openStream();
                    wpm.setStream(in);

                    return true;
                }
            } catch (MalformedURLException e) {
                //reported as failure in onPostExecute
            } catch (IOException e) {
                Log.w("DroImages", "Error while setting wallpaper", e);
            } finally {
                closeStream();
            }
            return false;
        }

        /**
         * Called from both the cancel listener and the finally block, so the same stream can be
         * closed twice; close errors are ignored.
         */
        private void closeStream() {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                dlg.dismiss();
            } catch (Exception e) {
            }
            if (result) {
                Toast.makeText(PhotoPagerActivity.this, R.string.wallpaper_set, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(PhotoPagerActivity.this,
                        R.string.error_while_setting_wallpaper,
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onCancelled() {
            dlg.dismiss();
            Toast.makeText(PhotoPagerActivity.this, R.string.operation_cancelled, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Created in onCreate. Status updates go through it with a null name when only the slideshow
     * state is reported, and with a null running flag when only the name is.
     */
    private IWatchInterface watchInterface;

    /**
     * sends the url of the current image with an action send intent
     */
    private void shareImageAsText() {
        // Sends the url as plain text with a subject line, so the receiver gets a link rather than
        // the image data.
        if (selectedImageItem != null) {
            String url = selectedImageItem.getMediaInfo().getFullUrl();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            startActivity(
                    Intent.createChooser(shareIntent,
                            getString(R.string.share_image_with)));
        }

    }

    /**
     * Remote items get a two-choice dialog: index 0 shares the link, and index 1 sends the image
     * as an attachment, downloading it first if needed. Local items share the file directly as
     * image/jpeg through a FileProvider uri.
     */
    private void onShareButtonPressed() {

        if (!isLocal()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.share_image);
            builder.setItems(R.array.share, (dialog, which) -> {
                switch (which) {
                    case 0:
                        shareImageAsText();
                        break;
                    case 1:
                        requestSendFullImageAsAttachment();
                        break;
                }
            });
            builder.show();

        } else {
            if (selectedImageItem != null) {
                File imageFile = selectedImageItem.getMediaInfo().getFullImageFile(this);
                Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, FileProviderUtils.getShareableUri(this, imageFile))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.share_image_with)));

            }
        }
    }


    /**
     * Returns silently if the file has not been downloaded; requestSendFullImageAsAttachment is
     * the entry point that downloads first.
     */
    private void sendFullImageAsAttachment() {
        if (selectedImageItem != null) {
            File imageFile = selectedImageItem.getMediaInfo().getFullImageFile(this);

            if (!imageFile.exists()) {
                return; //not downloaded
            }

            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, FileProviderUtils.getShareableUri(this, imageFile))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share_image_with)));
        }

    }

    /**
     * Downloads first when the file is missing and lets SaveFullImageAndSendTask send it after a
     * successful save; otherwise sends at once.
     */
    private void requestSendFullImageAsAttachment() {
        if (selectedImageItem != null) {
            File imageFile = selectedImageItem.getMediaInfo().getFullImageFile(this);

            if (!imageFile.exists()) {
                new SaveFullImageAndSendTask().execute(selectedImageItem);

                return; //not downloaded
            }
            sendFullImageAsAttachment();

        }
    }

    /**
     * Offers the saved file to apps that accept ACTION_ATTACH_DATA, with read permission granted
     * on its FileProvider uri and the type given both as data type and as a "mimeType" extra.
     */
    private void setAsMore() {
        if (selectedImageItem != null) {
            File imageFile = selectedImageItem.getMediaInfo().getFullImageFile(this);
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(FileProviderUtils.getShareableUri(this, imageFile),
                    "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.use_image_as)));
        }
    }

    /**
     * Same download-then-act pattern as requestSendFullImageAsAttachment, using an anonymous
     * SaveFullImageTask whose success path calls setAsMore.
     */
    private void requestSetAsMore() {
        if (selectedImageItem != null) {
            File imageFile = selectedImageItem.getMediaInfo().getFullImageFile(this);

            if (!imageFile.exists()) {
                // super.onPostExecute runs first, so the dialog is dismissed and the scan started
                // before the chooser opens.
                AsyncTask<ImageItem, Object, Boolean> task = new SaveFullImageTask() {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result)
                            setAsMore();
                    }
                };

                task.execute(selectedImageItem);

                return; //not downloaded
            }
            setAsMore();
        }
    }


    /**
     * Opens the item's referer page in a viewer, and does nothing when the item has none.
     */
    private void onRefButtonClicked() {
        if (selectedImageItem == null || selectedImageItem.getMediaInfo().getRef() == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedImageItem.getMediaInfo().getRef()));
        startActivity(intent);
    }

    /**
     * Deletes the file and its MediaStore row, then shrinks the page away over 500 ms. Only after
     * the animation does it remove the item from this list and from both shared lists, so the
     * caller's list loses it too. A failed file delete only shows a toast; the MediaStore removal
     * still runs.
     */
    private void performDelete(AlbumImageInfo imageInfo) {
        if (!imageInfo.getFullImageFile(this).delete()) {
            Toast.makeText(PhotoPagerActivity.this, R.string.error_while_deleting_file, Toast.LENGTH_SHORT).show();
        }

        // For local items the thumbnail url holds the MediaStore id, so it identifies the row to
        // remove in the video or image table.
        if (imageInfo.isVideo())
            MediaStoreUtils.deleteVideo(this, imageInfo.getThumbnailUrl());
        else
            MediaStoreUtils.deleteImage(this, imageInfo.getThumbnailUrl());

        final int currentItem = pager.getCurrentItem();
        // Pages carry a "page-<pos>" tag set in PhotoFragment.onCreateView; the list changes below
        // happen only in the animation's end callback.
        final View pageView = pager.findViewWithTag("page-" + currentItem);
        if (pageView != null) {

            // Scales and fades the page to nothing while moving it down by half its height.
            pageView.animate().scaleX(0.0f).scaleY(0.0f).alpha(0).y(pageView.getHeight() / 2)
                    .setDuration(500).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {

                    if (selectedImageItem != null) {
                        if ((sharedData != null) && (sharedData.originalItems != null)) {
                            sharedData.originalItems.remove(selectedImageItem);
                        }
                        if ((sharedData != null) && (sharedData.newItems != null)) {
                            sharedData.newItems.remove(selectedImageItem);
                        }
                        items.remove(selectedImageItem);
                        // Since getItemPosition returns POSITION_NONE here, every page is rebuilt
                        // against the shortened list.
                        pager.getAdapter().notifyDataSetChanged();

                        // The pager now points at the item that moved into the removed slot, or at
                        // the new last item, so that item is reselected by hand. An emptied list
                        // closes the viewer.
                        if (items.size() > 0) {
                            onPageSelected(pager.getCurrentItem());
                        } else {
                            finish();
                        }
                    }
                }

            });

        }
    }

    /**
     * Shows a non-cancellable dialog, updates the stored orientation at once for non-PNG files,
     * binds RotateService and runs the remote rotate call in a background task once connected.
     * Afterwards it unbinds the service, empties the bitmap cache and rebuilds all pages, so the
     * rotated image is reloaded.
     */
    private void performRotate(final float angle) {

        final ProgressDialog dialog = ProgressDialog.show(PhotoPagerActivity.this,
                getString(R.string.rotation),
                getString(R.string.operation_in_progress));
        dialog.setCancelable(false);

        final AlbumImageInfo imageInfo = (AlbumImageInfo) selectedImageItem.getMediaInfo();
        // PNG files skip the orientation update; only other extensions record the rotation in the
        // item's orientation.
        String ext = RotateService.getExtension(imageInfo.getFullImageFile(PhotoPagerActivity.this).getName());
        if (!"png".equals(ext)) {
            int orientation = imageInfo.getOrientation();
            // Keeps the orientation modulo 360: 270 + 90 gives 0, and 90 + 180 gives 270. Java's %
            // keeps the sign of the left side, so 0 with -90 stays -90.
            imageInfo.setOrientation((orientation + (int) angle) % 360);
        }

        // The connection is stored in the field so onDestroy and the task can unbind it.
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceConn = null;
                dialog.dismiss();
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                // Wraps the binder in the generated AIDL proxy. rotate is a synchronous remote
                // call, so it runs off the main thread.
                final RotationServiceInterface iService = RotationServiceInterface.Stub.asInterface(service);
                AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Object... params) {

                        try {
                            return iService.rotate(imageInfo.getThumbnailUrl(),
                                    imageInfo.getFullImageFile(PhotoPagerActivity.this).getAbsolutePath(),
                                    angle);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // A RemoteException yields a null result; onPostExecute does not look at
                        // the value.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // Unbinds only if neither a disconnect nor onDestroy has already cleared
                        // the connection.
                        if (serviceConn != null) {
                            unbindService(serviceConn);
                            serviceConn = null;
                        }
                        // Without this eviction, the cache would keep serving the old bitmap
                        // stored under the same url.
                        bitmapCache.evictAll();
                        pager.getAdapter().notifyDataSetChanged();
                        dialog.dismiss();
                    }
                };
                task.execute();
            }
        };
        bindService(new Intent(PhotoPagerActivity.this, RotateService.class),
                serviceConn,
                Context.BIND_AUTO_CREATE);

    }

    /**
     * Slideshow form of fullscreen: low profile plus hidden navigation, without the immersive
     * flag, so a touch brings the bars back. The listener then leaves fullscreen and cancels the
     * slideshow.
     */
    void setFullscreen(boolean val) {
        if (val) {
            // Adds low profile and hidden navigation to the default layout flags.
            int topFlags = getDefaultVisibilityFlags() | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            pager.setSystemUiVisibility(topFlags);

            pager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        setFullscreen(false);
                        if (slideshow != null) {
                            slideshow.cancel();
                        }
                    }
                }
            });
            hideActionBar();

        } else {
            pager.setOnSystemUiVisibilityChangeListener(null);
            pager.setSystemUiVisibility(getDefaultVisibilityFlags());
            showActionBar();
        }
    }

    /**
     * Asks for more only when there is a feed, it reports more items, and no request is pending.
     * executeParallel gets null because the task takes no input.
     */
    private void startLoadMoreImages() {
        if ((sharedData != null) && (sharedData.mediaFeed != null) && sharedData.mediaFeed.hasMore() && (loadMoreImagesTask == null)) {
            loadMoreImagesTask = new LoadMoreImagesTask();
            loadMoreImagesTask.executeParallel(null);
        }
    }

    /**
     * Advances one page every duration milliseconds while holding a full wake lock, which keeps
     * the screen on. The timer restarts whenever a full image finishes loading, so each delay
     * counts from when the picture appears. The show stops by itself on the last page, and cancel
     * may be called whether it runs or not.
     */
    class Slideshow {
        private int duration;
        boolean running = false;
        Runnable nextRunnable = new Runnable() {
            @Override
            public void run() {
                int i = pager.getCurrentItem();
                if (i < items.size() - 1) {
                    pager.setCurrentItem(i + 1, true);
                    // Schedules the next step with the same delay.
                    handler.postDelayed(nextRunnable, duration);
                } else {//slideshow finished
                    // Reaching the last item ends the show: the action bar returns, the wake lock
                    // is released, the scroll speed is restored and the watch is told it stopped.
                    running = false;
                    showActionBar();
                    wakeLock.release();
                    pager.setScrollerDuration(200);
                    watchInterface.sendStatus(null, false);
                }
            }
        };
        Handler handler = new Handler();
        private PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        /**
         * FULL_WAKE_LOCK keeps the screen and keyboard light on, and ON_AFTER_RELEASE keeps the
         * screen on a little longer after release.
         */
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "DalvaVo"
        );

        public Slideshow() {
            // Not reference counted, so a single release undoes any number of acquires.
            wakeLock.setReferenceCounted(false);
        }

        void start() {
            if (!running) {

                setFullscreen(true);

                // The duration is read from preferences on each start, so a changed setting
                // applies to the next slideshow.
                duration =
                        PreferenceManager.getDefaultSharedPreferences(PhotoPagerActivity.this).getInt(Preferences.SLIDESHOW_DURATION_KEY, Preferences.SLIDESHOW_DURATION_DEFAULT);

                handler.postDelayed(nextRunnable, duration);
                running = true;
                wakeLock.acquire();

                // Slower page animation, 800 ms, while the show runs; it goes back to 200 ms when
                // the show ends.
                pager.setScrollerDuration(800);

                watchInterface.sendStatus(null, true);
            }
        }

        /**
         * Restarts the countdown once a full image is shown, so a slow download does not cut the
         * next image's time short.
         */
        void onImageLoaded() {
            if (running) {
                handler.removeCallbacks(nextRunnable);
                handler.postDelayed(nextRunnable, duration);
            }
        }

        /**
         * Always restores the scroll speed, releases the lock and reports a stopped show, even
         * when it is not running; only a running show also leaves fullscreen.
         */
        void cancel() {
            if (running) {
                handler.removeCallbacks(nextRunnable);
                running = false;

                setFullscreen(false);
            }
            pager.setScrollerDuration(200);
            wakeLock.release();

            watchInterface.sendStatus(null, false);
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * One pager page. It shows the thumbnail first and then replaces it with the full bitmap,
     * while videos get a play button instead. Both tasks are cancelled in onDestroyView, so pages
     * that leave the pager stop loading.
     */
    public static class PhotoFragment extends Fragment {
        private PinchImageView pinchImageView;
        private ProgressBar progressBar;
        private Button retryButton;
        private View failTextView;
        private LoadThumbTask thumbTask;
        private Button playVideoButton;
        private LoadFullImageTask imageTask;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View res = inflater.inflate(R.layout.photo_page, container, false);
            // Index into the activity's items list, supplied by the adapter's getItem.
            int pos = getArguments().getInt("pos");

            res.setTag("page-"+pos);

            pinchImageView = (PinchImageView)res.findViewById(R.id.imageView);

            if (getActivity() != null) {
                // Reuses the activity's tap listener, so taps on any page toggle the chrome.
                GestureDetector.SimpleOnGestureListener gestureListener = ((PhotoPagerActivity)getActivity()).gestureListener;
                if (gestureListener != null) {
                    pinchImageView.setGestureListener(gestureListener);
                }
            } else {
                pinchImageView.setGestureListener(new GestureDetector.SimpleOnGestureListener() {

                });
            }

            progressBar = (ProgressBar) res.findViewById(R.id.progressBar);
            failTextView = res.findViewById(R.id.failTextView);
            failTextView.setVisibility(View.GONE);
            playVideoButton = (Button)res.findViewById(R.id.playVideoButton);
            playVideoButton.setVisibility(View.GONE);
            retryButton = (Button)res.findViewById(R.id.retryButton);
            retryButton.setVisibility(View.GONE);

            // Without an activity the page stays empty, with its status views hidden.
            final List<ImageItem> items = getActivity()!=null?((PhotoPagerActivity)getActivity()).items:null;

            if (items != null) {
                final ImageLoadingTaskExecutor executor = ImageLoadingTaskExecutor.getInstance();
                final ImageItem item = items.get(pos);

                // A thumbnail the item already holds is shown at once, before any task runs.
                if (item.thumbnail != null) {
                    pinchImageView.setImageBitmap(item.thumbnail, false);
                }

                // The thumbnail task runs for images and videos alike.
                thumbTask = new LoadThumbTask(getActivity());
                executor.executeThumbnailTask(thumbTask, item);

                String fullUrl = item.getMediaInfo().getFullUrl();
                // The progress bar shows only for remote images, where a network download is
                // expected.
                final boolean localImageFile = !fullUrl.startsWith("http://") && !fullUrl.startsWith("https://");

                if (item.getMediaInfo().getContentType() == 0) {

                    imageTask = new LoadFullImageTask();
                    executor.executeFullImageTask(imageTask, item.getMediaInfo());
                    progressBar.setVisibility(localImageFile?View.GONE:View.VISIBLE);

                    // Retry hides the failure views and starts a fresh LoadFullImageTask in place
                    // of the finished one.
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            failTextView.setVisibility(View.GONE);
                            retryButton.setVisibility(View.GONE);
                            //set busy indicator and retry
                            imageTask = new LoadFullImageTask();
                            executor.executeFullImageTask(imageTask, item.getMediaInfo());
                            progressBar.setVisibility(localImageFile?View.GONE:View.VISIBLE);
                        }
                    });
                } else { //video

                    progressBar.setVisibility(View.GONE);

                    playVideoButton.setVisibility(View.VISIBLE);
                    playVideoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getMediaInfo().getFullUrl()));
                                if (item.getMediaInfo() instanceof AlbumImageInfo) {
                                    intent.setDataAndType(Uri.parse(item.getMediaInfo().getFullUrl()),"video/*");
                                }
                                // Caught so that a missing player shows a toast instead of ending
                                // the app.
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Unable to launch video", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
            return res;
        }

        /**
         * Stops both loads when the page view goes away. The full-image task's own cancel also
         * closes its stream.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (thumbTask != null) {
                thumbTask.cancel(true);
            }
            if (imageTask != null) {
                imageTask.cancel();
            }
        }

        /**
         * Loads a thumbnail from the permanent cache or the MediaStore for local items, and from
         * the temp cache or the network for remote ones. The result is shown only while the view
         * has no bitmap, so it never covers a full image that is already loaded.
         */
        public class LoadThumbTask extends AsyncTask<ImageItem, Object, Bitmap> {
            private InputStream is;
            private Context context;

            LoadThumbTask(Context context) {
                this.context = context;
            }

            @Override
            protected Bitmap doInBackground(ImageItem... params) {
                try {
                    return processItem(params[0]);
                } catch (OutOfMemoryError e) {
                    bitmapCache.evictAll();
                    Log.d("DalvaVo", "OutOfMemory while downloading thumbnail", e);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Returns null when the item has no thumbnail url, or when any of the caught failures
             * occurs before a bitmap is produced.
             */
            private Bitmap processItem(ImageItem item) throws InterruptedException {
                Bitmap bitmap = null;
                String thumbUrl = item.getMediaInfo().getThumbnailUrl();
                if (thumbUrl == null) {
                    return null;
                }

                // A remote thumbnail is read into this 256 KB buffer and decoded from it; the read
                // loop ends when the stream ends or the buffer is full.
                byte[] tempStorage = new byte[256 * 1024];

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[32 * 1024];

                BitmapFactory.Options thumbsOptions = new BitmapFactory.Options();
                thumbsOptions.inTempStorage = options.inTempStorage;
                // MediaStore thumbnails are decoded at half size: a 512x384 mini thumbnail comes
                // out as 256x192.
                thumbsOptions.inSampleSize = 2;

                // Local thumbnails use the permanent cache and remote ones the temp cache, both
                // keyed by the thumbnail url.
                FileCache tempCache = FileCache.getTempCache(context);
                FileCache permCache = FileCache.getPermCache(context);
                MediaInfo imgInfo = item.getMediaInfo();
                imgInfo.getContentType();
                //local thumbnails go to the permanent cache
                boolean local = true;
                //true when the bitmap was not found in a cache
                boolean loaded = false;

                try {
                    // A local thumbnail url must parse as a long. Otherwise Long.parseLong throws
                    // NumberFormatException, which is not caught here and ends in doInBackground's
                    // catch, returning null.
                    if (!thumbUrl.startsWith("http://") && !thumbUrl.startsWith("https://")) {
                        //local media: the thumbnail url holds the MediaStore id
                        long id = Long.parseLong(thumbUrl);
                        bitmap = permCache.getBitmap(thumbUrl, tempStorage);
                        if (bitmap == null) {
                            // Videos and images are looked up in their own MediaStore thumbnail
                            // tables.
                            if (((AlbumImageInfo) imgInfo).isVideo()) {
                                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                                        context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, thumbsOptions);
                            } else {
                                // Image thumbnails are turned to match the item's orientation
                                // before display and caching.
                                int orientation = (imgInfo instanceof AlbumImageInfo)?imgInfo.getOrientation():0;
                                bitmap = OrientationUtils.rotateBitmap(MediaStore.Images.Thumbnails.getThumbnail(
                                        context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, thumbsOptions), orientation);
                            }
                            loaded = true;
                        }
                    } else {
                        local = false;
                        bitmap = tempCache.getBitmap(thumbUrl,tempStorage);
                        if (bitmap == null) {
                            // Checked before the network is touched, so a cancelled page opens no
                            // connection.
                            if (isCancelled())
                                return null;
                            URL url = new URL(thumbUrl);
                            URLConnection c = url.openConnection();
                            c.setConnectTimeout(5000);
                            c.setReadTimeout(5000);
                            is = c.getInputStream();

                            int totalCount=0;
                            int count;
                            // Each read asks for at most 4 KB and writes into the next free part
                            // of the buffer. For example, after 250,000 bytes the next read asks
                            // for min(4096, 262144 − 250000 = 12144) = 4096 bytes.
                            while ((count = is.read(tempStorage, totalCount, Math.min(4096, tempStorage.length - totalCount))) > 0) {
                                totalCount += count;
                            }


                            // Decodes only the bytes actually read, reusing the 32 KB decode
                            // scratch buffer.
                            bitmap = BitmapFactory.decodeByteArray(tempStorage, 0, totalCount, options);
                            loaded = true;
                        }
                    }
                } catch (MalformedURLException | FileNotFoundException e) {
                    //not reported
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    bitmapCache.evictAll();
                    Log.d("DalvaVo", "OutOfMemory while downloading thumbnail", e);
                } finally {
                    IOUtils.closeStream(is);
                }
                // Only freshly produced bitmaps are offered to ImageGrabber's cache, passing along
                // whether the thumbnail is local.
                if (bitmap != null && loaded) {
                    ImageGrabber grabber = ImageGrabber.getInstance();
                    if (grabber != null) {
                        grabber.requestCache(thumbUrl, bitmap, local, false);
                    }
                }

                return bitmap;
            }

            /**
             * Closes the network stream on a separate thread so that a blocked read ends, then
             * cancels the task with interruption.
             */
            public void cancel() {
                if (is != null) {
                    try {
                        new CloseStreamThread(is).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cancel(true);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Never replaces a bitmap that is already shown, so a late thumbnail cannot cover
                // the full image.
                if (bitmap != null && !pinchImageView.hasBitmap()) {
                    pinchImageView.setThumbnail(true);
                    pinchImageView.setImageBitmap(bitmap, false);
                }
            }
        }

        /**
         * Loads the full bitmap, from the shared cache when present and otherwise by decoding the
         * stream. When the size is unknown it first decodes only the bounds, then decodes the
         * image downsampled. getResult turns a null bitmap into an error, so onPostExecute shows
         * the failure views.
         */
        class LoadFullImageTask extends ResultAsyncTask<MediaInfo, Object, Bitmap> {
            private BufferedInputStream bis;
            private InputStream is;
            private String referer;
            private String urlString;
            boolean isCancelled;

            /**
             * Shows the busy state again and hides any earlier failure text.
             */
            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                failTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap getResult(MediaInfo imgInfo) throws Exception {

                Bitmap bitmap = loadBitmap(imgInfo);
                if (bitmap == null) {
                    throw new Exception("loadBitmap returned null");
                }
                // A cancelled load is not put in the cache.
                if (!isCancelled())
                    bitmapCache.put(imgInfo.getFullUrl(), bitmap);
                return bitmap;
            }

            /**
             * Every isCancelled check below returns null, which getResult reports as an error.
             */
            private Bitmap loadBitmap(MediaInfo imgInfo) throws Exception {
                BitmapFactory.Options options = new BitmapFactory.Options();
                int orientation = 0;

                try {
                    MediaInfo.Size size = imgInfo.getSize();
                    urlString = imgInfo.getFullUrl();
                    referer = imgInfo.getRef();

                    // Keyed by the full url, the same key getResult stores under.
                    Bitmap bitmap = bitmapCache.get(urlString);
                    if (bitmap != null) {
                        return bitmap;
                    }


                    if (isCancelled())
                        return null;

                    orientation = imgInfo.getOrientation();

                    createStream();

                    // Buffered and marked at 8192 bytes, so the bounds pass can rewind without
                    // reopening the source. If the bounds decode reads past the mark, the reset
                    // fails and resetStream reopens the source instead.
                    bis = new BufferedInputStream(is, 8192);

                    bis.mark(8192);

                    if (isCancelled())
                        return null;

                    // An unknown size is measured with a bounds-only decode and stored on the
                    // item; a known size is copied into options for the sampling rule below.
                    if (size == null) {
                        //just decode image dimensions
                        options.inJustDecodeBounds = true;

                        BitmapFactory.decodeStream(new FlushedInputStream(bis), null, options);
                        if (isCancelled())
                            return null;
                        // Rewinds to the start of the data before the real decode.
                        resetStream();
                        options.inJustDecodeBounds = false;

                        //save size
                        imgInfo.setSize(new MediaInfo.Size(options.outWidth, options.outHeight));
                    } else {
                        //the image size is known
                        options.outWidth = size.width;
                        options.outHeight = size.height;
                    }

                    // A side of 3072 or more decodes at quarter size; otherwise a side of 2048 or
                    // more decodes at half size. So 4000x3000 gives 1000x750, 2500x1800 gives
                    // 1250x900, and 1920x1080 stays at full size.
                    options.inSampleSize = 1;

                    //downsample large images
                    if (options.outHeight < 3072 && options.outWidth < 3072) {
                        if (options.outHeight >= 2048 || options.outWidth >= 2048) {
                            options.inSampleSize = 2;
                        }
                    } else {
                        options.inSampleSize = 4;
                    }

                    if (isCancelled())
                        return null;

                    // The stream is wrapped in FlushedInputStream for decoding, as in the bounds
                    // pass.
                    bitmap = BitmapFactory.decodeStream(new FlushedInputStream(bis), null, options);

                    return OrientationUtils.rotateBitmap(bitmap,orientation);

                } catch (OutOfMemoryError error) {
                    // On out of memory, the cache is emptied and the decode retried from the
                    // rewound stream with the sample size doubled each time, up to three tries.
                    // Starting from 2, the tries use 4, 8 and 16, and the third failure is
                    // rethrown.
                    Bitmap bitmap = null;
                    bitmapCache.evictAll();
                    int count = 3;
                    while (count >0 && !isCancelled()) {
                        try {
                            resetStream();
                            if (isCancelled())
                                return null;
                            // Doubles from the value chosen above.
                            options.inSampleSize *= 2;
                            bitmap = BitmapFactory.decodeStream(new FlushedInputStream(bis), null, options);
                            return OrientationUtils.rotateBitmap(bitmap,orientation);
                        } catch (OutOfMemoryError error2) {
                            bitmapCache.evictAll();
                            if (--count == 0)
                                throw error2;
                        }
                    }
                    return null;
                } finally {
                    // Closes the current source, which is the reopened one if resetStream replaced
                    // it.
                    IOUtils.closeStream(is);
                }
            }

            /**
             * Rewinds to the mark when possible. Otherwise it closes the source and opens it again
             * from the start, with a default-sized buffer.
             */
            private void resetStream() throws IOException {
                try {
                    bis.reset();
                } catch (Exception e) {
                    is.close();
                    createStream();
                    bis = new BufferedInputStream(is);
                }
            }

            /**
             * content: urls are read through the ContentResolver. Everything else, including file:
             * urls, goes through URLConnection with 12-second timeouts and the optional Referer
             * header.
             */
            private void createStream() throws IOException {
                if (urlString.startsWith("content:")) {
                    is = getActivity().getContentResolver().openInputStream(Uri.parse(
                        urlString));
                } else {
                    URLConnection c = new URL(urlString).openConnection();
                    c.setConnectTimeout(12000);
                    c.setReadTimeout(12000);
                    if (referer != null)
                        c.setRequestProperty("Referer", referer);
                    is = c.getInputStream();
                }
            }

            /**
             * Hides the progress bar on either outcome, then applies success or error.
             */
            @Override
            protected void onPostExecute(Result<Bitmap> bitmapResult) {
                progressBar.setVisibility(View.GONE);
                bitmapResult.ifSuccess(new Callback<Bitmap>() {
                    @Override
                    public void run(Bitmap value) {

                        // Stops the thumbnail task so it cannot finish after this point, and marks
                        // the view as holding the full image rather than a thumbnail.
                        if (thumbTask != null) {
                            thumbTask.cancel(true);
                        }
                        pinchImageView.setThumbnail(false);

                        pinchImageView.setImageBitmap(value, true);
                        PhotoPagerActivity activity = (PhotoPagerActivity) getActivity();
                        if (activity != null)
                            activity.slideshow.onImageLoaded();
                    }
                });
                bitmapResult.ifError(new Callback<Throwable>() {
                    @Override
                    public void run(Throwable value) {
                        Log.w("DalvaVo", "Error in LoadFullImageTask", value);
                        // A missing file (FileNotFoundException) shows only the failure text,
                        // since retrying cannot help; other errors also offer retry.
                        if (!(value instanceof FileNotFoundException))
                            retryButton.setVisibility(View.VISIBLE);
                        failTextView.setVisibility(View.VISIBLE);
                    }

                });
                // The subtitle refresh picks up the size recorded during the bounds pass.
                PhotoPagerActivity activity = (PhotoPagerActivity) getActivity();
                if (activity != null)
                    activity.updateSubtitle();
            }

            /**
             * Marks the task cancelled and closes its stream on a separate thread, so a blocked
             * read ends instead of waiting for its timeout.
             */
            public void cancel() {
                cancel(true);
                isCancelled = true;
                if (is != null) {
                    new CloseStreamThread(is).start();
                }
            }


        }
    }

    /**
     * Gives swipes a depth effect. The page on the left slides normally, while the page on the
     * right stays in place, fading and shrinking from full size toward MIN_SCALE. At position 0.5,
     * alpha is 0.5 and the scale is 0.75 + 0.25 × 0.5 = 0.875.
     */
    public static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            // Used to cancel the normal horizontal slide of the right-hand page.
            int pageWidth = view.getWidth();

            // position is the page's offset in page widths: 0 is centered, −1 is one page to the
            // left and 1 is one page to the right.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }


    static final UUID WATCH_APP_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Handoff between the launching screen and this viewer. originalItems is the caller's list,
     * newItems is a copy of this screen's list taken after more pages load, and mediaFeed supplies
     * further pages. Deletion removes items from both lists.
     */
    static class SharedData {
        List<ImageItem> originalItems;
        List<ImageItem> newItems;
        MediaFeed mediaFeed;
        SharedData(List<ImageItem> items, MediaFeed mediaFeed) {
            originalItems = items;
            this.mediaFeed = mediaFeed;
        }
    }

    /**
     * Fetches the next batch from the shared feed off the main thread and appends it as new pages,
     * with the title bar spinner shown meanwhile. A null or empty batch shows a no-results toast,
     * while an error skips both callbacks. In every case loadMoreImagesTask is cleared so a later
     * selection can try again.
     */
    class LoadMoreImagesTask extends ResultAsyncTask<Void, Void, List<MediaInfo>> {
        @Override
        protected void onPreExecute() {
            if (CompatibilityUtils.isICS()) {
                setProgressBarIndeterminateVisibility(true);
            }
        }

        @Override
        protected List<MediaInfo> getResult(Void notUsed) {
            // getMore is run on the worker thread.
            return sharedData.mediaFeed.getMore();
        }

        @Override
        protected void onPostExecute(Result<List<MediaInfo>> images) {
            images.ifSuccess(new Callback<List<MediaInfo>>() {
                @Override
                public void run(List<MediaInfo> value) {
                    // Each new MediaInfo becomes a fresh ImageItem at the end of the list.
                    if ((value != null) && (value.size() > 0)) {
                        for (MediaInfo info : value) {
                            items.add(new ImageItem(info));
                        }

                        // Existing pages keep their fragments; only the appended positions get new
                        // ones.
                        pagesJustAdded = true;
                        pager.getAdapter().notifyDataSetChanged();
                        pagesJustAdded = false;

                        //update original list
                        if (sharedData!= null )
                            sharedData.newItems=new ArrayList<>(items);
                    } else {
                        Toast.makeText(PhotoPagerActivity.this, R.string.no_results_found, Toast.LENGTH_SHORT).show();
                    }
                }

            });

            // Cleared whether the fetch succeeded, returned nothing or failed.
            loadMoreImagesTask = null;
            if (CompatibilityUtils.isICS()) {
                setProgressBarIndeterminateVisibility(false);
            }
        }


    }

    /**
     * Closes a stream on its own thread so the caller never waits for the close; the download and
     * load tasks use it to end blocked reads when they are cancelled.
     */
    static class CloseStreamThread extends Thread {
        private InputStream is;

        public CloseStreamThread(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            IOUtils.closeStream(is);
        }
    }

}
