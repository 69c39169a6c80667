/*
 * Builds the top-level list of local albums, one entry per media-store bucket. Image buckets are
 * read first, then buckets that hold only videos. Buckets listed as hidden are skipped, and each
 * album carries an item count from a separate per-bucket query. The list is computed once and
 * cached, so later getMore calls return the same list.
 */
package org.dalvavo.models.feeds.local;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.dalvavo.activities.HideAlbumsActivity;
import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.feeds.local.LocalAlbumInfo.AlbumType;

public class AlbumListFeed implements MediaFeed {

	private Context context;
	private boolean hasMore = true;
	/**
	 * Cached album list; null until the first getMore.
	 */
	private ArrayList<MediaInfo> results;

	AlbumListFeed(Context context) {
		this.context = context;
	}

	public static AlbumListFeed getInstance(Context context) {
		return new AlbumListFeed(context);
	}

	@Override
	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public List<MediaInfo> getMore() {
		// The whole list comes at once, so the feed reports no more data from the first call
		// onward.
		hasMore = false;
		if (results == null)
			results = computeResult();
		return results;
	}

	private ArrayList<MediaInfo> computeResult() {
		String[] PROJECTION_BUCKET = new String[] {
				ImageColumns.BUCKET_ID,
				ImageColumns.BUCKET_DISPLAY_NAME
		};
		// The selection closes the parenthesis the provider wraps it in and appends GROUP BY
		// bucket id, so the cursor yields one row per bucket, ordered by display name.
		Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_BUCKET, "1=1) GROUP BY (" + ImageColumns.BUCKET_ID, 
				null, ImageColumns.BUCKET_DISPLAY_NAME);
		// A null cursor from the provider yields an empty list. This empty list is not cached, so
		// the next getMore queries again.
		if (cursor == null) {
			return new ArrayList<MediaInfo>();
		}
		int bucketIdColumn = cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_ID);
		int bucketColumn = cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_DISPLAY_NAME);

		// LinkedHashMap keeps insertion order, giving image albums alphabetically, then video-only
		// albums alphabetically.
		LinkedHashMap<String, LocalAlbumInfo> tempResult = new LinkedHashMap<String, LocalAlbumInfo>();
		Set<String> hiddenAlbums = HideAlbumsActivity.getHiddenAlbums(context);
		while (cursor.moveToNext()) {
			String bucketId = cursor.getString(bucketIdColumn);
			String bucketName = cursor.getString(bucketColumn);
			
			if (hiddenAlbums.contains(bucketId)) {
				continue;
			}
			
			// Counts the bucket's images by the number of rows a second query returns.
			Cursor countCursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
					PROJECTION_BUCKET, ImageColumns.BUCKET_ID + " = " + bucketId, null, null);
			int count = countCursor.getCount();
			countCursor.close();

			tempResult.put(bucketId, new LocalAlbumInfo(AlbumType.OTHER, bucketId, bucketName, count));
		}
		cursor.close();

		cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_BUCKET, "1=1) GROUP BY (" + ImageColumns.BUCKET_ID, 
				null, ImageColumns.BUCKET_DISPLAY_NAME);
		bucketIdColumn = cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_ID);
		bucketColumn = cursor.getColumnIndexOrThrow(ImageColumns.BUCKET_DISPLAY_NAME);
		while (cursor.moveToNext()) {
			String bucketId = cursor.getString(bucketIdColumn);
			String bucketName = cursor.getString(bucketColumn);
			
			// A bucket holding both kinds stays an OTHER album counted by images only. For
			// example, images in A and B with videos in B and C give A (OTHER), B (OTHER, image
			// count), C (VIDEO).
			if (tempResult.containsKey(bucketId) || hiddenAlbums.contains(bucketId)) {
				continue;
			}
			
			Cursor countCursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
					PROJECTION_BUCKET, ImageColumns.BUCKET_ID + " = " + bucketId, null, null);
			int count = countCursor.getCount();
			countCursor.close();

			tempResult.put(bucketId, new LocalAlbumInfo(AlbumType.VIDEO, bucketId, bucketName, count));
		}
		cursor.close();
		
		return new ArrayList<MediaInfo>(tempResult.values());
	}

	@Override
	public String getCaption(Context context) {
		return context.getString(R.string.local_media);
	}

	@Override
	public int getLogo() {
		return R.drawable.icon_small;
	}

}
