/*
 * Checks two parts of the app without a screen: AudioService stopping with an ERROR broadcast when
 * its only track cannot be played, and the track menu that PlaylistAdapter builds for a web file,
 * a live stream and a local asset. A helper expands a one-track playlist for each case.
 */
package com.mivorio.dev640835.app634405;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Expands a one-track playlist titled "Track" from a single file and type, as a playlist
	 * manager would.
	 */
	private static Playlist playlist(String file, String type) {
		return new Playlist.PlaylistExpander("Audio163258/list", "").expand(new String[] { file },
				new String[] { "Track" }, new String[] { "" }, new String[] { type }).toPlaylist();
	}

	@Test
	public void unplayableTrackStopsWithAnError() throws Exception {
		Host host = new Host();
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(playlist("missing.wav", "asset"));
		// Plays track 0; runUntil lets Host hand the command to the service.
		app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
		host.runUntil(() -> error() != null);
		Intent error = error();
		assertTrue(player.isStopped());
		assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).startsWith("Unable to play the track"));
	}

	private Intent error() {
		// Robolectric's broadcast list is locked on itself while it is read, because the service
		// may broadcast from another thread.
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		synchronized (intents) {
			for (Intent intent : intents)
				if (AudioService.ERROR.equals(intent.getAction()))
					return intent;
		}
		return null;
	}

	/** Only a file on the web gets the cache entries. */
	@Test
	public void trackMenuOffersTheCacheForWebFilesOnly() {
		// The row layout is inflated under the app theme.
		Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
		int[] sizes = new int[3];
		// A web file, a live stream and a local asset, given by path and type.
		String[][] tracks = { { "/a.wav", "url" }, { "/live", "live" }, { "a.wav", "asset" } };
		for (int i = 0; i < tracks.length; i++) {
			PlaylistAdapter adapter = new PlaylistAdapter(themed, index -> { }, (menu, index) -> { },
					playlist(tracks[i][0], tracks[i][1]), R.layout.audio_list_row_audio163258);
			RecyclerView list = new RecyclerView(themed);
			list.setLayoutManager(new LinearLayoutManager(themed));
			list.setAdapter(adapter);
			// Measuring and laying out the list creates the holder for row 0; without it
			// findViewHolderForAdapterPosition returns null.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			ContextMenuBuilder menu = new ContextMenuBuilder(themed);
			list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
			sizes[i] = menu.size();
		}
		// The web file gets four menu items.
		assertEquals(4, sizes[0]);
		// Sizes cannot be negative, so a sum of 0 means that neither the stream nor the asset gets
		// any item.
		assertEquals(0, sizes[1] + sizes[2]);
	}
}
