package org.dalvavo.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUTF8Encoder {

    /**
     * Encodes a query value for a URL, with its characters in UTF-8.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
