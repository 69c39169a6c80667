package org.dalvavo.activities;

import android.os.Bundle;
import android.view.View;

/**
 * A variant of the main activity that hides the phone action bar.
 */
public class SelectPhotoActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The phone action bar may be null, so it is hidden only when present.
		if (actionBarPhone != null)
			actionBarPhone.setVisibility(View.GONE);
	}
}
