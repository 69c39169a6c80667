package org.dalvavo.models.feeds.facebook;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, then his friends, each opening that person's albums.
 */
public class FacebookFeed extends GraphFeed {

    public FacebookFeed(Context context) {
        super("me/friends", "id,name");
    }

    @Override
    JSONObject getFirstPage(List<MediaInfo> items) throws IOException, JSONException {
        items.add(createItem(get("me", "id,name")));
        return super.getFirstPage(items);
    }

    @Override
    MediaInfo createItem(JSONObject entry) throws JSONException {
        return new FacebookFriendInfo(entry.getString("name"), entry.getString("id"));
    }

    @Override
    public String getCaption(Context context) {
        return "Facebook";
    }
}
