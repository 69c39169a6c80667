/*
 * Searches Wikimedia Commons through the MediaWiki API, using a search generator limited to the
 * File namespace (6). It asks for each file's URL, size and a thumbnail fitted to 128 by 128, 30
 * results per request with offset paging. Each page entry becomes a MediaInfo with its title,
 * thumbnail, file URL, description page and pixel size. Any exception, such as a missing key, is
 * logged and null is returned without advancing the offset.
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

public class WikiMediaFeed extends SearchFeed {

    public static final int IMAGES_PER_PAGE = 30;

    /**
     * The gsroffset sent next: 0, then 30, then 60.
     */
    int offset = 0;

    public WikiMediaFeed(String query) {
        super(query);
    }

    @Override
    public List<MediaInfo> getMore() {
        ArrayList<MediaInfo> mis = null;

        try {
            String url = createSearchUrl();
            JSONObject root = new JSONObject(IOUtils.fetchUrl(url));
            JSONObject queryResult = root.getJSONObject("query");
            JSONObject pages = queryResult.getJSONObject("pages");
            // pages is an object keyed by page id, so its key names are walked to reach each
            // entry.
            JSONArray names = pages.names();
            int n = names.length();
            mis = new ArrayList<MediaInfo>(n);
            for (int i = 0; i < n; i++) {

                JSONObject page = pages.getJSONObject(names.getString(i));
                // Only the first imageinfo entry of a page is used.
                JSONObject imageinfo = page.getJSONArray("imageinfo").getJSONObject(0);

                String name = page.getString("title");
                String fullUrl = imageinfo.getString("url");
                String thumbUrl = imageinfo.getString("thumburl");
                String pageUrl = imageinfo.getString("descriptionurl");

                int width = imageinfo.getInt("width");
                int height = imageinfo.getInt("height");

                // getString throws when a key is absent, which fails the whole request; this check
                // only drops entries whose thumburl is empty.
                if (thumbUrl != null && thumbUrl.length() > 0) {
                    MediaInfo mi = new MediaInfo(name, thumbUrl, fullUrl, pageUrl);
                    mi.setSize(new MediaInfo.Size(width, height));


                    mis.add(mi);
                }
            }

            // Moves by the full page size regardless of how many entries were kept.
            offset += IMAGES_PER_PAGE;

        } catch (Exception e) {
            Log.w("DalvaVo", e);
            return null;
        }

        return mis;
    }

    private String createSearchUrl() {
        String url = "https://commons.wikimedia.org/w/api.php?action=query&generator=search&gsrnamespace=6&gsrsearch=" + this.encodedQuery
                + "&gsrlimit=" + IMAGES_PER_PAGE
                + "&gsroffset=" + offset
                + "&prop=imageinfo&iiprop=url|size&iiurlwidth=128&iiurlheight=128&format=json";
        return url;
    }

    @Override
    public int getLogo() {
        return R.drawable.wikimedia;
    }

    @Override
    public boolean hasMore() {
        return true;
    }
}
