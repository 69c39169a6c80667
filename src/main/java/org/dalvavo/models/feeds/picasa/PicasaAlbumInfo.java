/*
 * Album entry for a remote album whose id opens a PicasaAlbumFeed.
 */
package org.dalvavo.models.feeds.picasa;

import android.content.Context;

import org.dalvavo.models.feeds.AlbumInfo;
import org.dalvavo.models.feeds.MediaFeed;

public class PicasaAlbumInfo extends AlbumInfo {

	private String id;

	public PicasaAlbumInfo(String name, String thumbnailUrl, String fullUrl, String id, int count) {
		super(name, thumbnailUrl, fullUrl, id);
		this.id = id;
		this.count = count;
	}

	@Override
	public MediaFeed createAlbumFeed(Context context) {
		// The album's display name becomes the feed's caption.
		return new PicasaAlbumFeed(context, id, getName());
	}


}
