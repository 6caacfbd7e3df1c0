package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. Reports RINGTONE_SET or ERROR by broadcast.
 */
public class SetRingtoneService extends IntentService {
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
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
		try {
			File file = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		sendBroadcast(result);
	}

	/** The track's file in the folder of its sound type: the asset, the cached download or the web file. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.url).getName());
		file.getParentFile().mkdirs();
		if (!item.isAsset() && !AudioCacheMap.cachedFile(item.url).exists()) {
			HttpDownloads.download(HttpDownloads.openConnection(item.url, "audio/*", null, 30000, 60000), file,
					new HttpDownloads.DownloadListener2() {
						@Override public boolean onProgress(long bytes) { return false; }
						@Override public void addBytes(long bytes) { }
					});
			return file;
		}
		try (InputStream in = item.isAsset() ? getAssets().open(folder.isEmpty() ? item.url : folder + "/" + item.url)
				: new java.io.FileInputStream(AudioCacheMap.cachedFile(item.url));
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer))
				out.write(buffer, 0, n);
		}
		return file;
	}
}
