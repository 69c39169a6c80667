/*
 * Queries the YouTube GData video feed through RSSParser, 21 results per request, using a 1-based
 * start-index. Each item that has a content becomes a video MediaInfo built from its title, first
 * thumbnail and first content URL. start advances once per item read, so the next request begins
 * right after the last item returned. A parse error is logged and passed to
 * ReportBugDialog.sendError with the ImageGrabber context, and the list comes back empty.
 */
package org.dalvavo.models.feeds.search;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.dialogs.ReportBugDialog;
import org.dalvavo.lib.R;
import org.dalvavo.models.ImageGrabber;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.rss.RSSItem;
import org.dalvavo.models.rss.RSSParser;

public class YoutubeMediaFeed extends SearchFeed {

    private static final String API_KEY =
            "YOUR_YOUTUBE_API_KEY";
    private int start;
    private String safeSearch;
    private static final int VIDEOS_PER_PAGE = 21;

    public YoutubeMediaFeed(String query, boolean safeSearch) {
        super(query);
        // The boolean maps to the safeSearch values "moderate" or "none".
        this.safeSearch = safeSearch ? "moderate" : "none";
        this.start = 1;
    }

    @Override
    public List<MediaInfo> getMore() {
        String url = createSearchUrl();

        List<MediaInfo> mis = new ArrayList<MediaInfo>(VIDEOS_PER_PAGE);

        RSSParser parser = new RSSParser();
        try {
            List<RSSItem> items = parser.parse(url);
            for (RSSItem item : items) {
                if (item.contents.size() > 0) {
                    MediaInfo mi = new MediaInfo(item.title, item.thumbnails.get(0), item.contents.get(0).url, null);
                    // content type 1 marks a video
                    mi.setContentType(1);
                    mis.add(mi);
                }
                // Counts every item, kept or not. Starting at 1 with 21 items leaves 22.
                start++;
            }
        }
        catch (RSSParser.RSSParserException e) {
            Log.w("DalvaVo", e);
            ReportBugDialog.sendError(ImageGrabber.getInstance().context, e);
        }

        return mis;
    }

    private String createSearchUrl() {
        return "http://gdata.youtube.com/feeds/api/videos?v=2&key=" + API_KEY + "&q=" + encodedQuery
                + "&start-index=" + start + "&max-results=" + VIDEOS_PER_PAGE
                + "&safeSearch=" + safeSearch;
    }

    @Override
    public int getLogo() {
        return R.drawable.youtube_logo;
    }

    @Override
    public boolean hasMore() {
        return true;
    }
}
