package org.dalvavo.models.feeds;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.dalvavo.services.DownloadFolderService;

/**
 * One item of a feed: an image (content type 0, the default), a video (1) or an album (2).
 */
public class MediaInfo {

    /**
     * Pixel size of the full image, when the feed or a decode has told it.
     */
    public static class Size {
        public int width, height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private String name;
    private String thumbnailUrl;
    private String fullUrl;
    private String ref;
    private int contentType;
    private Size size;

    public MediaInfo(String name, String thumbnailUrl, String fullUrl, String ref) {
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
        this.fullUrl = fullUrl;
        this.ref = ref;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    /**
     * The page the media comes from, also sent as Referer; null when there is none.
     */
    public String getRef() {
        return ref;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    /**
     * Rotation in degrees to apply to the decoded image. Web media is shown as decoded.
     */
    public int getOrientation() {
        return 0;
    }

    /**
     * The file the full image is saved to: the last segment of the full URL's path, in the
     * download folder, which is made when missing.
     */
    public File getFullImageFile(Context context) {
        File folder = DownloadFolderService.getInstance().getDownloadFolder(context);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, Uri.parse(fullUrl).getLastPathSegment());
    }
}
