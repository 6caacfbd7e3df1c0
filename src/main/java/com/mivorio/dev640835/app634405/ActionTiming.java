package com.mivorio.dev640835.app634405;

/** When an interstitial runs the action it guards, relative to showing the ad. */
final class ActionTiming {
	private ActionTiming() { }

	static final int RUN_BEFORE_SHOW = 0;
	static final int RUN_AFTER_SHOW = 1;
	static final int RUN_ON_READY = 2;
	static final int RUN_ON_DISMISS = 3;
}
