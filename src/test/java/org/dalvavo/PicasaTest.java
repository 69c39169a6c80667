package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.plus.PlusActivity;
import org.dalvavo.plus.R;
import org.dalvavo.views.MyGlSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Picasa albums and photos of the device's Google account. */
@RunWith(PlusTestRunner.class)
@Config(shadows = Host.GoogleAuthenticator.class)
public class PicasaTest {

    @Test
    public void failedListIsRetriedAndStaleTokenRenewedThenAlbumsAndPhotosShow() throws Exception {
        // the cached token has expired: Picasa refuses it and the app asks for a fresh one
        Host.googleAccount("sam@example.com", "expired-token");
        PlusActivity activity = Host.launch(PlusActivity.class, StartApp.launcherIntent());
        MyGlSurfaceView wall = Host.find(activity.getWindow().getDecorView(), MyGlSurfaceView.class);
        // with the network down at first, the album list fails; Retry loads it once it is back
        AlertDialog retry = offline("the retry dialog", () -> Host.clickDrawerEntry(activity, "Picasa"));
        assertEquals(activity.getString(R.string.retry_dialog_title), shadowOf(retry).getTitle().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil("the albums", () -> wall.getItems().size() == 9);
        assertEquals("Picasa", activity.getActionBar().getTitle().toString());
        MediaInfo stars = wall.getItems().get(7).getMediaInfo();
        assertEquals("Star", stars.getName());
        assertEquals(2, stars.getContentType());

        // the album's photos fail at first too; Retry loads them
        offline("the album's retry dialog", () -> wall.getViewCallback().onImageSelected(wall.getItems().get(7)))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil("the album's photos", () -> wall.getItems().size() == 36);
        assertEquals("Star", activity.getActionBar().getTitle().toString());
        assertEquals("star 01", wall.getItems().get(0).getMediaInfo().getName());
        assertEquals(160, wall.getItems().get(0).getMediaInfo().getSize().width);
    }

    /** Does the action with the network down and waits for the dialog it brings up, then brings the network back. */
    private static AlertDialog offline(String dialog, Runnable action) throws InterruptedException {
        String port = System.getProperty("https.proxyPort");
        Dialog before = ShadowDialog.getLatestDialog();
        System.setProperty("https.proxyPort", "1");
        try {
            action.run();
            Host.runUntil(dialog, () -> ShadowDialog.getLatestDialog() != before
                    && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
