package org.dalvavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.dalvavo.models.ImageGrabber;
import org.dalvavo.models.ThumbnailPool;
import org.dalvavo.stubs.GlStub;
import org.dalvavo.stubs.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
     * the stub web server (started before any connection, so the JVM takes its settings), and in
     * a new test a new process (no thumbnail workers or pool left from an earlier test's
     * activities, which are never destroyed).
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
    }

    /** Creates, starts and resumes an activity, as the system does for the intent. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        prepare();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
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
        for (long t = 0; !condition.getAsBoolean(); t += 48) {
            if (t >= maxMillis) {
                throw new AssertionError("not reached within " + maxMillis + " ms");
            }
            run(48);
        }
    }
}
