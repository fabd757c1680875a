package uk.co.lanbetro.core.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.lanbetro.core.modules.language.LanguageSelector;
import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Base for bundles stored on disk at <storage>/<container>/<bundleId>. Subclasses fill their own
 * data in loadBundle().
 */
public abstract class LanbeTroBundle {

    private String mBundleId;
    private String mContainer;
    protected String mTitle;
    private String mSection;
    protected int mVersion;
    private int mOrder;
    private Context mContext;

    private LanguageSelector mLanguageSelector;

    private List<String> mApplicableContentThemeIds;

    private BundleMetadata mMetadata;

    protected long mFileSize;
    protected boolean mError;

    public LanbeTroBundle(Context context, String bundleId, String container, Boolean doLoad) {
        if (context != null) {
            // The application context is kept so a bundle does not hold on to an activity.
            mContext = context.getApplicationContext();
            mLanguageSelector = new LanguageSelector(mContext);
        }

        mBundleId = bundleId;
        mContainer = container;
        mApplicableContentThemeIds = new ArrayList<>();
        // Defaults are set before loadBundle() runs. mError starts true, and only a subclass's
        // successful load clears it.
        mMetadata = new BundleMetadata(Collections.emptyMap());
        mError = true;

        // A null context skips loading and leaves mLanguageSelector null, so the localized path
        // methods then cannot be used. doLoad is unboxed only when a context is present.
        if (mContext != null && doLoad) {
            loadBundle();
        } else {
            setupWithoutLoadingBundle();
        }
    }

    /**
     * Hook for bundles built without loading. It does nothing by default.
     */
    public void setupWithoutLoadingBundle() { }

    public File getPathToBundle() {
        File rootBundlesDir = StorageManager.INSTANCE.getDir(getContext());
        File rootContainerDir = new File(rootBundlesDir, mContainer);

        // A null id makes the container directory itself the bundle, as single-instance bundles
        // use.
        if (mBundleId != null) {
            return new File(rootContainerDir, mBundleId);
        }

        return rootContainerDir;
    }

    /**
     * Get path to localized content in this bundle. For example, if
     * the current language is "fr",
     * this function will return "/sd/Tours/.../fr".
     * Falls back to "en", then to the bundle root.
     */
    public File getLocalizedPathToBundle() {
        File localized = new File(getPathToBundle(), mLanguageSelector.getCurrentLanguage());
        if (!localized.exists()) {
            localized = new File(getPathToBundle(), "en");
        }
        if (!localized.exists()) {
            return getPathToBundle();
        }

        return localized;
    }

    /**
     * Get path to content directory within this bundle.
     *
     * @return Path (e.g. "/sd/Tours/.../contents")
     */
    public File getPathToBundleContent() {
        return new File(getLocalizedPathToBundle(), "contents");
    }

    /**
     * Get paths to all images in this bundle.
     *
     * @return Array of Files to images.
     */
    public File[] getImagePaths() {
        File images = new File(getPathToBundleContent(), "images");
        List<File> paths = new ArrayList<>();
        if (images.exists()) {
            // Entries come in File.list() order, which is not sorted.
            for (String currentPath : images.list()) {
                paths.add(new File(images, currentPath));
            }
        }

        return paths.toArray(new File[0]);
    }

    /**
     * Get path to given image directory within this bundle
     *
     * @param filename The filename of the image
     * @return Path to image (e.g. /sd/Tours/.../image.png)
     */
    public File getImagePath(String filename) {
        File images = new File(getPathToBundleContent(), "images");
        return new File(images, filename);
    }

    /**
     * Get path to badge image in this bundle.
     *
     * @return Path to image (e.g. /sd/Tours/.../badge@2x.png)
     */
    public File getBadgePath() {
        // Ensure that we start with the "@2x" version, if it exists
        List<File> possibleBadgePaths = Arrays.asList(
                // "@2x"-suffix PNG in localized directory
                new File(getLocalizedPathToBundle(), "badge@2x.png"),

                // "@2x"-suffix JPG in localized directory
                new File(getLocalizedPathToBundle(), "badge@2x.jpg"),

                // "@2x"-suffix PNG in bundle root directory
                new File(getPathToBundle(), "badge@2x.png"),

                // "@2x"-suffix JPG in bundle root directory
                new File(getPathToBundle(), "badge@2x.jpg"),

                // PNG in localized directory
                new File(getLocalizedPathToBundle(), "badge.png"),

                // JPG in localized directory
                new File(getLocalizedPathToBundle(), "badge.jpg"),

                // PNG in bundle root directory
                new File(getPathToBundle(), "badge.png"),

                // JPG in bundle root directory
                new File(getPathToBundle(), "badge.jpg")
        );

        // Return the first path that exists
        for (File currentBadgePath: possibleBadgePaths) {
            // The first candidate that exists wins, so "@2x" images are preferred over plain ones.
            if (currentBadgePath.exists()) {
                return currentBadgePath;
            }
        }

        // When nothing exists, the first candidate is returned even though it is missing, so
        // callers must check exists().
        return possibleBadgePaths.get(0);
    }

    public abstract void loadBundle();

    protected String[] JSONArrayToStringArray(JSONArray array) throws JSONException {
        // An empty JSON array gives an empty String array.
        String[] toReturn = new String[array.length()];
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = array.getString(i);
        }
        return toReturn;
    }

    public List<String> getApplicableContentThemeIds() {
        // Returns the live list, so changes made by callers affect this bundle.
        return mApplicableContentThemeIds;
    }

    public String getBundleId() {
        return mBundleId;
    }

    public Context getContext() {
        return mContext;
    }

    public BundleMetadata getMetadata() {
        return mMetadata;
    }

    public int getOrder() {
        return mOrder;
    }

    public String getSection() {
        return mSection;
    }

    public long getSize() {
        return mFileSize;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getVersion() {
        return mVersion;
    }

    public boolean isError() {
        return mError;
    }

    public void setApplicableContentThemeIds(List<String> applicableContentThemeIds) {
        mApplicableContentThemeIds = applicableContentThemeIds;
    }

    public void setBundleId(String bundleId) {
        mBundleId = bundleId;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setMetadata(BundleMetadata metadata) {
        mMetadata = metadata;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public void setSection(String section) {
        mSection = section;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
