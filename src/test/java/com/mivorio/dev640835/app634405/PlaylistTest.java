/*
 * Builds a three-item playlist through PlaylistExpander from an asset, a server-relative URL and a
 * live stream. It then checks wrap-around navigation under the repeat and shuffle modes, address
 * resolution against Playlist.server, and that an unreadable remote playlist gives null. It also
 * checks that a saved PlaylistFile reads back with the same content, index and folder.
 */
package com.mivorio.dev640835.app634405;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist threeTracks() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Music/list", "Music");
		// The four arrays run in parallel, one entry per item, and the last one gives each item's
		// kind.
		expander.expand(new String[] { "a.wav", "/b.wav", "/live" }, new String[] { "A", "B", "Live" },
				new String[] { "", "", "" }, new String[] { "asset", "url", "live" });
		return expander.toPlaylist();
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		Playlist playlist = threeTracks();
		// Going back from index 0 wraps around to the last index, 2.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// Under the default repeat mode, completing the last track ends the list. ONE_TRACK
		// replays the same index on completion, but a MANUAL advance still moves on and wraps to
		// 0.
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnce() {
		Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> visited = new HashSet<Integer>();
		// The loop stops when advance reports the end, and three distinct indices prove that every
		// track was reached first.
		while (playlist.advance(Playlist.AdvanceReason.COMPLETED))
			visited.add(playlist.getCurrentIndex());
		assertEquals(3, visited.size());
	}

	@Test
	public void expandingResolvesAddressesAndFolders() {
		Playlist playlist = threeTracks();
		assertEquals("Music", playlist.folder);
		assertEquals("a.wav", playlist.getUrl(0));
		// A leading slash marks a server-relative path, which gets Playlist.server as a prefix,
		// while the asset name stays as it is.
		assertEquals(Playlist.server + "/b.wav", playlist.getUrl(1));
		assertTrue(playlist.getItem(2).stream.isLiveStream());
		assertFalse(playlist.getItem(2).isDownloadable());
	}

	@Test
	public void unreadableRemotePlaylistExpandsToNothing() throws Exception {
		// The loopback server has no handler for /missing.m3u, so the fetch gets a 404 rather than
		// a refused connection.
		AudioServer.start();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Music/list", "Music");
		assertNull(expander.expand(new String[] { "/missing.m3u" }, new String[] { "" }, new String[] { "" },
				new String[] { "playlist" }).toPlaylist());
	}

	@Test
	public void savedPlaylistReadsBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		// The playlist is written into the app context's storage as list.json and read back into a
		// fresh PlaylistFile.
		new Playlist.PlaylistFile(playlist).write(context, "list.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(context, "list.json");
		Playlist read = file.getPlaylist(context);
		assertTrue(read.matches(playlist) && read.isSameContent(playlist));
		assertEquals(1, read.getCurrentIndex());
		assertEquals("Music", read.folder);
	}
}
