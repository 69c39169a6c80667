/*
 * Reads the RSS feed of a vi.sualize.us tag one page at a time, starting at page 1. Each item with
 * both a thumbnail and a content becomes a MediaInfo with no page link. A successful parse moves
 * to the next page. A parse error logs a warning and returns an empty list, leaving the page
 * number unchanged so the next call retries it.
 */
package org.dalvavo.models.feeds.search;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.rss.RSSItem;
import org.dalvavo.models.rss.RSSParser;

public class VisualizeusFeed extends SearchFeed {

    private int page = 1;

    public VisualizeusFeed(String query) {
        super(query);
    }

    @Override
    public List<MediaInfo> getMore() {
        String url = "http://vi.sualize.us/rss/tag/" + this.encodedQuery + "/?page=" + page;

        RSSParser parser = new RSSParser();
        List<MediaInfo> mis = new ArrayList<MediaInfo>();
        try
        {
            List<RSSItem> items = parser.parse(url);
            for (RSSItem item : items) {
                // An item without a thumbnail or a content is skipped.
                if (item.thumbnails.isEmpty() || item.contents.isEmpty())
                    continue;
                MediaInfo mi = new MediaInfo(item.title, item.thumbnails.get(0), item.contents.get(0).url, null);
                mis.add(mi);
            }
            // Advances even when every item on the page was skipped.
            page++;
        }
        catch (RSSParser.RSSParserException e) {
            Log.w("DalvaVo", e);
        }

        return mis;
    }

    @Override
    public int getLogo() {
        return R.drawable.visualizeus_logo;
    }

    /**
     * Always true; paging never ends on its own.
     */
    @Override
    public boolean hasMore() {
        return true;
    }
}
