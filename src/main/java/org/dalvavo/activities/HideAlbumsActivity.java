/*
 * Lets the user choose which media albums to hide. On create it lists every image bucket and then
 * every video-only bucket from external storage, one row per album. Tapping a row adds or removes
 * its bucket id in hiddenAlbums, saves the whole set to shared preferences at once and redraws the
 * list. Hidden albums show an unchecked box and a struck-through name, drawn through
 * MyHtmlTagHandler. getHiddenAlbums and setHiddenAlbums store the set as one "/"-joined string,
 * and other code can read it back through the static getter.
 */
package org.dalvavo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.dalvavo.lib.R;
import org.xml.sax.XMLReader;

public class HideAlbumsActivity extends Activity {

	/**
	 * Albums in display order; the adapter and the click listener both index into it by list
	 * position.
	 */
	ArrayList<AlbumInfo> albumInfos;
	private MyAdapter adapter;
	/**
	 * Bucket ids the user has hidden, loaded once on create and then changed in place by taps.
	 */
	Set<String> hiddenAlbums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String state = Environment.getExternalStorageState();
		// Without mounted external storage the activity shows a notice and closes before any media
		// query runs.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, R.string.please_insert_sd_card, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		hiddenAlbums = getHiddenAlbums(this);

		String[] projection = new String[] { ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME };

		// The selection text closes and reopens a parenthesis around "GROUP BY (bucket_id", so the
		// provider returns one row per bucket once it wraps the selection in parentheses.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				"1=1) GROUP BY (bucket_id", null, ImageColumns.BUCKET_DISPLAY_NAME);
		int bucketIdColIndex = cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_ID);
		int bucketNameColIndex = cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_DISPLAY_NAME);

		Log.d("DalvaVo", "count = " + cursor.getCount());

		// A LinkedHashMap keeps insertion order: image buckets come first, sorted by name, then
		// buckets that have only videos.
		LinkedHashMap<String, AlbumInfo> albumsByBucketId = new LinkedHashMap<String, AlbumInfo>();
		while (cursor.moveToNext()) {
			String bucketId = cursor.getString(bucketIdColIndex);
			String bucketName = cursor.getString(bucketNameColIndex);
			albumsByBucketId.put(bucketId, new AlbumInfo(bucketId, bucketName));
		}
		cursor.close();

		cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
				"1=1) GROUP BY (bucket_id", null, ImageColumns.BUCKET_DISPLAY_NAME);
		bucketIdColIndex = cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_ID);
		bucketNameColIndex = cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_DISPLAY_NAME);

		Log.d("DalvaVo", "count = " + cursor.getCount());

		while (cursor.moveToNext()) {
			String bucketId = cursor.getString(bucketIdColIndex);
			String bucketName = cursor.getString(bucketNameColIndex);
			// A bucket that holds both images and videos keeps the entry made from the image
			// query.
			if (!albumsByBucketId.containsKey(bucketId)) {
				albumsByBucketId.put(bucketId, new AlbumInfo(bucketId, bucketName));
			}
		}
		cursor.close();

		albumInfos = new ArrayList<AlbumInfo>(albumsByBucketId.values());
		cursor.close();

		ListView listView = new ListView(this);

		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Tapping toggles the bucket: hidden becomes shown and shown becomes hidden. The
				// set is saved on each tap, and the list redraws to update the checkbox and
				// strikethrough.
				String bucketId = albumInfos.get(position).bucketId;
				if (hiddenAlbums.contains(bucketId)) {
					hiddenAlbums.remove(bucketId);
				} else {
					hiddenAlbums.add(bucketId);
				}
				setHiddenAlbums(HideAlbumsActivity.this, hiddenAlbums);
				adapter.notifyDataSetChanged();
			}
		});

		setContentView(listView);
	}

	static class AlbumInfo {
		public String bucketId;
		public String bucketName;

		AlbumInfo(String bucketId, String bucketName) {
			this.bucketId = bucketId;
			this.bucketName = bucketName;
		}
	}

	class MyAdapter extends BaseAdapter {

		Html.TagHandler tagHandler = new MyHtmlTagHandler();

		@Override
		public int getCount() {
			return albumInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return albumInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Row views are reused when given, so every row sets both the checkbox and the text
			// and no state is left over from a recycled row.
			if (convertView == null) {
				convertView = View.inflate(HideAlbumsActivity.this, R.layout.hide_album_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			CheckBox checkbox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
			AlbumInfo info = albumInfos.get(position);
			// A checked box means the album is shown. A hidden album gets an unchecked box and a
			// name wrapped in <s> tags, which the tag handler turns into a strikethrough span.
			if (hiddenAlbums.contains(info.bucketId)) {
				checkbox.setChecked(false);
				textView.setText(Html.fromHtml("<s>" + info.bucketName + "</s>", null, tagHandler));
			} else {
				checkbox.setChecked(true);
				textView.setText(info.bucketName);
			}
			return convertView;
		}

	}

	/**
	 * Turns "s" and "strike" tags into strikethrough spans while Html.fromHtml parses the text.
	 */
	public static class MyHtmlTagHandler implements Html.TagHandler {

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
				processStrike(opening, output);
			}
		}

		/**
		 * An opening tag leaves a zero-length SPAN_MARK_MARK marker at the current end of the
		 * text. The closing tag swaps that marker for a real span from the marker to the end.
		 * Example: for "<s>Camera</s>" the marker sits at 0, the closing tag comes at length 6,
		 * and the span covers 0 to 6.
		 */
		private void processStrike(boolean opening, Editable output) {
			int len = output.length();
			if (opening) {
				output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
			} else {
				Object obj = getLast(output, StrikethroughSpan.class);
				int where = output.getSpanStart(obj);
				output.removeSpan(obj);
				// If nothing lay between the tags, only the marker is removed and no span is
				// added.
				if (where != len) {
					output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		private Object getLast(Editable text, Class<?> kind) {
			/*
			 * This knows that the last returned object from getSpans() will be the most recently added.
			 */
			Object[] objs = text.getSpans(0, text.length(), kind);
			if (objs.length == 0) {
				return null;
			} else {
				// Scans from the newest span backward and matches only the SPAN_MARK_MARK flag, so
				// finished exclusive spans are skipped and the open marker is found.
				for (int i = objs.length; i > 0; i--) {
					if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
						return objs[i - 1];
					}
				}
				return null;
			}
		}
	}

	/**
	 * Splits the stored string on "/" to rebuild the set of hidden bucket ids.
	 */
	public static Set<String> getHiddenAlbums(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> hiddenAlbums = new HashSet<String>();

		String hiddenStr = preferences.getString("hidden_albums", "");
		String[] parts = hiddenStr.split("/");
		for (String s : parts) {
			hiddenAlbums.add(s);
		}
		return hiddenAlbums;
	}

	/**
	 * Joins the ids with "/" only between entries, the format getHiddenAlbums splits. It commits
	 * right away and then reports the change through Preferences.
	 */
	private static void setHiddenAlbums(Context context, Set<String> albums) {
		StringBuffer buff = new StringBuffer();
		Iterator<String> it = albums.iterator();
		while (it.hasNext()) {
			buff.append(it.next());
			if (it.hasNext()) {
				buff.append("/");
			}
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		preferences.edit().putString("hidden_albums", buff.toString()).commit();
		Preferences.setChanged();
	}
}
