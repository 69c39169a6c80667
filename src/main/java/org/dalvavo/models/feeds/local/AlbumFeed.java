/*
 * Loads every image and video in one local media-store bucket as a flat list for display. The
 * album's bucket id from LocalAlbumInfo filters two content-provider queries, one for images and
 * one for videos, both using the user's chosen sort order. Each row becomes an AlbumImageInfo
 * pointing at the file on disk. A single getMore call drains both cursors, so the feed is complete
 * after the first call.
 */
package org.dalvavo.models.feeds.local;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvavo.activities.Preferences;
import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;

public class AlbumFeed implements MediaFeed {

	private LocalAlbumInfo albumInfo;
	/**
	 * Starts true so the first getMore runs; both loops then leave it false.
	 */
	private boolean hasMore = true;
	private Context context;
	
	AlbumFeed(Context context, LocalAlbumInfo albumInfo) {
		this.context = context;
		this.albumInfo = albumInfo;
	}

	@Override
	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public List<MediaInfo> getMore() {

		// The same sort clause is applied to the image query and the video query.
		String sort = Preferences.getImagesSort(context);
		String[] VIDEO_PROJECTION = new String[] {
				MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
		};
		String[] PROJECTION = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.ORIENTATION,
		};
		// Only rows whose bucket id equals this album's bucket id come back.
		Cursor imagecursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
				PROJECTION, MediaStore.Images.ImageColumns.BUCKET_ID + " = "
				+ albumInfo.getBucketId(), null, sort);
		int image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
		int data_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
		int orientation_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);

		List<MediaInfo> list = new ArrayList<MediaInfo>();
		// The assignment stores each moveToNext result, so hasMore ends false once the cursor is
		// exhausted and callers stop asking for more.
		while(hasMore = imagecursor.moveToNext()) {
			String id = imagecursor.getLong(image_column_index) + "";
			String file = imagecursor.getString(data_column_index);
			int orientation = imagecursor.getInt(orientation_column_index);
			list.add(new AlbumImageInfo(id, new File(file), orientation));
		}
		imagecursor.close();
		
		Cursor vidcursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION,
				MediaStore.Video.Media.BUCKET_ID + " = "
				+ albumInfo.getBucketId(), null, sort);
		int video_column_index = vidcursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
		int data_column_index_video = vidcursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		// Videos are appended after all images, so the sort order holds within each group but the
		// two groups are not interleaved. Video entries use the boolean constructor, which leaves
		// orientation at 0.
		while(hasMore = vidcursor.moveToNext()) {
			String id = vidcursor.getLong(video_column_index) + "";
			String file = vidcursor.getString(data_column_index_video);
			list.add(new AlbumImageInfo(id, new File(file), true));
		}
		vidcursor.close();

		return list;
	}

	public LocalAlbumInfo getAlbumInfo() {
		return albumInfo;
	}

	@Override
	public String getCaption(Context context) {
		// Delegates so camera and download albums show their localized names instead of the bucket
		// name.
		return albumInfo.getCaption(context);
	}

	@Override
	public int getLogo() {
		return R.drawable.icon_small;
	}

}
