/*
 * Describes one file that a content update must fetch or remove: its local relative path, its URL,
 * its kind and the action to take. Callers can also attach a caption, alt text, size, resource id
 * and last-updated date. encode and decode give a comma-separated form that carries only the
 * relative path, the URL and the content type. Two flags record whether a download completed or
 * failed, and callers set them.
 */
package uk.co.lanbetro.core.cms;

import java.util.Date;

/**
 * A helper class to hold key information about files to be downloaded.
 */
public class DownloadableAsset {

    public enum ContentType { Image, TopGalleryImage, Audio, Video, KML, Icon, Trail, Page, Document }
    public enum ContentAction { None, Download, DownloadThenCropToIcon, Delete }

    private String mRelativePath;
    private String mUrl;
    private String mAltText;
    private String mCaption;
    private String mParent;
    private String mPath;
    private String mExtraAttributes;
    private ContentType mContentType;
    /**
     * Null until setAction is called, which is different from the explicit None value.
     */
    private ContentAction mAction;
    private String mResourceId;
    private Date mLastUpdated;
    /**
     * These three flags all start false.
     */
    private boolean mIsMediaLibraryAsset;
    private boolean downloadCompleted;
    private boolean downloadFailed;
    /**
     * Null until setSize is called.
     */
    private Long mSize;

    public DownloadableAsset(String relativePath, String url, ContentType contentType) {
        mRelativePath = relativePath;
        // Spaces become %20 and all other characters are kept. setUrl stores its value without
        // this replacement.
        mUrl = url.replace(" ", "%20");
        mContentType = contentType;
    }

    public DownloadableAsset(String relativePath, String url, ContentType contentType, String resourceId, Date lastUpdated) {
        mRelativePath = relativePath;
        mUrl = url.replace(" ", "%20");
        mContentType = contentType;
        mResourceId = resourceId;
        mLastUpdated = lastUpdated;
    }

    public String encode() {
        // Example: ("img/a.jpg", "u/a b.jpg", Image) encodes to "img/a.jpg,u/a%20b.jpg,Image".
        return String.format("%s,%s,%s", mRelativePath, mUrl, mContentType.toString());
    }

    public static DownloadableAsset decode(String encodedString) {
        String[] components = encodedString.split(",");
        // A path or URL that contains a comma changes the part count, so such an asset decodes to
        // null and does not round-trip.
        if (components.length != 3) {
            return null;
        }

        try {
            DownloadableAsset a = new DownloadableAsset(
                    components[0],
                    components[1],
                    ContentType.valueOf(components[2]));
            return a;
        } catch (Exception ex) {
            return null;
        }
    }

    public String getAltText() {
        return mAltText;
    }

    public void setAltText(String altText) {
        mAltText = altText;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getExtraAttributes() {
        return mExtraAttributes;
    }

    public void setExtraAttributes(String extraAttributes) {
        mExtraAttributes = extraAttributes;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getParent() {
        return mParent;
    }

    public void setParent(String parent) {
        mParent = parent;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public ContentAction getAction() {
        return mAction;
    }

    public void setAction(ContentAction action) {
        mAction = action;
    }

    public void setIsMediaLibraryAsset(boolean isMediaLibraryAsset) {
        mIsMediaLibraryAsset = isMediaLibraryAsset;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setResourceId(String resourceId) {
        mResourceId = resourceId;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public boolean isMediaLibraryAsset() {
        return mIsMediaLibraryAsset;
    }

    public Long getSize() {
        return mSize;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    public boolean isDownloadCompleted() {
        return downloadCompleted;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        this.downloadCompleted = downloadCompleted;
    }

    public boolean isDownloadFailed() {
        return downloadFailed;
    }

    public void setDownloadFailed(boolean downloadFailed) {
        this.downloadFailed = downloadFailed;
    }
}
