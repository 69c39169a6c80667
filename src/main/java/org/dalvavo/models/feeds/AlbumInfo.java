/*
 * Base for media items that stand for an album: content type fixed at 2, count -1 until set, a
 * subclass-built feed, and fromBundle handing off to LocalAlbumInfo.
 */
package org.dalvavo.models.feeds;

import android.content.Context;
import android.os.Bundle;

import org.dalvavo.models.feeds.local.LocalAlbumInfo;

public abstract class AlbumInfo extends MediaInfo {
	
	
	protected int count = -1;
	
	public AlbumInfo(String name, String thumbnailUrl, String fullUrl,
			String ref) {
		super(name, thumbnailUrl, fullUrl, ref);
		setContentType(2);
	}

	public int getCount() {
		return count;
	}

	public abstract MediaFeed createAlbumFeed(Context context);

	public static AlbumInfo fromBundle(Bundle bundle) {
		return LocalAlbumInfo.fromBundle(bundle);
	}
}
