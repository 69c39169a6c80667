// Stand-in for the Facebook Android SDK (com.facebook.android.Util): HTTP requests, JSON answers
// and cookies.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    public static String encodeUrl(Bundle parameters) {
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(parameters.getString(key), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Sends the parameters in the query string and returns the body, an error answer's body
     * included.
     */
    public static String openUrl(String url, String method, Bundle parameters)
            throws MalformedURLException, IOException {
        // Parameters always go in the query string here, DELETE included, whereas the SDK's
        // openUrl sends them as a POST form body for any method but GET.
        if (!parameters.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + encodeUrl(parameters);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Throws FacebookError for a Graph error object ({"error":{"message":...}}).
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").getString("message"));
        }
        return json;
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
