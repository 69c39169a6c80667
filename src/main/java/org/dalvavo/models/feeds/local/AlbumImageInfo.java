/*
 * Describes one local image or video file: the name and URL come from the file itself, and a video
 * flag and a rotation value travel alongside.
 */
package org.dalvavo.models.feeds.local;

import android.content.Context;

import java.io.File;

import org.dalvavo.models.feeds.MediaInfo;

public class AlbumImageInfo extends MediaInfo {

	File localFile;
	private int orientation;
	private boolean isVideo;
	
	public AlbumImageInfo(String id, File file, boolean isVideo) {
		// The name is the file's last path segment and the URL is the file URI, e.g.
		// /sdcard/DCIM/a.jpg gives a.jpg and file:/sdcard/DCIM/a.jpg.
		super(file.getName(), id, file.toURI().toString(), null);
		this.localFile = file;
		this.isVideo = isVideo;
		if (isVideo) {
			setContentType(1);
		}
	}

	public AlbumImageInfo(String id, File file, int orientation) {
		// Image entries go through the boolean constructor with false, so setContentType is never
		// called for them.
		this(id, file, false);
		this.orientation = orientation;
	}

	@Override
	public File getFullImageFile(Context context) {
		return localFile;
	}

	public File getLocalFile() {
		return localFile;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}
	
	@Override
	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

}
