/*
 * Reads metadata files from a folder: metadata.json as a JSON object, a JSON array or raw text,
 * and bundled_metadata.json as raw text. The JSON loaders never return null and fall back to an
 * empty object or array when the file is missing, unreadable or unparsable, so callers cannot tell
 * an empty file from an absent one. The raw-text loaders return null instead.
 */
package uk.co.lanbetro.core.activities.classes;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDMetaLoader {
	private static String loadMetadataString(final String path,
			final String fileName) {
		final File file = new File(path, fileName);
		return loadFile(file);
	}
	
	/**
	 * Maps the whole file read-only, decodes it with the default charset and closes the stream via
	 * try-with-resources; any exception returns null.
	 */
	public static String loadFile(final File file) {
		try {
			try (final FileInputStream stream = new FileInputStream(file)) {
				final FileChannel fc = stream.getChannel();
				final MappedByteBuffer bb = fc.map(
						FileChannel.MapMode.READ_ONLY, 0, fc.size());
				return Charset.defaultCharset().decode(bb).toString();
			}
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static String loadBundledMeta(String path) {
		return loadMetadataString(path, "bundled_metadata.json");
	}

	public static JSONObject load(String path) {
		String str = loadMetadataString(path, "metadata.json");
		if (str == null) {
			return new JSONObject();
		}
		try {
			return new JSONObject(str);
		}
		catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Delegates with the absolute path.
	 */
	public static JSONObject load(File path) {
		return load(path.getAbsolutePath());
	}
	
	public static String loadString(File path) {
		 return loadMetadataString(path.getAbsolutePath(), "metadata.json");
	}

	public static JSONArray loadArray(File path) {
		return loadArray(path.getAbsolutePath());
	}
	
	/**
	 * A file holding an object rather than an array fails to parse here and yields an empty array.
	 */
	public static JSONArray loadArray(String path) {
		String str=loadMetadataString(path, "metadata.json");
		if (str == null) {
			return new JSONArray();
		}
		try {
			return new JSONArray(str);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
