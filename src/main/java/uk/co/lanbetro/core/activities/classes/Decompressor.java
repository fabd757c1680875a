/*
 * Unpacks each entry of a zip file under a target directory, streaming the bytes through one
 * buffer and refusing any entry whose resolved path falls outside that directory.
 */
package uk.co.lanbetro.core.activities.classes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a directory, creating the directories it needs.
 */
public class Decompressor {
	private final String mZipFile;
	private final String mLocation;

	public Decompressor(String zipFile, String location) {
		mZipFile = zipFile;
		mLocation = location;
	}

	public void unzip() throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(mZipFile))) {
			byte[] buffer = new byte[8192];
			// The canonical form resolves ".." and links, so the prefix check compares real paths.
			String base = new File(mLocation).getCanonicalPath();
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(mLocation, entry.getName());
				String targetPath = target.getCanonicalPath();
				// The separator suffix stops a sibling such as "/data/out2" passing for the base
				// "/data/out".
				if (!targetPath.equals(base) && !targetPath.startsWith(base + File.separator)) {
					throw new IOException("Zip entry is outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry can come before its directory entry, or have none, so its parents
				// are made here.
				target.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(target)) {
					int count;
					while ((count = zin.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
				zin.closeEntry();
			}
		}
	}
}
