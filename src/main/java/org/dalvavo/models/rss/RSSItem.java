/*
 * Plain data holder for one feed item filled in by RSSParser: title, id, link, photo count,
 * thumbnail URLs and media content entries, each content carrying a URL, a type string and a pixel
 * size.
 */
package org.dalvavo.models.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSItem {
    public String title;
    public String id;
    public String link;

    public List<String> thumbnails = new ArrayList<String>();

    public List<Content> contents = new ArrayList<Content>();

    // photos count
    public int count;

    @Override
    public String toString() {
        return "RSSItem [title=" + title + ", thumbnails=" + thumbnails + ", contents=" + contents + "]";
    }

    /**
     * Width and height stay 0 when the attribute is absent or its text cannot be parsed.
     */
    public static class Content {
        public String url;
        public String type;
        public int width;
        public int height;

        @Override
        public String toString() {
            return "Content [url=" + url + ", type=" + type + "]";
        }
    }
}
