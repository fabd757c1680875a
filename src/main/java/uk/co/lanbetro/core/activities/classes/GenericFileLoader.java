/*
 * Static helpers that read text from a file path or from the app's assets, and list the top level
 * of the assets. Errors give null for plain files, and an empty string or array for assets, while
 * a null context gives null.
 */
package uk.co.lanbetro.core.activities.classes;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import trikita.log.Log;

public class GenericFileLoader {
	private static AssetManager assetManager;
	
	/**
	 * Maps the whole file read-only and decodes it with the platform default charset; any error,
	 * including a missing file, returns null.
	 */
	public static String load(String path, final String filename) {
		try {
			final File file  = new File(path, filename);
			
			final FileInputStream stream = new FileInputStream(file);
			try {
				final FileChannel fc = stream.getChannel();
				final MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				return Charset.defaultCharset().decode(bb).toString();
			}
			finally {
				stream.close();
			}
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static String loadFromAssets(final String path, final String filename, Context context) {
		if (context == null) {
			Log.e("FileLoader:AssetManager", "Context was null");
			return null;
		}
			
		assetManager = context.getAssets();
		
		try
		{
			byte[] buffer = null;
			// Path and filename are joined directly, so path needs its own trailing separator, as
			// in "data/" + "x.json".
			InputStream fIn = assetManager.open(path + filename, AssetManager.ACCESS_BUFFER);
			// The buffer is sized from available() and filled by one read; new String decodes it
			// with the default charset.
			buffer = new byte[fIn.available()];
			fIn.read(buffer);
			fIn.close();
			
			return new String(buffer);			
		} 
		catch (IOException ex) {
			ex.printStackTrace();
		}
		// Read failures return an empty string, unlike the null returned for a null context.
		return new String();
	}

	public static String[] listAssets(Context context) {
		if (context == null) {
			Log.e("FileLoader:AssetManager", "Context was null");
			return null;
		}
			
		assetManager = context.getAssets();
		
		try
		{
			// An empty path lists the top-level asset entries.
			return assetManager.list(new String());
		} 
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return new String[0];
	}
}
