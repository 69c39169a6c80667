/*
 * Reads DeviantArt's RSS search feed for popular results matching the query. Each item that has
 * both a content entry and a thumbnail becomes a MediaInfo. offset counts every parsed item, kept
 * or not, and goes into the next request.
 */
package org.dalvavo.models.feeds.search;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.rss.RSSItem;
import org.dalvavo.models.rss.RSSParser;

public class DeviantArtFeed extends SearchFeed {

  private int offset = 0;

  public DeviantArtFeed(String query) {
    super(query);
  }

  @Override
  public List<MediaInfo> getMore() {
    final String url = "http://backend.deviantart.com/rss.xml?q=boost%3Apopular+" + encodedQuery + "&offset=" + offset;
    Log.d("DalvaVo", "URL = " + url);
    RSSParser parser = new RSSParser();
    ArrayList<MediaInfo> images = new ArrayList<MediaInfo>();
    try {
      for (RSSItem rssItem : parser.parse(url)) {
        if (rssItem.contents.size() > 0 && rssItem.thumbnails.size() > 0) {
          RSSItem.Content c = rssItem.contents.get(0);
          MediaInfo image = new MediaInfo(rssItem.title, rssItem.thumbnails.get(0), c.url, rssItem.link);
          // A width of 0 is taken as unknown, so no size is attached.
          if (c.width != 0) {
            image.setSize(new MediaInfo.Size(c.width, c.height));
          }
          images.add(image);
        }
        // Counted outside the if so skipped items still move the next page past them; e.g. 60
        // items with 5 skipped still set offset to 60.
        ++offset;
      }
    } catch (RSSParser.RSSParserException e) {
      Log.w("DalvaVo", e);
    }
    return images;
  }

  @Override
  public int getLogo() {
    return R.drawable.deviantart;
  }

  @Override
  public boolean hasMore() {
    return true;
  }

}
