package org.dalvavo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import org.dalvavo.lib.R;

/**
 * The Help dialog: how to use the app, from the string resources.
 */
public class HelpDialog {

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help)
                .setIcon(R.drawable.icon_small)
                .setMessage(activity.getText(R.string.help_text))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
