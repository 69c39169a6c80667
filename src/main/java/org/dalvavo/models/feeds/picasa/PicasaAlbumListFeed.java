/*
 * Fetches the signed-in user's remote album list in one request and turns each parsed entry into a
 * PicasaAlbumInfo. Each entry carries the album id and photo count, which later open that album's
 * photos. A failed fetch or parse returns null.
 */
package org.dalvavo.models.feeds.picasa;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.dialogs.ReportBugDialog;
import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.rss.RSSItem;
import org.dalvavo.models.rss.RSSParser;

public class PicasaAlbumListFeed implements MediaFeed {

	private Context context;
	private boolean hasMore = true;

	public PicasaAlbumListFeed(Context context) {
		this.context = context;
	}

	@Override
	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public List<MediaInfo> getMore() {
		// Asks for album id, photo count, thumbnails, content and title only, up to 1000 albums at
		// once.
		String feedUrl = "https://picasaweb.google.com/data/feed/api/user/default?max-results=1000&" +
				"fields=entry(gphoto:id,gphoto:numphotos,media:group(media:thumbnail,media:content,media:title))";
		String xmlString = PicasaHelper.getInstance(context).fetchPicasaUrl(feedUrl);
		if (xmlString != null) {
			List<MediaInfo> result = new ArrayList<MediaInfo>();
			RSSParser parser = new RSSParser();
			try {
				List<RSSItem> feed = parser.parseString(xmlString);
				for (RSSItem p : feed) {
					// The first thumbnail goes in as the thumbnail URL and the first content URL as
					// the full URL.
					result.add(new PicasaAlbumInfo(p.title, p.thumbnails.get(0), p.contents.get(0).url, p.id, p.count));
				}
				// Set only on success, so a null return leaves the feed retryable.
				hasMore = false;
			} catch (RSSParser.RSSParserException e) {
				e.printStackTrace();
				ReportBugDialog.sendError(context, e);
				return null;
			}
			return result;
		}
		// Reached when PicasaHelper returns null, meaning the fetch failed even after a token
		// renewal attempt.
		return null;
	}

	@Override
	public int getLogo() {
		return R.drawable.picasa;
	}

	@Override
	public String getCaption(Context context) {
		return "Picasa";
	}

}
