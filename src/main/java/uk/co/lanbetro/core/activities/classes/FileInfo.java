/*
 * Value holder for one downloadable file: its path, size in bytes, container name and a new
 * version number that is set after construction.
 */
package uk.co.lanbetro.core.activities.classes;

/**
 * Contains information related to file, its path, container and new version.
 */
public class FileInfo {
	private String mFilePath;
	private String mContainer;
	private int mNewVersion;
	private long mFileSize;
	
	public FileInfo(String filePath, long size, String container)
	{
		mFilePath = filePath;
		mFileSize = size;
		mContainer = container;
	}
	
	public String getContainer() {
		return mContainer;
	}
	
	public int getNewVersion() {
		return mNewVersion;
	}
	
	public String getPath() {
		return mFilePath;
	}
	
	public long getSize() {
		return mFileSize;
	}
	
	public void setNewVersion(int newVersion) {
		mNewVersion = newVersion;
	}
}
