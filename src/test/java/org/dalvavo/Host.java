package org.dalvavo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.Menu;
import android.widget.Toolbar;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dalvavo.models.ImageGrabber;
import org.dalvavo.models.ThumbnailPool;
import org.dalvavo.stubs.DeviceMedia;
import org.dalvavo.stubs.GlStub;
import org.dalvavo.stubs.MediaStoreStub;
import org.dalvavo.stubs.StubServer;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part in tests and the start: device settings, launching, running the main looper. */
public final class Host {

    private static StubServer server;

    private static Object process;

    private Host() {
    }

    /**
     * The stub web server standing in for the outside servers, started once: the JVM reads its
     * proxy and trust store settings at the first connection.
     */
    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start(null);
        }
        return server;
    }

    /**
     * What a device has before the app starts: mounted external storage, the network through
     * the stub web server (started before any connection, so the JVM takes its settings), the
     * media store and its scanner (MediaStoreStub), RotateService bound as the system binds it
     * (unbinding does not call onServiceDisconnected), and in a new test a new process (no
     * thumbnail workers or pool left from an earlier test's activities, which are never destroyed).
     */
    public static void prepare() {
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            ImageGrabber.destroy();
            ThumbnailPool.destroy();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            server();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        if (!(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) instanceof MediaStoreStub)) {
            Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
            MediaStoreStub.registerScanner(app);
            ShadowApplication shadowApp = shadowOf(app);
            shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
            shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, RotateService.class),
                    Robolectric.buildService(RotateService.class).create().get().onBind(null));
        }
    }

    /** The user's photos and videos (DeviceMedia) on external storage, known to the media store. */
    public static List<File> media() throws IOException {
        prepare();
        File root = Environment.getExternalStorageDirectory();
        List<File> files = DeviceMedia.make(root);
        MediaStoreStub.scan(RuntimeEnvironment.getApplication(), root);
        return files;
    }

    /**
     * A Google account on the device whose cached "lh2" (Picasa) token is the given one; tests
     * that use it run with the GoogleAuthenticator shadow.
     */
    public static Account googleAccount(String name, String token) {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "lh2", token);
        return account;
    }

    /**
     * The device's Google authenticator: a token asked for when none is cached (first use, or
     * after the app invalidated a refused one) is issued fresh, as the token Picasa accepts.
     */
    @Implements(AccountManager.class)
    public static class GoogleAuthenticator extends ShadowAccountManager {
        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String type, boolean notifyAuthFailure) {
            if (super.blockingGetAuthToken(account, type, notifyAuthFailure) == null && account.type.equals("com.google")) {
                setAuthToken(account, type, StubServer.validGoogleToken);
            }
            return super.blockingGetAuthToken(account, type, notifyAuthFailure);
        }
    }

    /**
     * A web server on this machine that answers every request with the same body, for answers the
     * stub server does not give; it runs on a daemon thread until the JVM ends. Returns its port.
     * The body's first 1000 bytes come a moment before the rest, as a network delivers it in
     * pieces (so reads return less than they ask for).
     */
    public static int serve(String type, byte[] body) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    StubServer.readHead(client.getInputStream());
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: "
                            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    client.getOutputStream().write(body, 0, Math.min(1000, body.length));
                    client.getOutputStream().flush();
                    Thread.sleep(200);
                    client.getOutputStream().write(body, Math.min(1000, body.length), Math.max(0, body.length - 1000));
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** Creates, starts and resumes an activity, as the system does for the intent. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        prepare();
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * Runs the main looper for the given time, drawing a GL frame of the views on screen every 16
     * ms (GlStub) and letting background tasks finish meanwhile.
     */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 48) {
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                GlStub.drawFrames();
            }
            Thread.sleep(48);
        }
    }

    /** Runs as run does until the condition holds; fails when it does not within maxMillis. */
    public static void runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        runUntil("the condition", condition, maxMillis);
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        runUntil(what, condition, 30000);
    }

    private static void runUntil(String what, BooleanSupplier condition, long maxMillis)
            throws InterruptedException {
        for (long t = 0; !condition.getAsBoolean(); t += 48) {
            if (t >= maxMillis) {
                throw new AssertionError("timed out waiting " + maxMillis + " ms for " + what);
            }
            run(48);
        }
    }

    /** A copy of the items on the wall of MainActivity or PlusActivity (its MyGlSurfaceView). */
    public static List<ImageItem> wall(Activity activity) {
        MyGlSurfaceView wall = find(activity.findViewById(android.R.id.content), MyGlSurfaceView.class);
        synchronized (ImageItem.imagesLock) {
            return new ArrayList<ImageItem>(wall.getItems());
        }
    }

    /** The options menu the action bar (its Toolbar in the window's decor) shows. */
    public static Menu optionsMenu(Activity activity) {
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** The titles the plus app's navigation drawer shows, in order. */
    public static List<String> drawerEntries(Activity activity) {
        ListView drawer = (ListView) activity.findViewById(org.dalvavo.lib.R.id.drawer_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            titles.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** Clicks the entry of the plus app's navigation drawer that shows the given title. */
    public static void clickDrawerEntry(Activity activity, String title) {
        int position = drawerEntries(activity).indexOf(title);
        if (position < 0) {
            throw new AssertionError("no drawer entry " + title);
        }
        shadowOf((ListView) activity.findViewById(org.dalvavo.lib.R.id.drawer_list)).performItemClick(position);
    }

    /** Clicks the row of a preference screen that shows the preference with the given key. */
    public static void clickPreference(PreferenceActivity activity, String key) throws InterruptedException {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                run(100);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Taps the wall where an item is drawn (3 rows; MyGlSurfaceView's getSelection inverted: tiles
     * 2.2 apart, ZRATIO * cameraZ / density plane units per pixel, density = short side / 320).
     */
    public static void tapItem(Activity activity, int index) {
        MyGlSurfaceView wall = find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        float pixels = Math.min(wall.getResources().getDisplayMetrics().widthPixels,
                wall.getResources().getDisplayMetrics().heightPixels) / 320F / (0.00383333333F * wall.getCameraZ());
        float x = wall.getWidth() / 2F + (2.2F * (index / 3) - wall.getCameraX()) * pixels;
        float y = wall.getHeight() / 2F - (2.2F * (index % 3) - wall.getCameraY()) * pixels;
        long t = SystemClock.uptimeMillis();
        wall.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wall.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Plays the browser of a WebView, which loads nothing under Robolectric: fetches the page it
     * was last told to load (from the stub server, where the user is signed in and accepts) and
     * hands each redirect to its WebViewClient, as the WebView does, until one is taken over.
     */
    public static void browse(WebView webView) throws IOException {
        String url = shadowOf(webView).getLastLoadedUrl();
        while (url != null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            url = connection.getHeaderField("Location");
            connection.disconnect();
            if (url != null && shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
                return;
            }
        }
    }

    /** The first view of the given class in the tree under root (depth first), or null. */
    public static <T extends View> T find(View root, Class<T> viewClass) {
        if (viewClass.isInstance(root)) {
            return viewClass.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), viewClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
