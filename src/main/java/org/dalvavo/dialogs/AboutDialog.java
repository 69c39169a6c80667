/*
 * Builds an About dialog from the about layout. Its version text view is filled with the app's
 * versionName, looked up through PackageManager for the app's own package and formatted with
 * R.string.dalvavo_version.
 */
package org.dalvavo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.dalvavo.lib.R;

/**
 * The About dialog
 * 
 */
public class AboutDialog extends AlertDialog {

	public AboutDialog(Context context) {
		super(context);
		setTitle(R.string.about);
		setIcon(R.drawable.icon_small);
		
		View nestedView = View.inflate(context, R.layout.about, null);
		setView(nestedView);
		
		TextView versionTextView = (TextView) nestedView.findViewById(R.id.about_version_textview);
		
		String versionName;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionTextView.setText(context.getResources().getString(R.string.dalvavo_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version view keeps whatever text the layout gives
			// it.
			e.printStackTrace();
		}

	}

}
