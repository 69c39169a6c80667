/*
 * Contract for a paged source of MediaInfo lists, with a caption and logo.
 */
package org.dalvavo.models.feeds;

import android.content.Context;

import java.util.List;

public interface MediaFeed {
	
	boolean hasMore();

	List<MediaInfo> getMore();
	
	String getCaption(Context context);
	
	public int getLogo();

}
