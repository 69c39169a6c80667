package org.dalvavo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.dalvavo.views.ImageItem;
import org.dalvavo.views.MyGlSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one app under Robolectric, as a device would: launches its launcher activity, runs the
 * main looper for a few seconds with GL frames, prints what the screen shows (texts, the wall's
 * items) and saves a PNG of the window.
 * Settings (system properties): app=free|plus, query and engine (a search, as a home-screen
 * shortcut starts it), action (an intent action instead), seconds, png (the picture's path).
 * Kept out of the normal test run; README gives the commands.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {

    /** Picks the app's manifest and resources from the "app" setting. */
    public static class Runner extends PlusTestRunner {
        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }

        @Override
        protected String app() {
            return System.getProperty("app", "free");
        }
    }

    @Test
    public void start() throws Exception {
        String app = System.getProperty("app", "free");
        Intent intent = launcherIntent();
        String query = System.getProperty("query");
        if (query != null) {
            intent.setAction("shortcut").putExtra("query", query)
                    .putExtra("engine", System.getProperty("engine", "google"));
        } else if (System.getProperty("action") != null) {
            intent.setAction(System.getProperty("action")).setType("image/*");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class
                .forName(intent.getComponent().getClassName());
        Host.media();
        ActivityController<? extends Activity> controller = Robolectric
                .buildActivity(launcher, intent).setup();
        Activity activity = controller.get();
        int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
        Host.run(seconds * 1000L);
        System.out.println("== " + app + " app: " + activity.getClass().getName());
        if (activity.getActionBar() != null) {
            System.out.println("title: " + activity.getActionBar().getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        printWall(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog open:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File(System.getProperty("png", "target/screen-" + app + ".png"));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /** The MAIN/LAUNCHER intent of the app under test, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        return intent.setClassName(found.get(0).activityInfo.packageName,
                found.get(0).activityInfo.name);
    }

    /** The wall's items (MyGlSurfaceView, drawn by GlStub's frames), marked when their thumbnail is up. */
    private static void printWall(View view) {
        if (view instanceof MyGlSurfaceView) {
            List<ImageItem> items = ((MyGlSurfaceView) view).getItems();
            System.out.println("wall: " + items.size() + " items");
            for (ImageItem item : items) {
                System.out.println("item: " + item.getMediaInfo().getName()
                        + (item.textureIndex != -1 ? " [thumbnail]" : ""));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printWall(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
