package com.mivorio.dev640835.app634405;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the metadata of a track on the web. */
public class UrlInfoTask extends TrackInfoTask<String> {

	public UrlInfoTask(ShoutcastListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastInfo read(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(url, new HashMap<String, String>());
		return fromMetadata(retriever);
	}
}
