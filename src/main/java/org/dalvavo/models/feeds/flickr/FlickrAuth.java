/*
 * Runs a Flickr OAuth login in three steps and reports the outcome to a FlickrAuthListener.
 * authorize starts RequestTokenTask, and only when api.requestToken() returns true does
 * showAuthDialog open a WebView on the authorize page for read access. When that page heads to the
 * callback address with an oauth_verifier, the verifier is stored on the shared FlickrApi and
 * AccessTokenTask runs api.requestAccess(). A true result saves the api through FlickrHolder and
 * calls onSuccess, while a false result from either task calls onError.
 */
package org.dalvavo.models.feeds.flickr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.dalvavo.lib.R;

public class FlickrAuth {

	public interface FlickrAuthListener {

		void onError();

		void onSuccess();

	}

	// Width and height offsets (in dp) subtracted from the screen size for the
	// login dialog
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };

	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };

	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private Context context;

	private FlickrAuthListener listener;

	/**
	 * Created once per FlickrAuth and shared by every step: the dialog writes the verifier into
	 * it, and AccessTokenTask hands this same instance to FlickrHolder on success.
	 */
	private FlickrApi api;

	public FlickrAuth(Context context, FlickrAuthListener listener) {
		this.context = context;
		this.listener = listener;
		api = new FlickrApi();
	}

	/**
	 * Call from the UI thread, because AsyncTask.execute and the progress dialog shown in
	 * onPreExecute require it.
	 */
	public void authorize() {
		new RequestTokenTask().execute();
	}

	private void showAuthDialog() {

		new Dialog(context) {

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setTitle("Flickr");
				Display display = getWindow().getWindowManager().getDefaultDisplay();
				final float scale = getContext().getResources().getDisplayMetrics().density;
				// On a landscape screen with density 2.0, the offsets are (int)(20*2.0+0.5)=40 px
				// wide and (int)(60*2.0+0.5)=120 px high, so a 1280x720 display gives a 1240x600
				// dialog; adding 0.5 rounds to the nearest pixel.
				float[] dimensions = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? DIMENSIONS_DIFF_LANDSCAPE
						: DIMENSIONS_DIFF_PORTRAIT;
				int width = display.getWidth() - ((int) (dimensions[0] * scale + 0.5f));
				int height = display.getHeight() - ((int) (dimensions[1] * scale + 0.5f));

				setContentView(View.inflate(context, R.layout.web_login, null), new LinearLayout.LayoutParams(
						width, height));

				final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
				WebView webView = (WebView) findViewById(R.id.webView1);

				final WebSettings settings = webView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setSavePassword(false);

				webView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
						progressBar.setProgress(newProgress);
					}
				});
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(final WebView view, String url) {
						// Catches the redirect to the callback address so the WebView does not
						// load it; the dialog closes even without an oauth_verifier, and in that
						// case no task runs and no listener method is called.
						if (url != null && url.startsWith("http://oauth-callback.example")) {
							Uri uri = Uri.parse(url);
							String verifier = uri.getQueryParameter("oauth_verifier");
							if (verifier != null) {
								api.verifier = verifier;
								new AccessTokenTask().execute();
							}
							dismiss();
							return true;
						}
						return false;
					}

					@Override
					public void onLoadResource(final WebView view, String url) {
						// Also checks every resource URL for the callback prefix, but unlike
						// shouldOverrideUrlLoading it stops loading and closes the dialog only
						// when a verifier is present.
						if (url != null && url.startsWith("http://oauth-callback.example")) {
							Uri uri = Uri.parse(url);
							String verifier = uri.getQueryParameter("oauth_verifier");
							if (verifier != null) {
								api.verifier = verifier;
								new AccessTokenTask().execute();
								view.stopLoading();
								dismiss();
							}
						}
					}

				});
				// Reads api.requestToken when the dialog is created, which happens only after
				// RequestTokenTask has reported success.
				webView.loadUrl("https://www.flickr.com/services/oauth/authorize?" + "oauth_token="
						+ api.requestToken + "&perms=read");
			}
		}.show();
	}

	class AccessTokenTask extends AsyncTask<Object, Object, Boolean> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(context, "Connecting to Flickr", "Please wait ...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			return api.requestAccess();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Wrapped so that an exception while dismissing does not stop the result handling
			// below.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The api becomes the process-wide instance and is saved before the toast and
			// onSuccess, so a listener can already read it from FlickrHolder.
			if (result) {
				FlickrHolder.setFlickrApi(context, api);
				Toast.makeText(context, "Logged as " + api.username, Toast.LENGTH_SHORT).show();

				if (listener != null) {
					listener.onSuccess();
				}
			} else {
				if (listener != null) {
					listener.onError();
				}
			}
		}
	}

	class RequestTokenTask extends AsyncTask<Object, Object, Boolean> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(context, "Connecting to Flickr", "Please wait ...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			return api.requestToken();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result) {
				showAuthDialog();
			} else {
				if (listener != null) {
					listener.onError();
				}
			}
		}
	}

}
