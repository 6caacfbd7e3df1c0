package com.mivorio.dev640835.app634405;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the main thread and hands it to the listener; a source that cannot be
 * read gives the empty info.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, ShoutcastInfo> {
	private final ShoutcastListener listener;

	protected TrackInfoTask(ShoutcastListener listener) {
		this.listener = listener;
	}

	protected abstract ShoutcastInfo read(Source source) throws IOException;

	@SafeVarargs
	@Override
	protected final ShoutcastInfo doInBackground(Source... sources) {
		try {
			return read(sources[0]);
		} catch (IOException | RuntimeException e) {
			return ShoutcastInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		listener.onShoutcastInfo(info);
	}

	/** The title and bitrate of a file's metadata, or the empty info when it has neither. */
	static ShoutcastInfo fromMetadata(MediaMetadataRetriever retriever) throws IOException {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if ((title == null) && (bitrate == null))
				return ShoutcastInfo.empty();
			ShoutcastInfo info = new ShoutcastInfo((title != null) ? title : "");
			info.bitrate = (bitrate != null) ? Integer.parseInt(bitrate) / 1000 : 0;
			return info;
		} finally {
			retriever.release();
		}
	}
}
