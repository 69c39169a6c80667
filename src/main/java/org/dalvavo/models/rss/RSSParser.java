/*
 * Parses RSS or Atom XML, fetched from a URL or given as a string, into a list of RSSItem objects
 * using a SAX handler. parse fetches the text and hands it to parseString, which resets the item
 * list and runs the inner handler over it. The handler opens an item on each item or entry start
 * tag, fills it from media and gphoto elements in between, and appends it to the list on the
 * matching end tag. Element text is routed by the four flags, which start tags set and end tags
 * clear.
 */
package org.dalvavo.models.rss;

import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dalvavo.misc.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSParser {
    /**
     * Each flag is set while inside its element; characters() checks them in the order title, id,
     * count, link, so only the first true one receives text.
     */
    boolean parseTitle;
    boolean parseId;
    boolean parseCount;
    boolean parseLink;

    private ArrayList<RSSItem> items;

    /**
     * Elements are matched by qualified name including the prefix, so the same namespace under
     * another prefix is ignored; content outside an open item is dropped because currentItem is
     * null there.
     */
    class MyContentHandler extends DefaultHandler {
        private RSSItem currentItem;

        @Override
        public void startElement(String uri,
                                 String localName,
                                 String qName,
                                 Attributes attributes)
                throws SAXException {
            if (qName.equals("item") || qName.equals("entry")) {
                this.currentItem = new RSSItem();
            } else if (qName.equals("media:content")) {
                RSSItem.Content content = new RSSItem.Content();
                content.url = attributes.getValue("url");
                content.type = attributes.getValue("type");
                // Numeric attributes go through parseInt, so "640.5" becomes 640 and unparsable
                // text becomes 0.
                String width = attributes.getValue("width");
                if (width != null) {
                    content.width = parseInt(width);
                }
                String height = attributes.getValue("height");
                if (height != null) {
                    content.height = parseInt(height);
                }
                if (this.currentItem != null) {
                    currentItem.contents.add(content);
                }
            } else if (qName.equals("media:thumbnail")) {
                String url = attributes.getValue("url");
                if (currentItem != null) {
                    currentItem.thumbnails.add(url);
                }
            } else if (qName.equals("media:title")) {
                parseTitle = true;
            } else if (qName.equals("gphoto:id")) {
                parseId = true;
            } else if (qName.equals("gphoto:numphotos")) {
                parseCount = true;
            } else if (qName.equals("link")) {
                if (currentItem != null) {
                    // An href attribute wins; otherwise the element's text is collected through
                    // parseLink.
                    int link_href_index = attributes.getIndex("href");
                    if (link_href_index != -1) {
                        // link given as href attribute
                        currentItem.link = attributes.getValue("href");
                    } else {
                        // link given as element text
                        parseLink = true;
                    }
                }
            }
        }

        /**
         * Title and link text may come in several calls (for example around an escaped "&amp;"),
         * so it is appended; id and count text replace the field.
         */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            String chars = new String(ch, start, length);
            if (parseTitle && currentItem != null) {
                currentItem.title = currentItem.title == null ? chars : currentItem.title + chars;
            } else if (parseId && currentItem != null) {
                currentItem.id = chars;
            } else if (parseCount && currentItem != null) {
                currentItem.count = Integer.parseInt(chars);
            } else if (parseLink && currentItem != null) {
                currentItem.link = currentItem.link == null ? chars : currentItem.link + chars;
            }
        }

        @Override
        public void endElement(String uri,
                               String localName,
                               String qName)
                throws SAXException {
            // The finished item is appended and currentItem cleared, so later media tags outside
            // an item attach to nothing.
            if (qName.equals("item") || qName.equals("entry")) {
                items.add(currentItem);
                currentItem = null;
            } else if (qName.equals("media:title")) {
                parseTitle = false;
            } else if (qName.equals("gphoto:id")) {
                parseId = false;
            } else if (qName.equals("gphoto:numphotos")) {
                parseCount = false;
            } else if (qName.equals("link")) {
                parseLink = false;
            }
        }


        /**
         * Parses as a float and truncates toward zero, e.g. "12.9" gives 12 and "-1.5" gives -1;
         * null or unparsable text yields 0.
         */
        private int parseInt(String text) {
            if (text == null) {
                return 0;
            }
            float n;
            try {
                n = Float.parseFloat(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }

            return (int) n;
        }
    }

    public static class RSSParserException extends Exception {
        public RSSParserException() {
        }

        public RSSParserException(Throwable cause) {
            super(cause);
        }
    }

    public List<RSSItem> parse(String url) throws RSSParserException {
        String xml;
        try {
            // I/O failures surface as RSSParserException with the cause attached.
            xml = IOUtils.fetchUrl(url);
        } catch (IOException e) {
            throw new RSSParserException(e);
        }
        return parseString(xml);
    }

    public List<RSSItem> parseString(String xml) throws RSSParserException {
        // A fresh list for each call; the handler appends to this field, and the same list is
        // returned.
        items = new ArrayList<RSSItem>();

        try {
            Xml.parse(xml, new MyContentHandler());
        } catch (SAXException e) {
            throw new RSSParserException(e);
        }
        return items;
    }
}
