package org.dalvavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import org.dalvavo.stubs.StubServer;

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

    /**
     * What a device has before the app starts: mounted external storage, and the network through
     * the stub web server (started before any connection, so the JVM takes its settings).
     */
    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            server();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
}
