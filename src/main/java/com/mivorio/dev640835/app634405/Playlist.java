/*
 * Holds an ordered list of AudioItems with a current index, and a play order that step walks
 * either directly or through a shuffled permutation of indices. PlaylistExpander builds a Playlist
 * from resource string arrays, fetching remote M3U playlists over HTTP and splicing their tracks
 * in place. Its volatile state lets another thread cancel the loop. PlaylistFile saves and loads a
 * Playlist as JSON in the app's private files, writing through a temporary file. Both helpers
 * track their progress through the same State enum.
 */
package com.mivorio.dev640835.app634405;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A screen's list of tracks, with the current track and the play order. */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** When a playlist's remote parts are fetched: AUTOMATIC whenever it is stale or refreshed. */
	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The track type of a remote M3U playlist, which expanding replaces with its tracks. */
	static final String TYPE_PLAYLIST = "playlist";

	/** The audio server that resource addresses starting with "/" are on: the setting audio.server. */
	static String server = System.getProperty("audio.server", "http://127.0.0.1:8765");

	public String id = "";
	public String title = "";
	public String creator = "";
	public String image = "";
	public String annotation = "";
	public String info = "";
	/** The assets folder that the asset tracks are in. */
	public String folder = "";
	public String ownerName = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Only build and getPlaylist fill this list, both on a newly created Playlist.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Holds a permutation of item indices; step rebuilds it whenever its size differs from the
	 * item count.
	 */
	private final List<Integer> shuffledOrder = new ArrayList<Integer>();
	/**
	 * Only a valid index replaces this value, so once a track is current it cannot go back to -1.
	 */
	private int currentIndex = -1;

	/** Playlist objects are shared between the screens and the services on the main thread only. */
	public static void checkState() {
		// The loopers are compared, so a worker thread with no looper (null) also fails.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists are merged on the main thread");
	}

	/** True when a track of the resources is a remote playlist, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length; i++) {
			// Entries pair up by index. The length check guards a files array shorter than types,
			// and an empty file name does not count.
			if (TYPE_PLAYLIST.equals(types[i]) && (i < files.length) && (files[i].length() > 0))
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	/** True for the current track, which pause, stop and rewind act on. */
	public boolean canPlay(int index) {
		// Only the current index passes, so with no current track (-1) nothing is playable.
		return isValidIndex(index) && (index == currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by isSameAs rather than identity, returning the first hit.
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url))
				return i;
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range value is ignored, and the current track stays as it was.
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The same list, though perhaps another version of it. */
	public boolean matches(Playlist other) {
		// Compares ids only, so two loads of the same file match even if their tracks differ;
		// sameAs below tests identity.
		return (other != null) && id.equals(other.id);
	}

	public boolean sameAs(Object other) {
		return this == other;
	}

	public boolean isSameContent(Playlist other) {
		// Order counts: the same tracks in another order are different content.
		if ((other == null) || (other.size() != size()))
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** Draws a new play order for shuffle mode. */
	public void shuffle() {
		shuffledOrder.clear();
		for (int i = 0; i < items.size(); i++)
			shuffledOrder.add(i);
		// A fresh order is drawn on each call, so it changes every time shuffle runs.
		Collections.shuffle(shuffledOrder);
	}

	/** Moves to the next track: a finished track repeats in ONE_TRACK, and the end wraps in ALL_TRACKS or on a tap. */
	public boolean advance(AdvanceReason reason) {
		// Repeat-one keeps the index unchanged and reports true as long as there is a current
		// track.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK))
			return currentIndex != -1;
		// A tap always wraps, but a finished track wraps only in ALL_TRACKS. With OFF, the last
		// track ends by returning false.
		return step(1, (reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS));
	}

	public boolean previous() {
		// Going back always wraps, e.g. from index 0 of 5 to index 4.
		return step(-1, true);
	}

	private boolean step(int delta, boolean wrap) {
		int count = items.size();
		if (count == 0)
			return false;
		// Rebuilds the order when none has been drawn or the item count has changed.
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffledOrder.size() != count))
			shuffle();
		// In shuffle mode the walk runs over positions in shuffledOrder, so position is where the
		// current index sits there.
		int position = (shuffleMode == ShuffleMode.SHUFFLE) ? shuffledOrder.indexOf(currentIndex) : currentIndex;
		// With no current track, forward starts at the first position and backward at the last;
		// e.g. with count 5 and delta -1 it gives 4.
		int next = (position == -1) ? ((delta > 0) ? 0 : count - 1) : position + delta;
		if ((next < 0) || (next >= count)) {
			if (!wrap)
				return false;
			// Adding count before the modulo keeps the result in range: (-1 + 5) % 5 = 4, and (5 +
			// 5) % 5 = 0.
			next = (next + count) % count;
		}
		// In shuffle mode this maps the position back to an item index; e.g. order [2,0,1] at
		// position 1 selects item 0.
		currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? shuffledOrder.get(next) : next;
		return true;
	}

	/** Builds a playlist from the resource arrays, fetching the tracks of remote playlists. */
	public static class PlaylistExpander {
		public String fileName = "";
		public String ownerName = "";
		public String creator = "";
		public String image = "";
		public String annotation = "";
		public String info = "";
		/** The assets folder; by default the folder part of the id. */
		public String folder;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that a cancel from another thread stops the expand loop at its next entry.
		 */
		private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

		/** For the screen's playlist: its file name, set next, is its id. */
		public PlaylistExpander(Context context) {
			// The id stays null, so build falls back to fileName. The title is the activity's, or
			// empty for any other context.
			this(null, (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : "");
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds a track for each entry, and the tracks of each remote playlist in its place. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The four arrays pair up by index, and each entry's type decides how it is read.
			state = PlaylistFile.State.RUNNING;
			try {
				// Cancellation is checked before each entry, not during a fetch.
				for (int i = 0; (i < files.length) && !isCancelled(); i++) {
					AudioItem.StreamType stream = AudioItem.StreamType.of(types[i]);
					// Asset names stay relative to the assets folder; other addresses go through
					// resolve.
					String file = (stream == AudioItem.StreamType.ASSET) ? files[i] : resolve(files[i]);
					if (TYPE_PLAYLIST.equals(types[i]))
						readM3u(file, descriptions[i]);
					else
						items.add(new AudioItem(titles[i], file, descriptions[i], stream));
				}
				// A cancelled run keeps CANCELLED instead of DONE, so toPlaylist then returns
				// null.
				if (!isCancelled())
					state = PlaylistFile.State.DONE;
			} catch (IOException e) {
				// A failed fetch stops the loop. Tracks already added stay in items, and build
				// still uses them.
				state = PlaylistFile.State.FAILED;
			}
			return this;
		}

		private static String resolve(String address) {
			// For example, /music/a.mp3 becomes server + /music/a.mp3, while full addresses pass
			// unchanged.
			return address.startsWith("/") ? server + address : address;
		}

		private void readM3u(String url, String description) throws IOException {
			HttpURLConnection connection = HttpDownloads.openConnection(url, "audio/x-mpegurl", null, 30000, 60000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String trackTitle = null;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					// A line such as #EXTINF:123,Artist - Song sets the title Artist - Song for
					// the next address line; other # lines are skipped.
					if (line.startsWith("#EXTINF:") && line.contains(","))
						trackTitle = line.substring(line.indexOf(',') + 1);
					else if ((line.length() > 0) && !line.startsWith("#")) {
						String address = resolve(line);
						// Without an EXTINF title, the last path segment names the track, e.g.
						// a.mp3 from .../songs/a.mp3.
						items.add(new AudioItem((trackTitle != null) ? trackTitle : Uri.parse(address).getLastPathSegment(),
								address, description, AudioItem.StreamType.FILE));
						// Clears the title so that it applies to one track only.
						trackTitle = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The expanded playlist, or null when expanding failed or was cancelled. */
		public Playlist toPlaylist() {
			// build itself ignores state; this wrapper is what checks it.
			return (state == PlaylistFile.State.DONE) ? build() : null;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : fileName;
			playlist.title = title;
			// For example, id music/rock/list gives folder music/rock, and an id with no slash
			// gives an empty folder.
			playlist.folder = (folder != null) ? folder
					: playlist.id.contains("/") ? playlist.id.substring(0, playlist.id.lastIndexOf('/')) : "";
			playlist.ownerName = ownerName;
			playlist.creator = creator;
			playlist.image = image;
			playlist.annotation = annotation;
			playlist.info = info;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Copies the item references into the new playlist's list.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = PlaylistFile.State.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.State.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.State.CANCELLED;
		}
	}

	/** A playlist saved as JSON in the app's files. */
	public static class PlaylistFile {
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		/** When the file read was last written. */
		public long lastModified;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() { }

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public void read(Context context, String name) throws IOException {
			state = State.RUNNING;
			// Resolves the name in the app's private files directory.
			File file = context.getFileStreamPath(name);
			if (!file.exists()) {
				state = State.FAILED;
				throw new FileNotFoundException(name);
			}
			// Taken before reading, so it reflects the file as found.
			lastModified = file.lastModified();
			byte[] bytes;
			try (FileInputStream in = new FileInputStream(file)) {
				bytes = HttpDownloads.readAll(in);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			try {
				json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			// A cancel during the read keeps CANCELLED, though json is loaded even so.
			if (!isCancelled())
				state = State.DONE;
		}

		/** The playlist that read() loaded. */
		public Playlist getPlaylist(Context context) {
			Playlist result = new Playlist();
			// optString returns an empty string for a missing key, so absent fields become empty.
			result.id = json.optString("id");
			result.title = json.optString("title");
			result.creator = json.optString("creator");
			result.image = json.optString("image");
			result.annotation = json.optString("annotation");
			result.info = json.optString("info");
			result.folder = json.optString("folder");
			JSONArray tracks = json.optJSONArray("items");
			for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("title"), track.optString("url"),
						track.optString("description"), AudioItem.StreamType.valueOf(track.optString("stream")));
				item.artist = track.optString("artist");
				item.album = track.optString("album");
				item.year = track.optString("year");
				result.items.add(item);
			}
			// A saved index outside the loaded tracks is ignored, leaving -1.
			result.setCurrentIndex(json.optInt("currentIndex", -1));
			return result;
		}

		/** Writes the playlist; a cancelled write leaves the old file. */
		public void write(Context context, String name) throws IOException {
			state = State.RUNNING;
			JSONObject out = new JSONObject();
			try {
				// currentIndex is saved so that getPlaylist can restore the current track.
				out.put("id", playlist.id).put("title", playlist.title).put("creator", playlist.creator)
						.put("image", playlist.image).put("annotation", playlist.annotation)
						.put("info", playlist.info).put("folder", playlist.folder)
						.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
							.put("description", item.description).put("stream", item.stream.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.put("items", tracks);
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			File file = context.getFileStreamPath(name);
			// Writing to a .tmp sibling and then renaming keeps the old file whole until the new
			// one is complete.
			File temp = new File(file.getPath() + ".tmp");
			try (OutputStream stream = new FileOutputStream(temp)) {
				stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
			}
			// A cancel after the write still discards it: the temp file is deleted and the method
			// returns quietly. Only a failed rename throws.
			if (isCancelled() || !temp.renameTo(file)) {
				temp.delete();
				if (!isCancelled())
					throw new IOException("Cannot write " + file);
				return;
			}
			state = State.DONE;
		}
	}
}
