/*
 * Downloads a web page and returns the absolute URLs of images named in its src or rel attributes,
 * in the order first found and with duplicates removed.
 */
package org.dalvavo.models;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalvavo.misc.IOUtils;

public class ImageSearcher {
    /**
     * Captures an attribute value, optionally quoted, that ends in an image extension; [^>]* keeps
     * the match inside one tag.
     */
    static final String PATTERN = "(?:rel|src)=(?:\\\"|\\')?([^>]*[^/]." +
            "(?:jpg|bmp|jpeg|png|gif))(?:\\\"|\\')?";
    static final Pattern pattern = Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    public static List<String> findImagesLinks(String uriString) {
        List<String> urls = new LinkedList<String>();
        Set<String> urlSet = new HashSet<String>();

        try {
            URI baseUri = new URI(uriString);
            URLConnection urlConn = baseUri.toURL().openConnection();
            String contentText = IOUtils.slurp(urlConn.getInputStream());
            Matcher m = pattern.matcher(contentText);

            while (m.find()) {
                String match = m.group(1);
                try {
                    // Relative links resolve against the page URI; a link that cannot be resolved
                    // is printed and skipped.
                    URI resolvedUri = baseUri.resolve(match);
                    String resolvedStr = resolvedUri.toString();

                    if (!urlSet.contains(resolvedStr)) {
                        urls.add(resolvedStr);
                        urlSet.add(resolvedStr);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // Any read or URI error ends the search, returning the links gathered so far, which is
            // empty if the page could not be opened.
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return urls;
    }
}
