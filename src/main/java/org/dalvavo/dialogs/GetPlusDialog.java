/*
 * Builds an upgrade dialog whose first button opens the R.string.plus_uri address with an
 * ACTION_VIEW intent and then dismisses. The second button's handler is empty, so that button only
 * closes the dialog through AlertDialog's own dismissal.
 */
package org.dalvavo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.dalvavo.lib.R;

/**
 * A dialog to persuade free version users to upgrade to DalvaVo Plus
 * 
 */
public class GetPlusDialog extends AlertDialog {

	public GetPlusDialog(final Context context) {
		super(context);
		setTitle("DalvaVo+");
		setIcon(R.drawable.icon_small);
		setMessage(context.getText(R.string.get_plus));
		// This two-argument setButton fills the positive button slot; setButton2 below fills the
		// negative one.
		setButton(context.getString(R.string.download_now),
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(context.getString(R.string.plus_uri)));
						context.startActivity(intent);
						dialog.dismiss();
					}
				});
		setButton2(context.getString(R.string.no_thanks), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing -> dismiss
				
			}
			
		});
	}

}
