/*
 * Gives BaseFlickrPhotosFeed a flickr.people.getPhotos URL for one user's nsid, built through the
 * FlickrApi held by FlickrHolder.
 */
package org.dalvavo.models.feeds.flickr;

import android.content.Context;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.dalvavo.lib.R;

public class FlickrPhotoStreamFeed extends BaseFlickrPhotosFeed {

	private String nsid;
	
	public FlickrPhotoStreamFeed(String nsid) {
		this.nsid = nsid;
	}


	@Override
	public String createUrl() {
		// Returns null when FlickrHolder has no api in memory.
		FlickrApi api = FlickrHolder.getAuthedFlickrApi();
		if (api != null) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("user_id", URLEncoder.encode(nsid));
			return api.buildFlickrUrl("flickr.people.getPhotos", parameters);
		}
		return null;
	}
	

	@Override
	public int getLogo() {
		return R.drawable.flickr;
	}


	@Override
	public String getCaption(Context context) {
		return "Flickr";
	}
}
