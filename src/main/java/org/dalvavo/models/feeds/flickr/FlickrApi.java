/*
 * Signs Flickr requests with OAuth 1.0a HMAC-SHA1 and keeps the resulting credentials in public
 * fields. Sign-in runs requestToken, then the caller sets verifier, then requestAccess trades the
 * request token and verifier for the access token, its secret, the username and the user id. Both
 * steps go through fetchOAuth, which signs a GET to the OAuth endpoint and reads the form-encoded
 * reply as a query string. Afterwards buildFlickrUrl and addParameter produce signed REST URLs
 * from token and tokenSecret. Every signature is computed by sign, which adds the OAuth protocol
 * parameters, sorts and encodes them and appends the HMAC.
 */
package org.dalvavo.models.feeds.flickr;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.dalvavo.misc.IOUtils;
import org.dalvavo.models.feeds.search.FlickrFeed;

/**
 * Flickr OAuth 1.0a client (HMAC-SHA1): fetches a request token, exchanges the verifier for an
 * access token and signs REST calls with it.
 */
public class FlickrApi {

    static final String API_SECRET = "YOUR_FLICKR_API_SECRET";

    /**
     * The address FlickrAuth's WebView waits for.
     */
    static final String CALLBACK_URL = "http://oauth-callback.example/";

    private static final String OAUTH_URL = "https://www.flickr.com/services/oauth/";

    private static final String REST_URL = "https://api.flickr.com/services/rest";

    /**
     * Credentials filled in by the two sign-in steps. The request-token pair is needed only until
     * requestAccess has run, and token with tokenSecret then signs every later REST URL.
     */
    public String token;
    public String tokenSecret;
    public String username;
    public String userId;
    public String requestToken;
    public String requestTokenSecret;
    public String verifier;

    public boolean requestToken() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_callback", CALLBACK_URL);
        // No token secret exists yet, so the HMAC key is the consumer secret followed by an empty
        // part after the ampersand.
        Uri response = fetchOAuth("request_token", params, "");
        if (response == null)
            return false;
        requestToken = response.getQueryParameter("oauth_token");
        requestTokenSecret = response.getQueryParameter("oauth_token_secret");
        // Success needs both values, but the fields are overwritten with whatever came back,
        // including null.
        return requestToken != null && requestTokenSecret != null;
    }

    /**
     * Needs requestToken to have succeeded and verifier to be set; the request-token secret
     * completes the signing key.
     */
    public boolean requestAccess() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", requestToken);
        params.put("oauth_verifier", verifier);
        Uri response = fetchOAuth("access_token", params, requestTokenSecret);
        if (response == null)
            return false;
        token = response.getQueryParameter("oauth_token");
        tokenSecret = response.getQueryParameter("oauth_token_secret");
        username = response.getQueryParameter("username");
        userId = response.getQueryParameter("user_nsid");
        // username and userId don't affect the result; only the token pair decides success.
        return token != null && tokenSecret != null;
    }

    /**
     * The answer is form-encoded (oauth_token=...&oauth_token_secret=...); null when the call
     * fails.
     */
    private Uri fetchOAuth(String step, Map<String, String> params, String secret) {
        try {
            // Prefixing "?" lets Uri parse the body as a query, so getQueryParameter splits it on
            // & and percent-decodes each value.
            return Uri.parse("?" + IOUtils.fetchUrl(sign(OAUTH_URL + step, params, secret)));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Signed REST call answering plain JSON. Parameter values come URL-encoded.
     */
    public String buildFlickrUrl(String method, Map<String, String> parameters) {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Values are decoded here because sign encodes them again; without this "a%20b" would
            // be signed as a%2520b.
            params.put(entry.getKey(), URLDecoder.decode(entry.getValue(), StandardCharsets.UTF_8));
        }
        params.put("method", method);
        params.put("format", "json");
        params.put("nojsoncallback", "1");
        // These four are put after the caller's entries, so they replace any caller value of the
        // same name.
        params.put("oauth_token", token);
        return sign(REST_URL, params, tokenSecret);
    }

    /**
     * Adds a parameter to a URL made by buildFlickrUrl and signs it again.
     */
    String addParameter(String url, String name, String value) {
        Uri uri = Uri.parse(url);
        Map<String, String> params = new HashMap<String, String>();
        for (String key : uri.getQueryParameterNames()) {
            // getQueryParameter decodes, so the values reach sign in plain form, as they do from
            // buildFlickrUrl.
            params.put(key, uri.getQueryParameter(key));
        }
        // The old signature must not enter the new base string; sign's puts replace the old nonce
        // and timestamp.
        params.remove("oauth_signature");
        params.put(name, value);
        return sign(REST_URL, params, tokenSecret);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Puts the OAuth protocol parameters into the caller's map, changing it, then builds the query
     * from all entries sorted by key.
     */
    private static String sign(String baseUrl, Map<String, String> params, String secret) {
        params.put("oauth_consumer_key", FlickrFeed.API_KEY);
        params.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_version", "1.0");
        StringBuilder query = new StringBuilder();
        // TreeMap sorts the keys in String order, e.g. format, method, nojsoncallback,
        // oauth_consumer_key. The URL and the signed string share that one order, so they match.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (query.length() > 0)
                query.append('&');
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        // The base string joins the method, the encoded URL and the already-encoded query with
        // ampersands; the query is encoded a second time here.
        String baseString = "GET&" + encode(baseUrl) + "&" + encode(query.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is the encoded consumer secret, an ampersand, and the encoded token secret.
            String key = encode(API_SECRET) + "&" + encode(secret);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] signature = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
            // The signature is Base64 without line breaks, then percent-encoded because Base64 can
            // hold +, / and =.
            return baseUrl + "?" + query + "&oauth_signature="
                    + encode(Base64.encodeToString(signature, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * RFC 3986 percent-encoding, as OAuth signs.
     */
    private static String encode(String s) {
        // URLEncoder writes form encoding, so it is adjusted: a space becomes %20 not +, * becomes
        // %2A and ~ stays literal. For example "a b*~" gives a+b*%7E, then a%20b%2A~.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }
}
