package org.dalvavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dalvavo.stubs.DeviceMedia;
import org.dalvavo.stubs.MediaStoreStub;
import org.dalvavo.stubs.StubServer;
import org.dalvavo.views.MyGlSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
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

    /**
     * What a device has before the app starts: mounted external storage, the media store and its
     * scanner (MediaStoreStub), and RotateService bound as the system binds it (unbinding does
     * not call onServiceDisconnected).
     */
    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

    /** The main screen's wall of an activity (MainActivity or one of its kind). */
    public static MyGlSurfaceView wall(Activity activity) {
        return find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Creates, starts and resumes an activity, as the system does for the intent. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        prepare();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    /** Runs as run does until the condition holds; fails when it does not within maxMillis. */
    public static void runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            if (t >= maxMillis) {
                throw new AssertionError("not reached within " + maxMillis + " ms");
            }
            run(50);
        }
    }

    /** Runs the main looper for the given time, letting background tasks finish meanwhile. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
