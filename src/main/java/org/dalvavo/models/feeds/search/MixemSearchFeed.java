/*
 * Merges several search feeds into one by taking images from each in turn. Each feed's latest
 * batch sits in a buffer keyed by the feed object. A feed is asked for more only when its buffer
 * is empty. It is removed from both the list and the buffers as soon as it returns null or
 * nothing. The list passed in is kept and shrunk in place, and hasMore turns false once it is
 * empty.
 */
package org.dalvavo.models.feeds.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaInfo;

public class MixemSearchFeed extends SearchFeed {

  List<SearchFeed> feeds;

  Map<SearchFeed, LinkedList<MediaInfo>> buffers;

  static final int PAGE = 30;

  public MixemSearchFeed(String query, List<SearchFeed> feeds) {
    super(query);
    this.feeds = feeds;
    this.buffers = new HashMap<SearchFeed, LinkedList<MediaInfo>>();
  }

  @Override
  public boolean hasMore() {
    return feeds != null && feeds.size() > 0;
  }

  @Override
  public List<MediaInfo> getMore() {
    List<MediaInfo> list = new ArrayList<MediaInfo>(PAGE);
    // take one image from each feed in turn, dropping feeds that run dry
    while (list.size() < PAGE && feeds.size() > 0) {
      // Iterates over a copy so that removing a dry feed inside the loop does not disturb the
      // iteration.
      for (SearchFeed f : new LinkedList<SearchFeed>(feeds)) {
        LinkedList<MediaInfo> buffer = buffers.get(f);
        if (buffer == null || buffer.size() == 0) {
          List<MediaInfo> images = f.getMore();
          if (images == null || images.size() == 0) {
            feeds.remove(f);
            buffers.remove(f);
            continue;
          }
          buffer = new LinkedList<MediaInfo>(images);
          buffers.put(f, buffer);
        }
        list.add(buffer.removeFirst());
      }
    }
    return list;
  }

  @Override
  public int getLogo() {
    return R.drawable.icon;
  }

}
