/*
 * Scrapes Google's image search results page as HTML rather than calling an API. createSearchUrl
 * builds the query from the constructor's flags and filters plus the paging pair start and ijn.
 * fetchPage requests that URL through findImagesLinks and moves the pair on only when the page
 * gave images. findImagesLinks finds anchors with a regular expression. It takes the thumbnail
 * address from the image attribute inside each anchor, and the full image and page addresses from
 * the href's query parameters. Errors are printed and give an empty or partial list; hasMore
 * always reports more.
 */
package org.dalvavo.models.feeds.search;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalvavo.lib.R;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.MediaInfo;

public class GoogleImageFeed extends SearchFeed {

  /**
   * Group 1 captures everything after href= up to the closing >, and group 2 the anchor body,
   * which findImagesLinks then searches for an image attribute.
   */
  static final String ANCHOR_PATTERN = "<a[\\s]+[^>]*?href[\\s]?=(.*?)?>([^<]+|.*?)?<\\/a>";

  static final Pattern anchorPattern
    = Pattern.compile(ANCHOR_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

  /**
   * Group 1 is the value of the first rel, src or data-src attribute, read up to the next double
   * quote.
   */
  static final String PATTERN = "(?:rel|src|data-src)=(?:\\\"|\\')?([^\\\"]*)(?:\\\"|\\')?";

  static final Pattern imgPattern
    = Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

  private String safe;

  private String filter;

  private String sizeFilter;

  private String colorFilter;

  private int ijn = 0;

  private int start = 0;

  public GoogleImageFeed(String query, boolean filter, boolean safe, String sizeFilter, String colorFilter) {
    super(query);
    this.filter = filter ? "1" : "0";
    this.safe = safe ? "moderate" : "off";
    this.sizeFilter = sizeFilter;
    this.colorFilter = colorFilter;
  }

  /**
   * Lets a caller resume at a given result index; ijn is left unchanged.
   */
  public void setStart(int start) {
    this.start = start;
  }

  @Override
  public List<MediaInfo> getMore() {
    List<MediaInfo> images = new LinkedList<MediaInfo>();
    images.addAll(fetchPage());
    return images;
  }

  private List<MediaInfo> fetchPage() {
    List<MediaInfo> lst = findImagesLinks(createSearchUrl(start));
    // Each page with images moves start by 100 and ijn by 1: the third call asks for start=200
    // and ijn=2. A failed or empty page is asked for again.
    if (!lst.isEmpty()) {
      start += 100;
      ijn++;
    }
    return lst;
  }

  /**
   * Returns null for a null or all filter. c:red gives ic:specific,isc:red, and gray gives
   * ic:gray.
   */
  private String createColorFilterParameter() {
    String ret = null;
    if (colorFilter != null && !"all".equals(colorFilter)) {
      if (colorFilter.startsWith("c:")) {
        ret = "ic:specific,isc:" + colorFilter.substring(2);
      } else {
        ret = "ic:" + colorFilter;
      }
    }
    return ret;
  }

  public String createSearchUrl(int start) {
    String colorFilterParam = createColorFilterParameter();
    // With sizeFilter m and colorFilter c:red, the tbs parameter reads isz:m,ic:specific,isc:red;
    // with no colour filter it is just isz:m.
    String url =  "https://www.google.com/search?site=imghp&tbm=isch"
      + "&q="    + encodedQuery
      + "&start="    + start
      + "&filter="   + filter
      + "&safe="     + safe
      + "&tbs="
      +   "isz:" + sizeFilter
      +   (colorFilterParam != null ? "," + colorFilterParam
          : ""
         )
      + "&ijn="      + ijn
      + "&csl=1"
      ;
    return url;
  }

  public static List<MediaInfo> findImagesLinks(String url) {
    List<MediaInfo> ret = new LinkedList<MediaInfo>();
    InputStream in = null;
    try {
      URLConnection con = new URI(url).toURL().openConnection();
      con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
      in = con.getInputStream();
      String content = IOUtils.slurp(in);
      Matcher matcher = anchorPattern.matcher(content);
      while (matcher.find()) {
        String href = matcher.group(1);
        String image = matcher.group(2);
        Matcher imgMatcher = imgPattern.matcher(image);
        if (imgMatcher.find()) {
          try {
            image = imgMatcher.group(1);
            // Skips anchors whose image is the page's navigation logo.
            if (image.endsWith("nav_logo14.png")) {
              continue;
            }
            // Turns an href such as "/imgres?a=1&amp;b=2 into the parts a=1 and b=2. Parts with no
            // = or with more than one are dropped by the length check below.
            String[] params = href.replace("\"/imgres?", "").split("&amp;");
            String imgurl = null;
            String imgrefurl = "";
            for(String p : params) {
              String[] couple = p.split("=");
              if (couple.length == 2) {
                String key = couple[0];
                String value = couple[1];
                // Uses contains rather than equals, so any key with imgurl in it matches and the
                // last such pair wins. imgrefurl must match exactly and stays empty if absent.
                if(key.contains("imgurl")) {
                  imgurl = value;
                }
                if("imgrefurl".equals(key)) {
                  imgrefurl = value;
                }
              }
            }
            if(imgurl != null) {
              String pageUrl = URLDecoder.decode(imgrefurl, "utf-8");
              // the image url is encoded twice
              imgurl = URLDecoder.decode(imgurl, "utf-8");
              String urlOfImage = URLDecoder.decode(imgurl, "utf-8");
              // The full image URL doubles as the title; the thumbnail is the attribute value
              // taken from the anchor body.
              ret.add(new MediaInfo(urlOfImage, image, urlOfImage, pageUrl));
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (URISyntaxException e) {
      e.printStackTrace();
    } finally {
      // Runs even when opening the connection throws, when in may still be null.
      IOUtils.closeStream(in);
    }
    return ret;
  }

  @Override
  public int getLogo() {
    return R.drawable.google_small;
  }

  @Override
  public boolean hasMore() {
    return true;
  }

}
