/*
 * Downloads the photos of one remote album in a single authenticated request through PicasaHelper
 * and parses the XML into MediaInfo entries. Each entry takes its title, the second thumbnail, the
 * first content URL and the link. When content dimensions are present, it also takes a size.
 * Failures return null.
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

public class PicasaAlbumFeed implements MediaFeed {

	private String id;
	private String name;
	private Context context;
	private boolean hasMore = true;

	public PicasaAlbumFeed(Context context, String id, String name) {
		this.id = id;
		this.context = context;
		this.name = name;
	}

	@Override
	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public List<MediaInfo> getMore() {
		// The fields parameter limits the response to the link, thumbnails, content and title of
		// each entry, and up to 1000 entries come in one request.
		String feedUrl = "https://picasaweb.google.com/data/feed/api/user/default/albumid/" + id +
				"?max-results=1000&imgmax=1600&fields=entry(link[@rel='alternate'],media:group(media:thumbnail,media:content,media:title))";
		String xmlString = PicasaHelper.getInstance(context).fetchPicasaUrl(feedUrl);
		if (xmlString != null) {
			List<MediaInfo> result = new ArrayList<MediaInfo>();
			RSSParser parser = new RSSParser();
			try {
				List<RSSItem> feed = parser.parseString(xmlString);
				for (RSSItem p : feed) {
					RSSItem.Content content = p.contents.get(0);
					// Index 1 takes the second thumbnail, so each item needs at least two
					// thumbnails and one content element.
					MediaInfo info = new MediaInfo(p.title, p.thumbnails.get(1), content.url, p.link);
					// A width of 0 is treated as unknown, so no size is set.
					if (content.width != 0) {
						info.setSize(new MediaInfo.Size(content.width, content.height));
					}
					result.add(info);
				}
				// Cleared only after a successful parse. A fetch or parse failure returns null and
				// leaves hasMore true.
				hasMore = false;
			} catch (RSSParser.RSSParserException e) {
				e.printStackTrace();
				ReportBugDialog.sendError(context, e);
				return null;
			}
			return result;
		}
		return null;
	}

	@Override
	public String getCaption(Context context) {
		return name;
	}

	@Override
	public int getLogo() {
		return R.drawable.picasa;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
