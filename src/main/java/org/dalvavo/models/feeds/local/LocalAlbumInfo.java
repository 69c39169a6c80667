/*
 * Identifies a local media-store bucket as an album with a type that controls its caption and
 * whether it is a video album. createAlbumFeed opens an AlbumFeed over the bucket. saveToBundle
 * and fromBundle carry the bucket id, name and type across a Bundle.
 */
package org.dalvavo.models.feeds.local;

import android.content.Context;
import android.os.Bundle;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.AlbumInfo;
import org.dalvavo.models.feeds.MediaFeed;

public class LocalAlbumInfo extends AlbumInfo {

	public enum AlbumType { DCIM, DOWNLOAD, OTHER, VIDEO };

	private AlbumType type;
	private String bucketId;
	
	LocalAlbumInfo(AlbumType type, String id, String name, int count) {
		super(name, "album://" +id, "album://" + id, null);
		this.type = type;
		this.bucketId = id;
		this.count = count;
	}

	@Override
	public MediaFeed createAlbumFeed(Context context) {
		return new AlbumFeed(context, this);
	}

	AlbumType getType() {
		return type;
	}

	/**
	 * These three keys must match the ones fromBundle reads.
	 */
	public void saveToBundle(Bundle bundle) {
		bundle.putString("album", bucketId);
		bundle.putString("albumName", getName());
		bundle.putString("albumType", type.toString());
	}

	public String getCaption(Context context) {
		// Camera and download albums get localized strings; OTHER and VIDEO fall back to the
		// bucket name.
		switch (type) {
		case DCIM:
			return context.getString(R.string.camera);
		case DOWNLOAD:
			return context.getString(R.string.downloads);
		default:
			return getName();
		}
	}

	public static LocalAlbumInfo fromBundle(Bundle bundle) {
		String id = bundle.getString("album");
		if (id != null) {
			AlbumType type = AlbumType.valueOf(bundle.getString("albumType"));
			// The count is not stored in the bundle, so restored albums get -1. valueOf throws if
			// the stored type name is missing or unknown.
			return new LocalAlbumInfo(type, id, bundle.getString("albumName"), -1);
		}
		return null;
	}

	public String getBucketId() {
		return bucketId;
	}

	public void setBucketId(String bucketId) {
		this.bucketId = bucketId;
	}
	
	public boolean isVideo() {
		return type == AlbumType.VIDEO;
	}
}
