package org.dalvavo.models.feeds.flickr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo list answered by the signed REST call of createUrl, paged by page number until the
 * answer's page count is reached.
 */
public abstract class BaseFlickrPhotosFeed implements MediaFeed {

    private int page = 1;

    private int pages = 1;

    /**
     * Null when no user is signed in.
     */
    public abstract String createUrl();

    @Override
    public boolean hasMore() {
        return page <= pages;
    }

    @Override
    public List<MediaInfo> getMore() {
        String url = createUrl();
        if (url == null)
            return null;
        try {
            url = FlickrHolder.getAuthedFlickrApi().addParameter(url, "page", String.valueOf(page));
            JSONObject jsonFeed = new JSONObject(IOUtils.fetchUrl(url)).getJSONObject("photos");
            JSONArray photos = jsonFeed.getJSONArray("photo");
            List<MediaInfo> images = new ArrayList<MediaInfo>(photos.length());
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                String id = photo.getString("id");
                String server = photo.getString("server");
                String farm = photo.getString("farm");
                String secret = photo.getString("secret");
                String owner = photo.getString("owner");
                // Same sizes as FlickrFeed: _t thumbnail, _b large.
                String tbUrl = String.format("http://farm%s.static.flickr.com/%s/%s_%s_t.jpg", farm, server, id, secret);
                String picUrl = String.format("http://farm%s.static.flickr.com/%s/%s_%s_b.jpg", farm, server, id, secret);
                String photoPageUrl = String.format("http://www.flickr.com/photos/%s/%s", owner, id);
                images.add(new MediaInfo(photo.getString("title"), tbUrl, picUrl, photoPageUrl));
            }
            // A failed page is asked again on the next call.
            pages = jsonFeed.getInt("pages");
            page++;
            return images;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
