/*
 * Queries the Flickr photo search REST API page by page. For each photo it builds thumbnail,
 * large-image and photo-page URLs from the id, server, farm, secret and owner fields. page starts
 * at 1 and rises only after a response parses fully, so a failed call retries the same page. On
 * any network or JSON error getMore returns null rather than an empty list, and MixemSearchFeed
 * treats that as a feed that has run dry.
 */
package org.dalvavo.models.feeds.search;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrFeed extends SearchFeed {

  private int page = 1;

  private String safe;

  public static final String API_KEY = "YOUR_FLICKR_API_KEY";

  public static final int IMAGES_PER_PAGE = 30;

  public FlickrFeed(String query, boolean safe) {
    super(query);
    this.safe = safe ? "1" : "2";
  }

  @Override
  public List<MediaInfo> getMore() {
    try {
      String url = createSearchUrl();
      String json = IOUtils.fetchUrl(url);
      // strip the JSONP wrapper around the response
      json = json.substring(14, json.length() - 1);
      // Once the 14-character prefix and the final character are cut, the rest must be a JSON
      // object with a photos member; otherwise the JSONException makes getMore return null.
      JSONObject jsonFeed = new JSONObject(json).getJSONObject("photos");
      JSONArray photos = jsonFeed.getJSONArray("photo");
      ArrayList<MediaInfo> images = new ArrayList<MediaInfo>(IMAGES_PER_PAGE);
      for (int i = 0; i < photos.length(); i++) {
        JSONObject photo = photos.getJSONObject(i);
        String id = photo.getString("id");
        String server = photo.getString("server");
        String farm = photo.getString("farm");
        String secret = photo.getString("secret");
        String title = photo.getString("title");
        String owner = photo.getString("owner");
        // The _t and _b suffixes pick two sizes of the same file. For example farm 5, server 42,
        // id 7 and secret ab give farm5.static.flickr.com/42/7_ab_t.jpg for the thumbnail and the
        // same path ending in _b.jpg for the large image.
        String tbUrl = String.format("http://farm%s.static.flickr.com/%s/%s_%s_t.jpg", farm, server, id, secret);
        String picUrl = String.format("http://farm%s.static.flickr.com/%s/%s_%s_b.jpg", farm, server, id, secret);
        // The page URL is built from the owner id field as returned, with no lookup of a user
        // name.
        String photoPageUrl = String.format("http://www.flickr.com/photos/%s/%s", owner, id);
        images.add(new MediaInfo(title, tbUrl, picUrl, photoPageUrl));
      }
      page++;
      return images;
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Reached only after an exception, so callers must handle null.
    return null;
  }

  private String createSearchUrl() {
    String url = "https://api.flickr.com/services/rest/?method=flickr.photos.search"
                         + "&api_key="
                         + API_KEY
                         + "&format=json"
                         + "&text="
                         + encodedQuery
                         + "&per_page="
                         + IMAGES_PER_PAGE
                         + "&media=photos"
                         + "&page="
                         + page
                         + "&safe_search="
                         + safe
                         + "&extras=orginal_format;";
    return url;
  }

  @Override
  public int getLogo() {
    return R.drawable.flickr;
  }

  @Override
  public boolean hasMore() {
    return true;
  }

}
