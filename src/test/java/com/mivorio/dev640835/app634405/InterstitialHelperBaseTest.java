/*
 * Checks that show runs the guarded action once for each call, using stub interstitials whose
 * timing state is fixed and whose single flag answers every show question. The action either runs
 * during show itself, or waits until the first finishIfDismissed call.
 */
package com.mivorio.dev640835.app634405;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class InterstitialHelperBaseTest {

	/** An interstitial in a fixed timing state that shows its ad when asked to. */
	private static InterstitialHelperBase helper(final int state, final boolean shows) {
		return new InterstitialHelperBase() {
			@Override protected boolean shouldShow(Activity activity) { return shows; }
			@Override protected int getState() { return state; }
			@Override protected boolean canShowAd(Activity activity) { return shows; }
			@Override protected boolean isLoaded() { return shows; }
		};
	}

	@Test
	public void actionRunsOnceWhateverTheTiming() {
		// A one-slot array lets the anonymous Runnable increment a count that the test can still
		// read, since captured locals must be effectively final.
		final int[] runs = new int[1];
		Runnable action = new Runnable() {
			@Override public void run() { runs[0]++; }
		};
		// The overrides never read the activity, so null is passed.
		helper(ActionTiming.RUN_BEFORE_SHOW, false).show(null, action);
		assertEquals(1, runs[0]);
		// Here show must report the ad as shown and still have run the action, which brings the
		// count to 2.
		assertTrue(helper(ActionTiming.RUN_AFTER_SHOW, true).show(null, action));
		assertEquals(2, runs[0]);
	}

	@Test
	public void actionWaitsForDismissWhenTheAdShows() {
		final int[] runs = new int[1];
		InterstitialHelperBase helper = helper(ActionTiming.RUN_ON_DISMISS, true);
		helper.show(null, new Runnable() {
			@Override public void run() { runs[0]++; }
		});
		assertEquals(0, runs[0]);
		helper.finishIfDismissed();
		// A second call checks that a later dismissal does not run the action again.
		helper.finishIfDismissed();
		assertEquals(1, runs[0]);
	}
}
