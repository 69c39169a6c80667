package org.dalvavo.models.feeds.facebook;

import android.content.Context;

import org.dalvavo.models.feeds.MediaInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photos of one album; the owner's name and id lead back to his album list.
 */
public class FacebookAlbumFeed extends GraphFeed {

    private String name;
    private String userName;
    private String userId;

    public FacebookAlbumFeed(String id, String name, String userName, String userId) {
        super(id + "/photos", "id,name,link,images");
        this.name = name;
        this.userName = userName;
        this.userId = userId;
    }

    /**
     * The largest of the photo's images is the full image, the smallest the thumbnail.
     */
    @Override
    MediaInfo createItem(JSONObject entry) throws JSONException {
        JSONArray images = entry.getJSONArray("images");
        JSONObject full = images.getJSONObject(0);
        JSONObject thumb = full;
        for (int i = 1; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            if (image.getInt("width") > full.getInt("width"))
                full = image;
            if (image.getInt("width") < thumb.getInt("width"))
                thumb = image;
        }
        MediaInfo info = new MediaInfo(entry.optString("name"), thumb.getString("source"),
                full.getString("source"), entry.optString("link", null));
        info.setSize(new MediaInfo.Size(full.getInt("width"), full.getInt("height")));
        return info;
    }

    @Override
    public String getCaption(Context context) {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }
}
