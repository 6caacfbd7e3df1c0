package com.mivorio.dev640835.app634405;

/** The cache of downloaded tracks, by their addresses. */
public interface PendingTask {
	CacheItem getCacheItem(String fromUri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setItemProgress(String fromUri, int progress);

	void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

	void setItemStatus(String fromUri, CacheItem.CacheState status);

	void setItemPath(String fromUri, String path);

	void setItemDownloaded(String fromUri, boolean downloaded);

	boolean containsItem(String fromUri);

	/** True when the entry's file was downloaded. */
	boolean isCached(String fromUri);

	CacheItem.CacheState getItemStatus(String fromUri);

	String getItemPath(String fromUri);

	/** Where the file is written until it is complete. */
	String getItemTempPath(String fromUri);

	/** The path that the address's file is cached under. */
	String createItemPath(String fromUri);
}
