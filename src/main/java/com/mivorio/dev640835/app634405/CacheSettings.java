package com.mivorio.dev640835.app634405;

import android.os.Environment;

import java.io.File;

/** The cache's settings: it keeps files on the external storage, and downloads only on request. */
final class CacheSettings {
	private CacheSettings() { }

	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloaded files are kept until deleted. */
	static boolean isKeepingCache() {
		return true;
	}

	/** Queued tracks wait for a request. */
	static boolean isAutoDownloading() {
		return false;
	}

	static File getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev640835.app634405/cache/audio");
	}
}
