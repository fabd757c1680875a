/*
 * Implements FileManager on the device file system, and every method resolves its path through
 * fileFromRelativePath against the base directory. Text is stored as UTF-8 and JSON as its string
 * form. Write errors are printed and reach the caller only as writeToAbsolutePath's null return.
 */
package uk.co.lanbetro.core.cms;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * FileManager over a directory on the device, normally StorageManager.getDir.
 */
public class BundleFileManager implements FileManager {

    private final Context mContext;
    private final String mBasePath;

    public BundleFileManager(Context context, String basePath) {
        mContext = context;
        mBasePath = basePath;
    }

    @Override
    public boolean existsAtPath(String path) {
        return fileFromRelativePath(path).exists();
    }

    @Override
    public void createDirectory(String path) {
        fileFromRelativePath(path).mkdirs();
    }

    @Override
    public void writeToFile(String content, String path) {
        // Unlike writeToAbsolutePath, this creates no parent directories and does not tell the
        // caller when the write fails.
        writeBytes(content.getBytes(StandardCharsets.UTF_8), fileFromRelativePath(path));
    }

    @Override
    public void writeToFile(JSONObject json, String path) {
        writeToFile(json.toString(), path);
    }

    @Override
    public String writeToAbsolutePath(byte[] data, String path) {
        File file = fileFromRelativePath(path);
        File parent = file.getParentFile();
        // A path with no parent part needs no directories made.
        if (parent != null) {
            parent.mkdirs();
        }
        return writeBytes(data, file) ? file.getAbsolutePath() : null;
    }

    @Override
    public File fileFromRelativePath(String path) {
        // This is a plain prefix test: with base "/files", "/files/a.json" is used as given and
        // "a.json" becomes "/files/a.json".
        if (path.startsWith(mBasePath)) {
            return new File(path);
        }
        return new File(mBasePath, path);
    }

    @Override
    public List<String> contentsOfPath(String path) {
        List<String> contents = new ArrayList<>();
        String[] names = fileFromRelativePath(path).list();
        // list returns null when the path is missing or is not a directory, which gives an empty
        // list.
        if (names != null) {
            for (String name : names) {
                // Entries keep the caller's path form, so each one can be passed back into these
                // methods.
                contents.add(path + "/" + name);
            }
        }
        return contents;
    }

    @Override
    public void deletePath(String path) {
        deleteRecursively(fileFromRelativePath(path));
    }

    private static void deleteRecursively(File file) {
        // Children go first because File.delete fails on a directory that is not empty, and the
        // results of delete are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static boolean writeBytes(byte[] data, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
