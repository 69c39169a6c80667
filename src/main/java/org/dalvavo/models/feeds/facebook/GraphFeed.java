package org.dalvavo.models.feeds.facebook;

import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API list ({"data":[...],"paging":{"next":url}}): the first page from a path, then each
 * paging.next until none is given.
 */
abstract class GraphFeed implements MediaFeed {

    private String path;
    private String fields;
    private String next;
    private boolean hasMore = true;

    GraphFeed(String path, String fields) {
        this.path = path;
        this.fields = fields;
    }

    abstract MediaInfo createItem(JSONObject entry) throws JSONException;

    static JSONObject get(String path, String fields) throws IOException, JSONException {
        Bundle parameters = new Bundle();
        parameters.putString("fields", fields);
        return Util.parseJson(FacebookHolder.get().request(path, parameters));
    }

    /**
     * Entries added here come before the first page's.
     */
    JSONObject getFirstPage(List<MediaInfo> items) throws IOException, JSONException {
        return get(path, fields);
    }

    /**
     * A picture edge, answered by a redirect to the image.
     */
    static String pictureUrl(String id, String type) {
        return Facebook.GRAPH_BASE_URL + id + "/picture?type=" + type + "&access_token="
                + FacebookHolder.get().getAccessToken();
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public List<MediaInfo> getMore() {
        List<MediaInfo> items = new ArrayList<MediaInfo>();
        try {
            JSONObject page = next == null ? getFirstPage(items) : Util.parseJson(Util.openUrl(next,
                    "GET", new Bundle()));
            JSONArray data = page.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                items.add(createItem(data.getJSONObject(i)));
            }
            JSONObject paging = page.optJSONObject("paging");
            next = paging == null ? null : paging.optString("next", null);
            hasMore = next != null;
            return items;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FacebookError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getLogo() {
        return R.drawable.facebook_icon;
    }
}
