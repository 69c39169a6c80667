package org.dalvavo.models.feeds.facebook;

import com.facebook.android.Facebook;

/**
 * The process-wide Facebook session.
 */
public class FacebookHolder {

    private static Facebook facebook;

    public static Facebook get() {
        if (facebook == null) {
            facebook = new Facebook();
        }
        return facebook;
    }
}
