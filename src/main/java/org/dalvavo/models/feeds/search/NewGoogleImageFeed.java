/*
 * Fetches Google image search result pages and turns each JSON fragment found in them into a
 * MediaInfo. getMore delegates to fetchPage, which builds the request from the current start and
 * ijn counters and advances both only when the page yields images. The query, result filter,
 * safe-search, size and color settings are fixed at construction, and setStart can reposition the
 * offset. findImagesLinks reads the whole response, finds brace-delimited fragments with a regex,
 * and keeps those that tryParseJson can parse. hasMore always returns true, so the caller decides
 * when to stop.
 */
package org.dalvavo.models.feeds.search;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalvavo.lib.R;
import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONException;
import org.json.JSONObject;

public class NewGoogleImageFeed extends SearchFeed {

    /**
     * Each match runs from an opening brace to the nearest closing brace, so only objects without
     * nested braces come out whole; DOTALL lets a match cross line breaks.
     */
    static final String JSON_PATTERN = "\\{.*?\\}";
    static final Pattern jsonPattern = Pattern.compile(JSON_PATTERN, Pattern.DOTALL|Pattern.MULTILINE);
    private String filter;
    private String safe;

    private int ijn = 0;
    private int start = 0;
    private String sizeFilter;
    private String colorFilter;

    public NewGoogleImageFeed(String query, boolean filter, boolean moderate, String sizeFilter, String colorFilter) {
        super(query);
        // Sent as the filter parameter: "1" when filtering is on, otherwise "0".
        this.filter = filter ? "1" : "0";
        this.safe = moderate ? "moderate" : "off";
        this.sizeFilter = sizeFilter;
        this.colorFilter = colorFilter;
    }

    /**
     * Changes only the offset used by the next fetch; ijn keeps its value.
     */
    public void setStart(int position) {
        this.start = position;
    }

    @Override
    public List<MediaInfo> getMore() {
        List<MediaInfo> images = new LinkedList<MediaInfo>();
        images.addAll(fetchPage());
        return images;
    }

    /**
     * Each call that returns images moves to the next page by adding 100 to start and 1 to ijn.
     * The first call sends start=0&ijn=0 and the second start=100&ijn=1. A failed or empty page
     * is asked for again by the next call.
     */
    private List<MediaInfo> fetchPage() {
        List<MediaInfo> mediaInfos = findImagesLinks(createSearchUrl(start));
        if (!mediaInfos.isEmpty()) {
            start += 100;
            ijn++;
        }

        return mediaInfos;
    }

    /**
     * Create filter parameter for color filters.
     * @return color filter parameter
     */
    private String createColorFilterParameter() {
        // A null color or "all" adds no color term. "c:red" gives "ic:specific,isc:red", and
        // "gray" gives "ic:gray".
        if( colorFilter != null && ! "all".equals(colorFilter) ) {
            if(colorFilter.startsWith("c:")) {
                // custom color filter
                return "ic:specific,isc:"+colorFilter.substring(2);
            } else {
                return "ic:"+colorFilter;
            }
        }

        return null;
    }

    /**
     * start comes from the argument, but ijn is read from the field. sizeFilter is pasted as-is
     * after "isz:". With size "a" and color "c:red" this gives tbs=isz:a,ic:specific,isc:red.
     */
    public String createSearchUrl(int start) {
        String colorParam = createColorFilterParameter();
        String url = "https://www.google.com/search?site=imghp&tbm=isch&q="+encodedQuery
                +"&start="+start+"&filter="+this.filter
                +"&safe="+this.safe+"&tbs=isz:"
                + sizeFilter + ((colorParam != null) ? ","+colorParam : "")
                +"&ijn="+ijn+"&csl=1";
        return url;
    }

    /**
     * The User-Agent header is set before the response is read. The body is read in full before
     * matching. A URISyntaxException or IOException prints a stack trace and yields an empty list.
     * The stream is closed in finally, whether or not the read succeeded.
     */
    public static List<MediaInfo> findImagesLinks(String url) {
        List<MediaInfo> mediaInfos = new LinkedList<MediaInfo>();

        InputStream is = null;
        try {
            URLConnection urlConnection = new URI(url).toURL().openConnection();
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36");
            is = urlConnection.getInputStream();
            String content = IOUtils.slurp(is);
            Matcher matcher = jsonPattern.matcher(content);
            while (matcher.find()) {
                // Fragments that are not valid JSON or lack a required key come back null and are
                // dropped.
                MediaInfo mi = tryParseJson(matcher.group());
                if (mi != null) {
                    mediaInfos.add(mi);
                }
            }
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeStream(is);
        }

        return mediaInfos;
    }

    /**
     * Prints each fragment to standard output, then requires the string keys st, tu, ou and ru,
     * which are passed to MediaInfo in that order. A parse failure or a missing key prints the
     * trace and returns null.
     */
    private static MediaInfo tryParseJson(String json) {
        try {
            System.out.println(json);
            JSONObject image = new JSONObject(json);
            return new MediaInfo(image.getString("st"), image.getString("tu"), image.getString("ou"), image.getString("ru"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs one fetch for "space" with filtering and moderate safe search on, size "a" and no
     * color, then prints the list.
     */
    public static void main(String[] args) {
        NewGoogleImageFeed googleImageFeed = new NewGoogleImageFeed("space", true, true, "a", null);

        List<MediaInfo> mis = googleImageFeed.getMore();
        System.out.println(mis);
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
