/*
 * Reads the file named by the request's filename extra from the app's private files, rebuilds an
 * AudioCacheMap from its parcel bytes, and broadcasts the result. The reply always carries the
 * filename, so a receiver can tell which file the answer is for, but only the LOADED reply carries
 * the cache.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a cache map that AudioCacheSaver saved, and reports LOADED or ERROR by broadcast. A file
 * not saved yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		File file = getFileStreamPath(fileName);
		AudioCacheMap cache = new AudioCacheMap();
		Parcel parcel = Parcel.obtain();
		try {
			// A missing file is not an error: the new empty map is broadcast as LOADED.
			if (file.exists()) {
				byte[] bytes;
				try (FileInputStream in = new FileInputStream(file)) {
					bytes = HttpDownloads.readAll(in);
				}
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the read position at the end of the data, so it must be
				// rewound before CREATOR reads the entry count.
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			result.setAction("com.mivorio.dev640835.app634405.AudioCacheLoader.broadcast.LOADED")
					.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
		} catch (IOException | RuntimeException e) {
			result.setAction("com.mivorio.dev640835.app634405.AudioCacheLoader.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
