/*
 * Describes a feed source through its logo resource, caption and MediaFeed factory.
 */
package org.dalvavo.models.feeds;

import android.content.Context;

public interface FeedInfo {
	
	int getLogo();
	
	String getCaption(Context applicationContext);
	
	MediaFeed createFeed(Context context);
}
