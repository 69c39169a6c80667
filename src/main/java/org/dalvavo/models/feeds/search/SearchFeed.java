/*
 * Base for query-driven feeds. It keeps the raw query for captions and getQuery, and a UTF-8
 * URL-encoded copy that subclasses paste directly into request URLs.
 */
package org.dalvavo.models.feeds.search;

import android.content.Context;

import org.dalvavo.lib.R;
import org.dalvavo.misc.URLUTF8Encoder;
import org.dalvavo.models.feeds.MediaFeed;

public abstract class SearchFeed implements MediaFeed {

    protected String query;
    protected String encodedQuery;

    SearchFeed(String query) {
        this.query = query;
        this.encodedQuery = URLUTF8Encoder.encode(query);
    }

    @Override
    public String getCaption(Context context) {
        // Formats the search_feed string resource with the raw, unencoded query.
        return context.getString(R.string.search_feed, query);
    }

    public String getQuery() {
        return query;
    }
}
