/*
 * Serves image search results from two sources and picks between them on the first getMore call.
 * It first asks the wrapped NewGoogleImageFeed. If that batch has any images, useFullFeed becomes
 * true and every later call goes to that feed. Otherwise results come from the JSON image search
 * endpoint, three requests per call, with start counting each result received. When that endpoint
 * yields nothing, the feed switches to the wrapped feed for good and hands it the current start so
 * paging carries on.
 */
package org.dalvavo.models.feeds.search;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxGoogleImageFeed extends SearchFeed {

  /**
   * Maps the one-letter size codes to the imgsz value; any other code, including null, adds no
   * size parameter to the URL.
   */
  static HashMap<String, String> sizeFiltersMap = new HashMap<String, String>();

  static {
    sizeFiltersMap.put("l", "large");
    sizeFiltersMap.put("m", "medium");
    sizeFiltersMap.put("s", "small");
  }

  private String safe;

  private String filter;

  private String sizeFilter;

  private int start = 0;

  /**
   * Null until the first getMore picks a source. After that it stays true, or stays false until
   * the JSON endpoint returns nothing and it turns true.
   */
  private Boolean useFullFeed = null;

  private NewGoogleImageFeed googleImageFeed;

  public AjaxGoogleImageFeed(String query, boolean filter, boolean safe, String sizeFilter,
                             String colorFilter) {
    super(query);
    this.filter = filter ? "1" : "0";
    this.safe = safe ? "moderate" : "off";
    this.sizeFilter = sizeFilter;
    start = 0;
    googleImageFeed = new NewGoogleImageFeed(query, filter, safe, sizeFilter, colorFilter);
  }

  @Override
  public boolean hasMore() {

    // Until the switch to the wrapped feed, more results are always reported.
    if (useFullFeed != null && useFullFeed) {
      return googleImageFeed.hasMore();
    }
    return true;
  }

  @Override
  public List<MediaInfo> getMore() {

    if (useFullFeed == null) {
      List<MediaInfo> images = googleImageFeed.getMore();
      useFullFeed = images != null && images.size() > 0;
      if (useFullFeed) {
        return images;
      }
    }
    if (useFullFeed) {
      return googleImageFeed.getMore();
    }

    List<MediaInfo> images = getWithAjaxApi();
    if (images == null || images.size() == 0) {
      useFullFeed = true;
      // Resumes the wrapped feed at the number of results already served, e.g. 48 after two calls
      // that each got 24.
      googleImageFeed.setStart(start);
      return googleImageFeed.getMore();
    }

    return images;
  }

  private List<MediaInfo> getWithAjaxApi() {
    ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();
    // Three requests of up to eight results each (rsz=8), so one call yields at most 24. Each
    // request reads start afresh, so the three fetch consecutive pages.
    for (int i = 0; i < 3; i++) {
      list.addAll(_getWithAjaxApi());
    }
    return list;
  }

  private List<MediaInfo> _getWithAjaxApi() {
    ArrayList<MediaInfo> images = new ArrayList<MediaInfo>();
    try {
      String url = createSearchUrl(start);
      String json = IOUtils.fetchUrl(url);
      JSONArray results = new JSONObject(json).getJSONObject("responseData").getJSONArray("results");
      int n = results.length();
      for (int i = 0; i < n; i++) {
        JSONObject jsonImage = results.getJSONObject(i);
        String title = jsonImage.getString("titleNoFormatting");
        String thumbUrl = jsonImage.getString("tbUrl");
        String imageUrl = jsonImage.getString("url");
        String pageUrl = jsonImage.getString("originalContextUrl");
        images.add(new MediaInfo(title, thumbUrl, imageUrl, pageUrl));
        // Counting per parsed result rather than per request keeps start in step with what came
        // back; a JSON error midway leaves start counting only the results added before it.
        ++start;
      }
    } catch (IOException e) {
      // Failures are logged and give an empty or partial list; if all three requests come back
      // empty, getMore switches sources.
      Log.w("DalvaVo", e);
    } catch (JSONException e) {
      Log.w("DalvaVo", e);
    }
    return images;
  }

  public String createSearchUrl(int start) {
    String url = "http://ajax.googleapis.com/ajax/services/search/images"
                         + "?v=1.0&rsz=8&q=" + encodedQuery + "&start=" + start + "&safe=" + safe;
    if (sizeFiltersMap.containsKey(sizeFilter)) {
      url += "&imgsz=" + sizeFiltersMap.get(sizeFilter);
    }
    return url;
  }

  @Override
  public int getLogo() {
    return R.drawable.google_small;
  }

}
