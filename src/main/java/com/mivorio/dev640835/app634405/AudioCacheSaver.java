/*
 * Writes the parcel bytes of the cache map in the request to a file in the app's private files,
 * replacing any earlier copy, then broadcasts SAVED or ERROR with the filename. AudioCacheLoader
 * reads the same file back.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves a cache map to a file in the app's files, and reports SAVED or ERROR by broadcast. */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev640835.app634405.extra.AUDIO_CACHE";
	static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634405.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// A request without a cache makes writeToParcel throw a NullPointerException, which is
		// caught below and reported as ERROR.
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try {
			cache.writeToParcel(parcel, 0);
			File file = getFileStreamPath(fileName);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(parcel.marshall());
			}
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		// The action is the shared prefix plus the result word, for example
		// ".../AudioCacheSaver.broadcast.SAVED".
		sendBroadcast(new Intent("com.mivorio.dev640835.app634405.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
	}
}
