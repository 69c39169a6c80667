/*
 * Lets the user pick the album sort direction with radio buttons and a criterion from the
 * R.array.sort list. Both are stored in default preferences, as "sort_dir" (true for ascending)
 * and "sort_by" (list index). Controls are loaded first, then every change is saved at once and
 * Preferences.setChanged() is called, so OK only dismisses.
 */
package org.dalvavo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.dalvavo.activities.Preferences;
import org.dalvavo.lib.R;

/**
 * A dialog to allow the user to choose the criteria by which his albums are
 * sorted.
 * 
 */
public class SortDialog extends AlertDialog {


	private RadioGroup radioGroup;
	private ListView listView;
	
	public SortDialog(final Context context) {
		super(context);

		View nestedView = View.inflate(getContext(), R.layout.sort, null);

		setTitle(R.string.sort_albums);

		radioGroup = (RadioGroup) nestedView.findViewById(R.id.radioGroup1);
		listView = (ListView) nestedView
				.findViewById(R.id.sort_criteria_list);
		listView.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_single_choice,
				android.R.id.text1, context.getResources().getStringArray(
						R.array.sort)));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Runs before the listeners are attached; otherwise radioGroup.check would trigger a save
		// while no list item is checked yet, writing -1 as the criterion.
		loadFromPreferences();

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						saveToPreferences();
					}
				});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int selected, long id) {
				saveToPreferences();
			}
		});
		setButton(context.getString(R.string.ok), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// simply dismiss
				dismiss();
			}
		});
		setView(nestedView);

	}

	/**
	 * Load the sort preferences and update controls accordingly
	 */
	private void loadFromPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// A missing "sort_dir" reads as false, so the default is descending.
		int direction = prefs.getBoolean("sort_dir", false) ? R.id.sort_asc_radio
				: R.id.sort_desc_radio;
		radioGroup.check(direction);

		// The default 1 selects the second entry of R.array.sort; the stored index must lie inside
		// that array.
		int criteria = prefs.getInt("sort_by", 1);

		listView.setItemChecked(criteria, true);
	}

	/**
	 * Save the preferences
	 */
	private void saveToPreferences() {
		boolean isAscending = radioGroup.getCheckedRadioButtonId() == R.id.sort_asc_radio;
		// Gives ListView.INVALID_POSITION (-1) if nothing is checked.
		int criteria = listView.getCheckedItemPosition();

		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putBoolean("sort_dir", isAscending).putInt("sort_by", criteria).commit();
		Preferences.setChanged();
	}
}
