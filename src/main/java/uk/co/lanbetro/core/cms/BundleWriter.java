/*
 * Base class for writers that lay out content on disk through one shared FileManager. Subclasses
 * build paths from the public language field and use the directory and metadata-list helpers.
 * PathType maps each content kind to its folder name, and Base is the empty root.
 */
package uk.co.lanbetro.core.cms;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract  class BundleWriter {
    private final FileManager mFileManager;
    /**
     * Null until a caller sets it. Subclasses format it into their per-language paths.
     */
    public String language = null;

    public enum PathType {
        Base(""),
        EnBase("en"),
        Contents("contents"),
        Audio("audio"),
        Images("images"),
        Video("video"),
        Documents("documents");

        private String mFolder;

        private PathType(String folder) {
            mFolder = folder;
        }

       public String getFolder() {
            return mFolder;
        }
    }

    public BundleWriter(FileManager fileManager) {
        mFileManager = fileManager;
    }

    /**
     * Adds the items in list order under key. A JSONException is only printed, which leaves
     * metadata without that key.
     */
    protected void addListToMetadata(List<String> listItems, String key, JSONObject metadata) {
            JSONArray jsa = new JSONArray();
            for (String item: listItems) {
                jsa.put(item);
            }
            try {
                metadata.put(key, jsa);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    public void createDirectoryIfNeededAtPath(String path) {
        // Checks first so that a directory that already exists is left as it is.
        if (!mFileManager.existsAtPath(path)) {
            mFileManager.createDirectory(path);
        }
    }

    public FileManager getFileManager() {
        return mFileManager;
    }

    /**
     * Root folder of this writer's bundles; null for writers without one (badges, link screens).
     */
    public String getBundlesRootPath() {
        return null;
    }
}
