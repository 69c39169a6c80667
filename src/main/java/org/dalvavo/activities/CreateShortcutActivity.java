/*
 * Turns the search screen into a shortcut builder. A non-empty search packs the query, engine,
 * size filter and safe-search flag into an intent aimed at the class from getMainActivityIntent,
 * with action "shortcut". It then asks for a shortcut name in a dialog, and only pressing OK
 * returns the shortcut intent, name and icon as this activity's result.
 */
package org.dalvavo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.SearchEngineInfo;

public class CreateShortcutActivity extends SearchActivity {

	@Override
	protected void performSearch() {
		String query = searchEditText.getText().toString();

		// An empty query does nothing, and the activity stays open with no result set.
		if (query.length() > 0) {

			String engine = SearchEngineInfo.engines[selectedEngineIndex].engine;
			final String sizeFilter = getSizeFilter();
			final Intent searchIntent = getMainActivityIntent();
			searchIntent.setAction("shortcut");
			searchIntent.putExtra("query", query);
			searchIntent.putExtra("engine", engine);
			searchIntent.putExtra("filter", sizeFilter);
			searchIntent.putExtra("safe", safeSearchCheckBox.isChecked());

			// This outer intent is the result handed back to the caller; it carries the search
			// intent as the shortcut's target, plus its icon and later its name.
			final Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, searchIntent);

			final Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.enter_shortcut_name);
			final EditText editText = new EditText(this);
			editText.setHint(R.string.enter_shortcut_name);
			// The name field starts out holding the query, so pressing OK at once names the
			// shortcut after the search text.
			editText.setText(query);
			dlg.setView(editText);
			dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The name is read only when OK is pressed; closing the dialog any other way
					// leaves the activity open with no result.
					intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, editText.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				}

			});
			dlg.show();

		}

	}

	/**
	 * Supplies the activity the shortcut launches; a subclass can override it to send the shortcut
	 * to a different class.
	 */
	protected Intent getMainActivityIntent() {
		return new Intent(this, MainActivity.class);
	}
}
