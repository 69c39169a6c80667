package org.dalvavo.models.feeds.facebook;

import android.content.Context;

import org.dalvavo.models.feeds.AlbumInfo;
import org.dalvavo.models.feeds.MediaFeed;

/**
 * One person, shown with his profile picture; opening it lists his albums.
 */
public class FacebookFriendInfo extends AlbumInfo {

    private String id;

    public FacebookFriendInfo(String name, String id) {
        super(name, GraphFeed.pictureUrl(id, "normal"), null, null);
        this.id = id;
    }

    @Override
    public MediaFeed createAlbumFeed(Context context) {
        return new FacebookAlbumListFeed(getName(), id);
    }
}
