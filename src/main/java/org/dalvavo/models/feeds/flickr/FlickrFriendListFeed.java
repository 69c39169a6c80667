/*
 * Builds a one-page album list for the signed-in Flickr user: first the user's own photostream,
 * then one entry per contact, each opening a FlickrPhotoStreamFeed for that account's nsid.
 * getMore takes the cached FlickrApi from FlickrHolder, fetches people.getInfo and
 * contacts.getList through api.buildFlickrUrl and IOUtils.fetchUrl, and turns the JSON into
 * FlickrFriendAlbumInfo items.
 */
package org.dalvavo.models.feeds.flickr;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dalvavo.lib.R;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.AlbumInfo;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrFriendListFeed implements MediaFeed {

	public static class FlickrFriendAlbumInfo extends AlbumInfo {
		String nsid;

		/**
		 * The per-user icon address built from farm, server and nsid is used only when iconserver
		 * is positive; a server of zero or less falls back to the generic buddy icon.
		 */
		static String getBuddyIconUrl(String nsid, int iconfarm, int iconserver) {
			if (iconserver > 0) {
				return String.format("http://farm%d.staticflickr.com/%d/buddyicons/%s.jpg", iconfarm,
						iconserver, nsid);
			} else {
				return "http://www.flickr.com/images/buddyicon.gif";
			}
		}

		public FlickrFriendAlbumInfo(String title, String nsid, int iconfarm, int iconserver) {
			super(title, getBuddyIconUrl(nsid, iconfarm, iconserver), null, null);
			this.nsid = nsid;
		}

		@Override
		public MediaFeed createAlbumFeed(Context context) {
			return new FlickrPhotoStreamFeed(nsid);
		}

	}

	/**
	 * The whole list comes from a single getMore call.
	 */
	@Override
	public boolean hasMore() {
		return false;
	}

	@Override
	public List<MediaInfo> getMore() {
		FlickrApi api = FlickrHolder.getAuthedFlickrApi();
		// Returns null rather than an empty list when FlickrHolder has no api in memory.
		if (api == null)
			return null;
		List<MediaInfo> items = new LinkedList<MediaInfo>();
		// Errors are printed and the list built so far is returned: if contacts.getList fails, the
		// result still holds the user's own photostream, and if one contact lacks a field, the
		// contacts before it are kept and the rest are dropped.
		try {
			addMyAlbum(api, items);
			addContactAlbums(api, items);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return items;
	}

	private void addMyAlbum(FlickrApi api, List<MediaInfo> items) throws JSONException, IOException {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("user_id", URLEncoder.encode(api.getUserId()));

		String url = api.buildFlickrUrl("flickr.people.getInfo", parameters);
		String response = IOUtils.fetchUrl(url);
		JSONObject person = new JSONObject(response).getJSONObject("person");
		int icon_server = person.getInt("iconserver");
		int icon_farm = person.getInt("iconfarm");
		items.add(new FlickrFriendAlbumInfo("My photostream", api.getUserId(), icon_farm, icon_server));
	}

	private void addContactAlbums(FlickrApi api, List<MediaInfo> items) throws JSONException,
			IOException {

		HashMap<String, String> parameters = new HashMap<String, String>();

		String url = api.buildFlickrUrl("flickr.contacts.getList", parameters);
		String response = IOUtils.fetchUrl(url);

		JSONArray contacts = new JSONObject(response).getJSONObject("contacts").getJSONArray("contact");

		for (int i = 0, size = contacts.length(); i < size; i++) {
			JSONObject contact = contacts.getJSONObject(i);
			String nsid = contact.getString("nsid");
			String username = contact.getString("username");
			int icon_server = contact.getInt("iconserver");
			int icon_farm = contact.getInt("iconfarm");
			items.add(new FlickrFriendAlbumInfo(username, nsid, icon_farm, icon_server));
		}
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
