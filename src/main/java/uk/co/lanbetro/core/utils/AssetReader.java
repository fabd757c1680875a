package uk.co.lanbetro.core.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads files bundled in the app's assets.
 */
public class AssetReader {

    /**
     * The asset as UTF-8 text, or null when it cannot be read.
     */
    public static String readFileAsString(Context context, String assetPath) {
        byte[] bytes = readFileAsBytes(context, assetPath);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The asset's bytes, or null when it cannot be read.
     */
    public static byte[] readFileAsBytes(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the asset to the file, replacing it. Returns false if the copy failed.
     */
    public static boolean copyAssetToFile(Context context, String assetPath, File destination) {
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy would look like a finished one to the callers, which check exists().
            destination.delete();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
