// Stand-in for the Facebook Android SDK (com.facebook.android.Facebook): sign-in completes at once
// with an access token made here; Graph API requests go to https://graph.facebook.com/.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {

    public static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

    public interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private String accessToken;

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = UUID.randomUUID().toString().replace("-", "");
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", "0");
        listener.onComplete(values);
    }

    /**
     * The SDK finishes a sign-in made in another activity here; this one never leaves the
     * calling activity, so no result is ever awaited.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * GET of a Graph path with the session's access token; returns the body.
     */
    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        parameters.putString("access_token", accessToken);
        return Util.openUrl(GRAPH_BASE_URL + graphPath, "GET", parameters);
    }

    /**
     * Revokes the app's login (DELETE /me/permissions), if it has one, and ends the session.
     */
    public void logout(Context context) throws MalformedURLException, IOException {
        Util.clearCookies(context);
        if (accessToken != null) {
            Bundle parameters = new Bundle();
            parameters.putString("access_token", accessToken);
            Util.openUrl(GRAPH_BASE_URL + "me/permissions", "DELETE", parameters);
        }
        accessToken = null;
    }
}
