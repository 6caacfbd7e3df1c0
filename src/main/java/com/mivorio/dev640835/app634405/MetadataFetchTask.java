/*
 * Turns a stream address into its server's summary page and parses that page's seven
 * comma-separated fields into a ShoutcastInfo for the TrackInfoTask base.
 */
package com.mivorio.dev640835.app634405;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's summary page, /7.html, which holds
 * "listeners,status,peak,max,unique,bitrate,title".
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

	public MetadataFetchTask(ShoutcastListener listener) {
		super(listener);
	}

	public MetadataFetchTask(TrackCallbacks.AudioLoadListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastInfo read(String streamUrl) throws IOException {
		Uri stream = Uri.parse(streamUrl);
		String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
		HttpURLConnection connection = HttpDownloads.openConnection(page, "text/html", null, 30000, 60000);
		try (InputStream in = connection.getInputStream()) {
			// Every HTML tag is removed before splitting, so a page like <body>5,1,9,...</body>
			// yields bare fields.
			String text = new String(HttpDownloads.readAll(in), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim();
			// A limit of 7 keeps commas in the title: 5,1,9,100,4,128,Song, Live gives the title
			// Song, Live.
			String[] fields = text.split(",", 7);
			if (fields.length < 7)
				throw new IllegalArgumentException("Not a stream summary: " + text);
			ShoutcastInfo info = new ShoutcastInfo(fields[6]);
			// Integer.parseInt throws NumberFormatException on a field that is not a number.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.onlineStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} finally {
			// Runs after the stream closes, whether parsing succeeded or threw.
			connection.disconnect();
		}
	}
}
