package uk.co.lanbetro.core.cms;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * File access for the bundle writers. Paths are relative to the manager's storage root.
 */
public interface FileManager {

    boolean existsAtPath(String path);

    /**
     * Creates the directory and any missing parents.
     */
    void createDirectory(String path);

    void writeToFile(String content, String path);

    void writeToFile(JSONObject json, String path);

    /**
     * Writes the bytes under the root, creating parent directories, and returns the absolute path
     * written, or null if the write failed.
     */
    String writeToAbsolutePath(byte[] data, String path);

    /**
     * A path that already starts with the root (such as a resolved media library path) is used
     * as it is.
     */
    File fileFromRelativePath(String path);

    /**
     * Entries of the directory as "path/name", or an empty list when it does not exist.
     */
    List<String> contentsOfPath(String path);

    /**
     * Deletes the file or the directory with everything in it.
     */
    void deletePath(String path);
}
