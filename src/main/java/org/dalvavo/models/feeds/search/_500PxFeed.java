/*
 * Searches 500px photos by term, 60 per request, with 1-based page numbers, until the reported
 * total_pages is reached. Each photo's image_url is rewritten by its file-name suffix into a
 * thumbnail and a larger image, and a page link is built from its id. Any exception prints a stack
 * trace and returns null without advancing the page.
 */
package org.dalvavo.models.feeds.search;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONObject;

public class _500PxFeed extends SearchFeed {

    static final String CONSUMER_KEY = "YOUR_500PX_CONSUMER_KEY";
    static final int RESULT_PER_PAGE = 60;
    int page = 1;
    /**
     * True until a response reports that the current page is the last one.
     */
    boolean hasMore = true;

    public _500PxFeed(String query) {
        super(query);
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public List<MediaInfo> getMore() {
        List<MediaInfo> mis = null;

        try {
            String json = IOUtils.fetchUrl(createUrl());
            JSONObject result = new JSONObject(json);
            int total_pages = result.getInt("total_pages");
            JSONArray photos = result.getJSONArray("photos");
            int n = photos.length();
            mis = new ArrayList<MediaInfo>(n);

            for (int i = 0; i < n; i++) {
                JSONObject photo = photos.getJSONObject(i);
                String pageUrl = "http://500px.com/photo/" + photo.getString("id");
                String title = photo.getString("name");
                String fullUrl = photo.getString("image_url");

                // Rewrites by suffix. A URL ending in 2.jpg gives a thumbnail ending in 1.jpg, and
                // a URL ending in 1.jpg or 2.jpg gives a full image ending in 4.jpg.
                String thumbUrl = fullUrl.replaceAll("2\\.jpg", "1.jpg");
                fullUrl = fullUrl.replaceAll("1\\.jpg", "4.jpg").replaceAll("2\\.jpg", "4.jpg");

                MediaInfo mi = new MediaInfo(title, thumbUrl, fullUrl, pageUrl);
                mis.add(mi);
            }

            // Judged before incrementing. Page 2 of 3 leaves hasMore true; page 3 of 3 sets it
            // false.
            hasMore = page < total_pages;
            page++;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return mis;
    }

    @Override
    public int getLogo() {
        return R.drawable.logo_500px;
    }

    private String createUrl() {
        String url = "https://api.500px.com/v1/photos/search"
                + "?consumer_key=" + CONSUMER_KEY
                + "&rpp=" + RESULT_PER_PAGE
                + "&term=" + encodedQuery
                + "&page=" + page;
        return url;
    }
}
