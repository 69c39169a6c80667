/*
 * Fetches image search results from the Bing JSON API in pages of 30 and turns each result into a
 * MediaInfo carrying its pixel size. offset grows by the number of results parsed, so each getMore
 * asks for the next page. createSearchUrl reads offset together with the safe and sizeFilter
 * values set in the constructor. Network and JSON errors are logged and give an empty list, and
 * hasMore always reports more.
 */
package org.dalvavo.models.feeds.search;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BingImageFeed extends SearchFeed {

  private static final String API_KEY = "YOUR_BING_APP_ID";

  private int offset = 0;

  private String safe;

  private String sizeFilter;

  public static final int IMAGES_PER_PAGE = 30;

  public BingImageFeed(String query, boolean safe, String sizeFilter) {
    super(query);
    this.safe = safe ? "Moderate" : "Off";
    // Only the codes l, m and s set a filter; any other value leaves sizeFilter null, and
    // createSearchUrl then leaves out Image.Filters.
    if ("l".equals(sizeFilter)) {
      this.sizeFilter = "Size:Large";
    } else if ("m".equals(sizeFilter)) {
      this.sizeFilter = "Size:Medium";
    } else if ("s".equals(sizeFilter)) {
      this.sizeFilter = "Size:Small";
    }
  }

  @Override
  public List<MediaInfo> getMore() {
    ArrayList<MediaInfo> images = new ArrayList<MediaInfo>(IMAGES_PER_PAGE);
    try {
      String url = createSearchUrl();
      String json = IOUtils.fetchUrl(url);
      JSONArray results = new JSONObject(json).getJSONObject("SearchResponse")
                                  .getJSONObject("Image").getJSONArray("Results");
      int n = results.length();
      for (int i = 0; i < n; i++) {
        JSONObject jsonImage = results.getJSONObject(i);
        String title = jsonImage.getString("Title");
        String mediaUrl = jsonImage.getString("MediaUrl");
        String pageUrl = jsonImage.getString("Url");
        String thumbUrl = jsonImage.getJSONObject("Thumbnail").getString("Url");
        MediaInfo.Size size = new MediaInfo.Size(jsonImage.getInt("Width"), jsonImage.getInt("Height"));
        MediaInfo image = new MediaInfo(title, thumbUrl, mediaUrl, pageUrl);
        image.setSize(size);
        images.add(image);
      }
      // Advanced only after the whole array has parsed; if a JSON error stops the loop, offset
      // stays put and the next call asks for the same page again.
      offset += n;
    } catch (IOException e) {
      Log.w("DalvaVo", e);
    } catch (JSONException e) {
      Log.w("DalvaVo", e);
    }
    return images;
  }

  private String createSearchUrl() {
    String url = "http://api.bing.net/json.aspx"
      + "?AppId=" + API_KEY
      + "&Query=" + encodedQuery
      + "&Sources=Image"
      + "&Version=2.1"
      + "&Adult=" + safe
      + "&Image.Count=" + IMAGES_PER_PAGE
      + "&Image.Offset=" + offset;
      if (sizeFilter != null) {
       url += "&Image.Filters=" + sizeFilter;
      }
    return url;
  }

  @Override
  public int getLogo() {
    return R.drawable.bing_logo;
  }

  @Override
  public boolean hasMore() {
    return true;
  }

}
