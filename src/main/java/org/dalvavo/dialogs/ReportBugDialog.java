/*
 * Offers a static sendError hook whose empty body leaves any error unreported.
 */
package org.dalvavo.dialogs;

import android.content.Context;

public class ReportBugDialog {

	static final boolean reportEnabled = false;
	
	static public void sendError(final Context context, Throwable e) {
	}

}
