/*
 * Extends the main activity with a navigation drawer that switches between local albums, Picasa
 * albums per Google account, a Facebook feed and a Flickr feed. When the drawer is enabled,
 * addViews builds it around the GL view and overlay and creates an ActionBarDrawerToggle; the
 * later lifecycle, configuration and home-button callbacks forward to that toggle only when it
 * exists. Each drawer row is a MediaEntry whose run method the click listener invokes before
 * closing the drawer. Without the drawer, the parent layout is used and the toggle stays null.
 */
package org.dalvavo.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.views.MyGlSurfaceView;

public class PlusActivity extends MainActivity {

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addViews(MyGlSurfaceView glView, View overlay) {
        // Drawer availability follows CompatibilityUtils.isICS(); when it is false, mDrawerToggle
        // is never created, which is why the other callbacks check it for null.
        if (!navDrawerEnabled()) {
            super.addViews(glView, overlay);
            return;
        }
        setContentView(R.layout.content_root);

        // Both views fill the content frame; the overlay is added second so it sits above the GL
        // surface.
        FrameLayout content = (FrameLayout) findViewById(R.id.content_frame);
        content.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayAdapter<MediaEntry> adapter = new ArrayAdapter<MediaEntry>(this,
                R.layout.drawer_item, android.R.id.text1) {

            // Reuses ArrayAdapter's row inflation, then overwrites the text with the entry's
            // title, which may be a styled CharSequence, and sets the entry's icon.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                MediaEntry item = getItem(position);
                textView.setText(item.title);
                ImageView imageView = (ImageView) view.findViewById(R.id.drawer_item_imageview);
                imageView.setImageResource(item.iconRes);
                return view;
            }
        };

        adapter.add(new MediaEntry(R.drawable.icon_small, getString(R.string.local_media)) {
            @Override
            public void run() {
                showAlbumList();
            }
        });
        AccountManager accountManager = AccountManager.get(this);
        try {
            // Any failure while reading accounts is swallowed below, leaving only the local,
            // Facebook and Flickr entries.
            final Account[] accounts = accountManager.getAccountsByType("com.google");
            // With one account the row shows just "Picasa"; with zero accounts the else branch's
            // loop adds nothing.
            if (accounts.length == 1) {
                // we have only one account
                Account account = accounts[0];
                adapter.add(new MediaEntry(R.drawable.picasa, "Picasa") {
                    @Override
                    public void run() {
                        showPicasaAlbumList(account);
                    }
                });

            } else {
                // we have more than one google account so show account name in the drawer
                for (final Account account : accounts) {
                    Spannable picasa = new SpannableString("Picasa\n" + account.name);
                    // Index 6 is the length of "Picasa", so only the newline and account name are
                    // drawn at 70% size while the first line stays full size.
                    picasa.setSpan(new RelativeSizeSpan(0.7f), 6, picasa.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    adapter.add(new MediaEntry(R.drawable.picasa, picasa) {
                        @Override
                        public void run() {
                            showPicasaAlbumList(account);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // accounts unavailable; continue without Picasa entries
        }

        adapter.add(new MediaEntry(R.drawable.facebook_icon, "Facebook") {
            @Override
            public void run() {
                showFacebookFeed();
            }
        });

        adapter.add(new MediaEntry(R.drawable.flickr, "Flickr (beta)") {
            @Override
            public void run() {
                showFlickrFeed();
            }
        });

        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(
                (parent, view, position, id) -> {
                    MediaEntry item = (MediaEntry) parent.getAdapter().getItem(position);
                    item.run();
                    drawerLayout.closeDrawer(drawerList);
                    drawerList.setItemChecked(position, true);
                });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.open) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Asks the content frame to re-gather transparent regions on each slide step,
                // since the drawer moves over the GL surface view.
                content.requestTransparentRegion(drawerList);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }


            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Rebuilds the options menu so onPrepareOptionsMenu runs again once the drawer is
                // shut.
                PlusActivity.this.invalidateOptionsMenu();
            }
        };

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        drawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // The item_local menu entry is hidden while the drawer exists; the drawer's first row
        // calls showAlbumList instead.
        if (navDrawerEnabled()) {
            menu.findItem(R.id.item_local).setVisible(false);
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(config);
        }
    }

    @Override
    protected boolean onHomeButtonClicked(MenuItem item) {
        // With the drawer, the home button toggles it, and the toggle's return value decides
        // whether the click counts as handled.
        if (mDrawerToggle != null) {
            return mDrawerToggle.onOptionsItemSelected(item);
        }
        return super.onHomeButtonClicked(item);
    }


    private boolean castFeatureEnabled() {
        return CompatibilityUtils.isICS();
    }

    private boolean navDrawerEnabled() {
        return CompatibilityUtils.isICS();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for every request code and regardless of the grant results, so loading is retried
        // even after a denial.
        System.out.println("Permission result" + Arrays.toString(grantResults));
        // retry loading
        startLoadMoreImages();
    }

    /**
     * One drawer row: a drawable resource id, a title that may carry spans, and an action; the
     * base run does nothing, and each row added in addViews overrides it.
     */
    static class MediaEntry {
        public final int iconRes;
        public final CharSequence title;

        MediaEntry(int iconRes, CharSequence title) {
            this.iconRes = iconRes;
            this.title = title;
        }

        public void run() {

        }
    }
}
