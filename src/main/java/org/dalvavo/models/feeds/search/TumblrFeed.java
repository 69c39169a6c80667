/*
 * Fetches Tumblr posts tagged with the query and pages backward in time by sending the oldest
 * timestamp seen so far as the before parameter. Every photo in every photo post becomes a
 * MediaInfo. Each one uses the post caption and post URL, the middle entry of alt_sizes as
 * thumbnail, and original_size as the full image. Any exception is logged and null is returned,
 * while timestamps already lowered in that call stay lowered.
 */
package org.dalvavo.models.feeds.search;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONObject;

public class TumblrFeed extends SearchFeed {

    static final String API_KEY = "YOUR_TUMBLR_API_KEY";

    /**
     * Null until the first page is read; after that it holds the smallest post timestamp seen
     * across all calls.
     */
    Long timestamp = null;

    public TumblrFeed(String query) {
        super(query);
    }

    @Override
    public List<MediaInfo> getMore() {
        // The before parameter is omitted on the first call.
        String url = "http://api.tumblr.com/v2/tagged?api_key="+API_KEY+"&tag="+encodedQuery+(timestamp != null ? "&before="+timestamp : "");

        try {
            List<MediaInfo> mediaInfos = new ArrayList<MediaInfo>(20);

            JSONObject root = new JSONObject(IOUtils.fetchUrl(url));
            JSONArray posts = root.getJSONArray("response");
            int postCount = posts.length();
            for (int i = 0; i < postCount; i++) {
                JSONObject post = posts.getJSONObject(i);
                String type = post.getString("type");
                if ("photo".equals(type)) {
                    String postUrl = post.getString("post_url");
                    JSONArray photos = post.getJSONArray("photos");
                    for (int j = 0, photosLen = photos.length(); j < photosLen; j++) {
                        JSONObject photo = photos.getJSONObject(j);
                        String caption = post.getString("caption");
                        // Picks the middle size by integer division: 6 alt sizes give index 3, and
                        // 5 give index 2.
                        String thumbUrl = photo.getJSONArray("alt_sizes").getJSONObject(photo.getJSONArray("alt_sizes").length()/2).getString("url");
                        String fullUrl = photo.getJSONObject("original_size").getString("url");
                        MediaInfo mediaInfo = new MediaInfo(caption, thumbUrl, fullUrl, postUrl);
                        mediaInfos.add(mediaInfo);
                    }
                }

                // Read for every post, not only photo posts, so other post types still move the
                // paging point.
                long ts = post.getLong("timestamp");
                // Keeps the minimum. Posts at 1000, 900 and 950 leave 900, and the next request
                // sends before=900.
                if (timestamp == null || ts < timestamp) {
                    timestamp = ts;
                }
            }

            return mediaInfos;
        } catch (Exception e) {
            Log.w("DalvaVo", "Error in tumblr feed", e);
        }

        return null;
    }

    @Override
    public int getLogo() {
        return R.drawable.tumblr_logo;
    }

    @Override
    public boolean hasMore() {
        return true;
    }
}
