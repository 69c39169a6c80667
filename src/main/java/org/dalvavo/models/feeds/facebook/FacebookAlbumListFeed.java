package org.dalvavo.models.feeds.facebook;

import android.content.Context;

import org.dalvavo.models.feeds.AlbumInfo;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The albums of one person, each shown with its cover.
 */
public class FacebookAlbumListFeed extends GraphFeed {

    class FacebookAlbumInfo extends AlbumInfo {

        private String id;

        FacebookAlbumInfo(String name, String id, int count) {
            super(name, GraphFeed.pictureUrl(id, "album"), null, null);
            this.id = id;
            this.count = count;
        }

        @Override
        public MediaFeed createAlbumFeed(Context context) {
            return new FacebookAlbumFeed(id, getName(), userName, userId);
        }
    }

    private String userName;
    private String userId;

    public FacebookAlbumListFeed(String userName, String userId) {
        super(userId + "/albums", "id,name,count");
        this.userName = userName;
        this.userId = userId;
    }

    @Override
    MediaInfo createItem(JSONObject entry) throws JSONException {
        return new FacebookAlbumInfo(entry.getString("name"), entry.getString("id"), entry.optInt("count", -1));
    }

    @Override
    public String getCaption(Context context) {
        return userName;
    }
}
