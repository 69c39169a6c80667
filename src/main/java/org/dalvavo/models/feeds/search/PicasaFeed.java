/*
 * Searches Picasa Web Albums through its feed API using RSSParser, 30 entries per request. Paging
 * uses a 1-based start-index. Each entry with at least one content and two thumbnails becomes a
 * MediaInfo built from its title, its second thumbnail, the first content URL and its link. A
 * parse failure logs a warning and returns an empty list without moving index, so the next call
 * asks for the same page.
 */
package org.dalvavo.models.feeds.search;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.rss.RSSItem;
import org.dalvavo.models.rss.RSSParser;

public class PicasaFeed extends SearchFeed {


    private static final int IMAGES_PER_PAGE = 30;
    /**
     * 1-based start-index: the first request uses 1, the second 31.
     */
    private int index = 1;

    public PicasaFeed(String query) {
        super(query);
    }

    @Override
    public List<MediaInfo> getMore() {
        String url = "http://picasaweb.google.com/data/feed/api/all?q=" + encodedQuery + "&start-index="+index+"&max-results=" + IMAGES_PER_PAGE + "&imgmax=1600&fields=entry(link[@rel='alternate'],media:group(media:thumbnail,media:content,media:title))";

        RSSParser parser = new RSSParser();
        List<MediaInfo> mis = new ArrayList<MediaInfo>();
        try {
            List<RSSItem> items = parser.parse(url);
            for (RSSItem item : items) {
                // The second thumbnail, index 1, is used, so entries with fewer than two
                // thumbnails are skipped.
                if (item.contents.size() > 0 && item.thumbnails.size() > 1) {
                    RSSItem.Content content = item.contents.get(0);
                    MediaInfo mi = new MediaInfo(item.title, item.thumbnails.get(1), content.url, item.link);
                    // A width of 0 is taken as no size information, and the size is then left
                    // unset.
                    if (content.width != 0) {
                        mi.setSize(new MediaInfo.Size(content.width, content.height));
                    }
                    mis.add(mi);
                }
            }
            // Advances by the page size even when some entries were skipped.
            index += IMAGES_PER_PAGE;
        } catch (RSSParser.RSSParserException e) {
            Log.w("DalvaVo", e);
        }


        return mis;
    }


    @Override
    public int getLogo() {
        return R.drawable.picasa;
    }

    @Override
    public boolean hasMore() {
        return true;
    }
}
