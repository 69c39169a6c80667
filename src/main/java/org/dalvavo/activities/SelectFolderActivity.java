/*
 * Lets the user browse directories on external storage and store one as the "download_folder"
 * default preference. onCreate shows a toast and finishes if storage is not mounted; otherwise it
 * wires up the list and lists the external storage directory through showFolder. showFolder keeps
 * folders and currentFolder in step and refreshes the adapter. Tapping a row descends into that
 * folder or, for the null parent row, goes up, and back does the same one level at a time. Each
 * row's select button carries its File as tag, so onClick saves that path and closes, while the
 * new-folder dialog creates a subfolder of currentFolder and relists it.
 */
package org.dalvavo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvavo.lib.R;

public class SelectFolderActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Rows backing the adapter, sorted by path; a null entry, only ever at index 0, stands for the
	 * parent-folder row.
	 */
	private List<File> folders;
	private MyAdapter adapter;
	/**
	 * Set only when a listing succeeds, so after a failed open it still names the folder on
	 * screen; null until the first success.
	 */
	private File currentFolder;
	private TextView textView;
	static File allowedRootFolder;

	static {
		// Computed once per class load: a storage path such as /storage/emulated/0 makes the root
		// /storage/, while /mnt/sdcard gives its parent /mnt; navigation never goes above this
		// folder.
		File rootFolder = Environment.getExternalStorageDirectory();
		if (rootFolder.getAbsolutePath().startsWith("/storage/")) {
			allowedRootFolder = new File("/storage/");
		} else {
			allowedRootFolder = rootFolder.getParentFile();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nothing can be listed without mounted storage, so the method returns before any view is
		// set up.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.please_insert_sd_card,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.select_download_folder);
		textView = (TextView) findViewById(R.id.current_folder_textview);
		Button button = (Button) findViewById(R.id.new_folder_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createFolder();
			}
		});

		ListView listView = (ListView) findViewById(R.id.folders_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		// Must come after the adapter and textView are assigned, since showFolder writes to both.
		showFolder(Environment.getExternalStorageDirectory());

		listView.setOnItemClickListener(this);
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return folders != null ? folders.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; clicks are resolved by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(SelectFolderActivity.this,
						R.layout.select_download_folder_item, null);
			}

			File folder = folders.get(position);
			TextView textView = (TextView) convertView
					.findViewById(R.id.folder_textview);
			Button selectButton = (Button) convertView
					.findViewById(R.id.select_folder_button);
			// Listener and tag are reset on every bind because a recycled row may have shown
			// another folder.
			selectButton.setOnClickListener(SelectFolderActivity.this);
			selectButton.setTag(folder);

			if (folder != null) {
				textView.setText(folder.getName());
				selectButton.setVisibility(View.VISIBLE);
			} else {
				textView.setText(getString(R.string.parent_folder));
				// The parent row's button can't be pressed, so its null tag never reaches onClick.
				selectButton.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

	private void showFolder(File folder) {
		// listFiles yields null when the folder can't be read; the filter keeps only directories
		// whose names don't start with a dot.
		File[] subfolders = folder.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory()
						&& !pathname.getName().startsWith(".");
			}

		});
		if (subfolders != null) {
			textView.setText(folder.getAbsolutePath());
			currentFolder = folder;
			// File sorts by pathname string, so on this file system uppercase names come before
			// lowercase ones.
			Arrays.sort(subfolders);
			folders = new ArrayList<File>(Arrays.asList(subfolders));
			if (!folder.equals(allowedRootFolder)) {
				// The leading null becomes the parent-folder row; it is left out at the root so
				// the user can't climb past it.
				folders.add(0, null);
			}
			adapter.notifyDataSetChanged();
		} else {
			// On failure the previous list and currentFolder stay as they were.
			Toast.makeText(this,
					getString(R.string.unable_to_open, folder.getName()),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		File folder = folders.get(position);
		if (folder != null) {
			showFolder(folder);
		} else {
			if (!currentFolder.equals(allowedRootFolder))
				showFolder(currentFolder.getParentFile());
		}

	}

	@Override
	public void onBackPressed() {
		// Back goes up one level at a time, and closes the activity at the root or when no folder
		// could be listed.
		if (currentFolder != null && !currentFolder.equals(allowedRootFolder)) {
			showFolder(currentFolder.getParentFile());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the File bound to this row in getView.
		File folder = (File) v.getTag();
		Toast.makeText(this,
				getString(R.string.files_will_be_dowloaded_to,
						folder.getAbsolutePath()), Toast.LENGTH_SHORT).show();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the value is stored before finish closes the activity.
		prefs.edit().putString("download_folder", folder.getAbsolutePath())
				.commit();

		finish();
	}

	private void createFolder() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		builder.setTitle(R.string.new_folder)

		.setView(editText)

		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = editText.getText().toString();
				// An empty name is ignored. mkdir creates one level only, so it fails with a toast
				// if the folder exists or if a name like a/b has a missing parent. On success the
				// current folder is relisted to show the new entry.
				if (name != null && name.length() > 0) {
					File newFolder = new File(currentFolder, name);
					if (!newFolder.mkdir()) {
						Toast.makeText(SelectFolderActivity.this,
								R.string.unable_to_create_folder,
								Toast.LENGTH_SHORT).show();
					} else {
						showFolder(currentFolder);
					}
				}
			}

		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}

		}).show();
	}
}
