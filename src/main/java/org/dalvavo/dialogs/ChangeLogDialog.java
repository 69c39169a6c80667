package org.dalvavo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.dalvavo.lib.R;

/**
 * Show a "What's new" dialog if this is the first time the user is launching
 * the current version.
 * 
 */
public class ChangeLogDialog extends AlertDialog {

	

	public ChangeLogDialog(Context context) {
		super(context);
		setTitle(R.string.whats_new);
		setMessage(context.getText(R.string.whats_new_content));
		setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
	}
	
	/**
	 * Shows the dialog when versionCode is higher than the stored one. The default of -1 means a
	 * first install also sees it. A lower versionCode never triggers it.
	 */
	public static void showDialogIfNecessary(Context context) {
		// Only show if it is a new version
		final SharedPreferences prefs = context.getSharedPreferences("version_info", Context.MODE_PRIVATE);
		
		
		int version;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionCode;
			if(version > prefs.getInt("version", -1)) {
				new ChangeLogDialog(context).show();
				// The new version is stored as soon as the dialog is shown. Dismissing it
				// therefore still counts as seen.
				prefs.edit().putInt("version", version).commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// this won't happen
		}
	}

}
