/*
 * Keeps one process-wide FlickrApi and mirrors its token, secret, username and nsid in the default
 * SharedPreferences. getFlickrApi restores the instance from preferences on first use,
 * setFlickrApi installs and saves a new one, and disconnect clears both. getAuthedFlickrApi
 * returns only what is already in memory, so it gives null until one of the other two has run.
 */
package org.dalvavo.models.feeds.flickr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Util;

public class FlickrHolder {

	private static final String FLICKR_TOKEN_KEY = "flickr_token";
	private static final String FLICKR_SECRET_KEY = "flickr_secret";
	private static final String FLICKR_USERNAME_KEY = "flickr_user";
	private static final String FLICKR_NSID_KEY = "flickr_nsid";

	static FlickrApi flickrApi;

	public static FlickrApi getFlickrApi(Context context) {
		if (flickrApi == null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String token = preferences.getString(FLICKR_TOKEN_KEY, null);
			String tokenSecret = preferences.getString(FLICKR_SECRET_KEY, null);
			String username = preferences.getString(FLICKR_USERNAME_KEY, null);
			String nsid = preferences.getString(FLICKR_NSID_KEY, null);
			// Both token and secret are required; if either is missing, nothing is cached and the
			// preferences are read again on the next call.
			if (token != null && tokenSecret != null) {
				flickrApi = new FlickrApi();
				flickrApi.token = token;
				flickrApi.tokenSecret = tokenSecret;
				flickrApi.username = username;
				flickrApi.userId = nsid;
			}
		}

		return flickrApi;
	}

	public static FlickrApi getAuthedFlickrApi() {
		return flickrApi;
	}

	static void setFlickrApi(Context context, FlickrApi api) {
		flickrApi = api;

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(FLICKR_TOKEN_KEY, api.token)
				.putString(FLICKR_SECRET_KEY, api.tokenSecret)
				.putString(FLICKR_USERNAME_KEY, api.username)
				.putString(FLICKR_NSID_KEY, api.userId).commit();
	}

	public static void disconnect(Context context) {
		flickrApi = null;
		// Putting null removes each key, so the next getFlickrApi finds no token and returns null.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(FLICKR_TOKEN_KEY, null)
				.putString(FLICKR_SECRET_KEY, null).putString(FLICKR_USERNAME_KEY, null)
				.putString(FLICKR_NSID_KEY, null).commit();
		Util.clearCookies(context);
	}
}
