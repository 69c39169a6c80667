/*
 * Robolectric tests of PhotoPagerActivity cover three things: showing a single image from a VIEW
 * intent, driving the pager from a Pebble watch through PebbleKit's broadcast intents, and a
 * slideshow whose timer starts only once a page's full image is shown and that carries on across a
 * configuration change. pager() puts three local images in the static sharedData before building
 * the activity. press() fakes an incoming watch message and lastSent() reads back the newest
 * outgoing one, so the watch test alternates the two. The slideshow test fills the full-image pool
 * with its own blocking tasks and releases them in a finally block so they cannot outlive the
 * test.
 */
package org.dalvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.dalvavo.Host;
import org.dalvavo.OpenImageTest;
import org.dalvavo.lib.R;
import org.dalvavo.misc.ImageLoadingTaskExecutor;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.PinchImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The pager: its VIEW path, the watch remote (through PebbleKit's broadcasts)
 * and a slideshow that waits for each image and goes on when the pager is recreated.
 */
@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    /** Opens the pager on three local images, as the wall does (SharedData, "pos"). */
    static ActivityController<PhotoPagerActivity> pager() throws Exception {
        List<ImageItem> items = new ArrayList<>();
        for (String name : new String[] { "a", "b", "c" }) {
            File file = OpenImageTest.writeImage(name + ".png", 60, 40);
            items.add(new ImageItem(new PhotoPagerActivity.LocalFileImageInfo(name, null, Uri.fromFile(file).toString(), null)));
        }
        // The items reach the activity through this static field rather than the intent, so it has
        // to be set before setup() builds the activity.
        PhotoPagerActivity.sharedData = new PhotoPagerActivity.SharedData(items, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPagerActivity.class).putExtra("pos", 0);
        // setup() takes the activity through create, start and resume before the helper returns
        // it.
        ActivityController<PhotoPagerActivity> controller = Robolectric.buildActivity(PhotoPagerActivity.class, intent).setup();
        Host.run(100);
        return controller;
    }

    @Test
    public void viewIntentShowsTheImage() throws Exception {
        File file = OpenImageTest.writeImage("sent.png", 60, 40);
        PhotoPagerActivity activity = Host.launch(PhotoPagerActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/png"));
        // This polls at most 100 times, with Host.run(50) between checks. The subtitle shows the
        // decoded size, so "60 x 40" means the 60 by 40 image written above has been read.
        for (int i = 0; i < 100 && !"60 x 40".equals(activity.getActionBar().getSubtitle()); i++) {
            Host.run(50);
        }
        assertEquals("60 x 40", activity.getActionBar().getSubtitle());
        // A VIEW intent gives a one-page adapter, so the only page is the one tagged "page-0".
        assertTrue(((PinchImageView) activity.pager.findViewWithTag("page-0").findViewById(R.id.imageView)).hasBitmap());
        assertEquals(1, activity.pager.getAdapter().getCount());
    }

    /** A watch button press, as the Pebble app broadcasts it to watch apps' phone sides. */
    public static void press(int button, int transactionId) throws InterruptedException {
        PebbleDictionary data = new PebbleDictionary();
        // Key 3 carries the button as a byte; watchRemote uses buttons 0 to 3.
        data.addUint8(3, (byte) button);
        // The transaction id travels with the message so that the app's ACK can be matched to it,
        // which watchRemote checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", PhotoPagerActivity.WATCH_APP_UUID).putExtra("transaction_id", transactionId)
                .putExtra("msg_data", data.toJsonString()));
        Host.run(100);
    }

    /** The data of the app's last message to the watch (PebbleKit's SEND broadcast). */
    public static PebbleDictionary lastSent() throws Exception {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // This walks backwards so the newest SEND wins. The uuid assertion fails the test if that
        // message was addressed to another watch app.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.getpebble.action.app.SEND".equals(sent.get(i).getAction())) {
                assertEquals(PhotoPagerActivity.WATCH_APP_UUID, sent.get(i).getSerializableExtra("uuid"));
                return PebbleDictionary.fromJson(sent.get(i).getStringExtra("msg_data"));
            }
        }
        throw new AssertionError("nothing sent to the watch");
    }

    @Test
    public void watchRemote() throws Exception {
        PhotoPagerActivity activity = pager().get();
        // Opening the pager already sends a status message: key 0 holds the current image's title
        // and key 1 the slideshow flag, 0 meaning off.
        assertEquals("a", lastSent().getString(0));
        assertEquals(0L, (long) lastSent().getUnsignedIntegerAsLong(1));

        press(3, 7); // next
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals("b", lastSent().getString(0));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // reduce((a, b) -> b) keeps the last ACK, the one for this press, because earlier ACK
        // broadcasts stay in the shadow's list.
        Intent ack = broadcasts.stream().filter(i -> "com.getpebble.action.app.ACK".equals(i.getAction()))
                .reduce((a, b) -> b).orElseThrow();
        assertEquals(7, ack.getIntExtra("transaction_id", -1));

        press(2, 8); // previous
        assertEquals(0, activity.pager.getCurrentItem());
        // The position stays at 0 because there is no page before the first; key 2 set to 1 is
        // what tells the watch to vibrate.
        press(2, 9); // previous on the first image: the watch vibrates
        assertEquals(0, activity.pager.getCurrentItem());
        assertEquals(1L, (long) lastSent().getUnsignedIntegerAsLong(2));

        press(0, 10); // slideshow on
        assertEquals(1L, (long) lastSent().getUnsignedIntegerAsLong(1));
        // Button 1 only reports status: the title is still "a" and key 1 still shows the slideshow
        // on.
        press(1, 11); // status
        assertEquals("a", lastSent().getString(0));
        assertEquals(1L, (long) lastSent().getUnsignedIntegerAsLong(1));
        press(0, 12); // slideshow off
        assertEquals(0L, (long) lastSent().getUnsignedIntegerAsLong(1));
    }

    @Test
    public void slideshowWaitsForTheImageAndGoesOnWhenThePagerIsRecreated() throws Exception {
        // both threads of the full image pool held: no page's image arrives until released
        CountDownLatch held = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            // Each task holds one pool thread until the latch is counted down, so the pages' own
            // full-image tasks queue behind them.
            ImageLoadingTaskExecutor.getInstance().executeFullImageTask(new AsyncTask<MediaInfo, Void, Void>() {
                @Override
                protected Void doInBackground(MediaInfo... infos) {
                    try {
                        held.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return null;
                }
            }, null);
        }
        try {
            ActivityController<PhotoPagerActivity> controller = pager();
            // The slideshow is started before the activity is recreated, so the assertions below
            // check that its state survives the configuration change.
            shadowOf(controller.get()).clickMenuItem(R.id.slideshow);
            Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(landscape);
            // After configurationChange, controller.get() returns the new activity, so it is read
            // only here.
            PhotoPagerActivity activity = controller.get();
            // For 4 s no full image is shown, so the page must stay at 0 even though time is
            // passing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
            assertEquals(0, activity.pager.getCurrentItem());
            // the images arrive 4 s in, with no time passing until both are shown
            held.countDown();
            BooleanSupplier bothShown = () -> fullImageShown(activity, 0) && fullImageShown(activity, 1);
            // Real sleeps let the pool threads finish decoding, while idle() runs their posted
            // results on the main looper without moving its clock. This gives up to 1000 rounds of
            // 10 ms.
            for (int i = 0; i < 1000 && !bothShown.getAsBoolean(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(bothShown.getAsBoolean());
            // the 5 s start again from the image
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            // The slideshow has been running 5.5 s but only 1.5 s have passed since the image
            // appeared, so the page is still 0.
            assertEquals(0, activity.pager.getCurrentItem());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
            // 1.5 s plus 3.6 s makes 5.1 s since the image, past the 5 s interval, so the pager
            // has moved to page 1.
            assertEquals(1, activity.pager.getCurrentItem());
        } finally {
            // The latch is released again here so that a failed assertion cannot leave the pool
            // threads blocked; countDown on a latch already at zero does nothing.
            held.countDown();
        }
    }

    static boolean fullImageShown(PhotoPagerActivity activity, int pos) {
        // The comparison is by identity: the page's drawable must wrap the very bitmap cached
        // under the item's full URL, so any other bitmap shown in that view does not count.
        Drawable shown = ((PinchImageView) activity.pager.findViewWithTag("page-" + pos).findViewById(R.id.imageView)).getDrawable();
        Bitmap full = PhotoPagerActivity.bitmapCache.get(activity.items.get(pos).getMediaInfo().getFullUrl());
        // A null from the cache means the full image has not been loaded yet, which makes this
        // false.
        return full != null && shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == full;
    }
}
