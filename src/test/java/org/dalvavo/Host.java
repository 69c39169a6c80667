package org.dalvavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dalvavo.stubs.StubServer;
import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part in tests and the start: device settings, launching, running the main looper. */
public final class Host {

    private static StubServer server;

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

    /** What a device has before the app starts: mounted external storage. */
    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Creates, starts and resumes an activity, as the system does for the intent. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        prepare();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    /** Runs the main looper for the given time, letting background tasks finish meanwhile. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the condition holds, failing after 30 seconds. */
    public static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int t = 0; !condition.getAsBoolean(); t += 50) {
            if (t > 30000) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            run(50);
        }
    }

    /** A copy of the items on the wall of MainActivity or PlusActivity (its MyGlSurfaceView). */
    public static List<ImageItem> wall(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        synchronized (ImageItem.imagesLock) {
            return new ArrayList<ImageItem>(((MyGlSurfaceView) content.getChildAt(0)).getItems());
        }
    }

    /** The options menu the action bar (its Toolbar in the window's decor) shows. */
    public static Menu optionsMenu(Activity activity) {
        return toolbar(activity.getWindow().getDecorView()).getMenu();
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
