/*
 * Handles each request on the IntentService worker thread. It reads the track from the assets, the
 * cache or the web, copies it into a new media store audio entry flagged for the requested sound
 * type, and makes that entry the default. The entry goes in the public folder that matches the
 * type. Any IOException or runtime failure removes a created entry, and the broadcast then
 * switches from RINGTONE_SET to ERROR with the message.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adds a track to the media store's ringtone, notification or alarm folder and makes it the
 * default sound of that type. Reports RINGTONE_SET or ERROR by broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefixes the actions and extras with the class name to keep them unique among broadcasts.
	 */
	private static final String PREFIX = "com.mivorio.dev640835.app634405.SetRingtoneService.";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// Keeps the last path part, e.g. tones/bell.mp3 gives bell.mp3.
		String name = new File(item.url).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Exactly one of these three flags is true, matching the chosen type.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From Android 10 the store takes a folder relative to shared storage; older versions take
		// a full file path in the public folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		else
			values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath());
		// Prepared as success and replaced on failure, so exactly one broadcast is sent.
		Intent result = new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
		Uri uri = null;
		// The source opens before the entry is inserted, so a source that cannot be opened creates
		// no entry.
		try (InputStream in = open(item, folder)) {
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer))
					out.write(buffer, 0, n);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// Removes an entry that was created but not filled or not set as the default.
			if (uri != null)
				getContentResolver().delete(uri, null, null);
			result = new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		sendBroadcast(result);
	}

	/** The track's sound: the asset, the cached download or the file on the web. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(folder.isEmpty() ? item.url : folder + "/" + item.url);
		File cached = AudioCacheMap.cachedFile(item.url);
		// An existing cached file is used in preference to fetching the track from the web.
		return cached.exists() ? new FileInputStream(cached)
				: HttpDownloads.openConnection(item.url, "audio/*", null, 30000, 60000).getInputStream();
	}
}
