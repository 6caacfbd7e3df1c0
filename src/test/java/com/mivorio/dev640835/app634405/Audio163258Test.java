package com.mivorio.dev640835.app634405;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio163258Test {
	private Host host;
	private ActivityController<Audio163258> controller;
	private Audio163258 screen;

	@Before
	public void open() throws Exception {
		host = new Host();
		controller = Robolectric.buildActivity(Audio163258.class).setup();
		screen = controller.get();
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	@Test
	public void showsThePlaylistExpandedByItsManager() throws Exception {
		host.runUntil(() -> (adapter() != null) && (adapter().getItemCount() == 3));
		assertEquals("Tone", adapter().getItemAt(0).title);
		assertEquals("Chime", adapter().getItemAt(1).title);
		assertEquals(Playlist.server + "/audio/chime.wav", adapter().getItemAt(1).url);
		assertEquals("Live radio", adapter().getItemAt(2).title);
	}
}
