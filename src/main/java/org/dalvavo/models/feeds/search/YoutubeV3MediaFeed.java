/*
 * Searches the YouTube Data API v3 for videos, 30 results per request, and pages with the
 * nextPageToken returned by each response. Each item gives a video MediaInfo from its snippet
 * title and medium thumbnail, with a watch URL built from id.videoId as the full URL. After each
 * successful page, the token is stored and hasMore drops to false once a response has no next
 * token. Any exception is logged and null is returned, with the token and hasMore left unchanged.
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

public class YoutubeV3MediaFeed extends SearchFeed {

    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";
    private final boolean safeSearch;
    private boolean hasMore = true;
    /**
     * Null on the first call, so no pageToken parameter is sent.
     */
    private String pageToken = null;

    public YoutubeV3MediaFeed(String query, boolean safeSearch) {
        super(query);
        this.safeSearch = safeSearch;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public List<MediaInfo> getMore() {
        try {
            List<MediaInfo> mis = new ArrayList<>();

            JSONObject root = new JSONObject(IOUtils.fetchUrl(createSearchUrl()));
            JSONArray items = root.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");
                String title = snippet.getString("title");
                JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                String imageUrl = thumbnails.getJSONObject("medium").getString("url");
                String videoId = item.getJSONObject("id").getString("videoId");
                String videoUrl = getVideoUrl(videoId);

                MediaInfo mediaInfo = new MediaInfo(title, imageUrl, videoUrl, null);
                // content type 1 marks a video
                mediaInfo.setContentType(1);
                mis.add(mediaInfo);
            }

            // optString returns an empty string when the key is absent, and that empty token turns
            // hasMore false.
            pageToken = root.optString("nextPageToken");
            hasMore = pageToken.length() > 0;

            return mis;
        } catch (Exception e) {
            Log.w("DalvaVo", e);
        }

        return null;
    }

    @Override
    public int getLogo() {
        return R.drawable.youtube_logo;
    }

    /**
     * Builds the standard watch-page address for a video id.
     */
    private String getVideoUrl(String videoId) {
        return "https://www.youtube.com/watch?v=" + videoId;
    }

    private String createSearchUrl() {
        String ss = safeSearch ? "moderate" : "none";
        return "https://www.googleapis.com/youtube/v3/search?key=" + API_KEY +
                "&maxResults=30" +
                "&type=video" +
                "&part=snippet" +
                "&q=" + encodedQuery +
                "&safeSearch=" + ss +
                (pageToken != null ? "&pageToken=" + pageToken : "");
     }
}
