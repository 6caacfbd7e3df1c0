/*
 * Points MetadataFetchTask at loopback port 1, where the stream cannot be read. It checks that the
 * listener first hears onError with the stream address and code -1, and then onResult with
 * ShoutcastInfo.empty().
 */
package com.mivorio.dev640835.app634405;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/** An unreadable stream is reported as bad, by its address, before its empty info. */
	@Test
	public void loadListenerHearsABadStream() throws Exception {
		Host host = new Host();
		final List<Object> heard = new ArrayList<Object>();
		String stream = "http://127.0.0.1:1/live";
		new MetadataFetchTask(new TrackCallbacks.AudioLoadListener() {
			@Override public void onResult(ShoutcastInfo result) { heard.add(result); }
			@Override public void onError(String message, int code) { heard.add(message + " " + code); }
		}).execute(stream);
		// The results arrive asynchronously, so the test runs the host until both callbacks have
		// been recorded.
		host.runUntil(() -> heard.size() == 2);
		assertEquals(stream + " -1", heard.get(0));
		// assertSame requires the very instance returned by ShoutcastInfo.empty(), not just an
		// equal value.
		assertSame(ShoutcastInfo.empty(), heard.get(1));
	}
}
