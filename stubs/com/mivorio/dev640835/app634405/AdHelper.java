package com.mivorio.dev640835.app634405;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. A banner's place is hidden, and the interstitial
 * never shows, so the action it guards runs at once.
 */
public final class AdHelper {
	private AdHelper() { }

	public static final InterstitialHelperBase interstitial = new InterstitialHelperBase() {
		@Override
		protected boolean shouldShow(Activity activity) {
			return false;
		}

		@Override
		protected int getState() {
			return ActionTiming.RUN_AFTER_SHOW;
		}

		@Override
		protected boolean canShowAd(Activity activity) {
			return false;
		}

		@Override
		protected boolean isLoaded() {
			return false;
		}
	};

	public static void initialize(Context context) { }

	public static void loadAd(Activity activity, LinearLayout layout, AdSettings.Position position) {
		if (layout != null)
			layout.setVisibility(View.GONE);
	}

	public static void onInterstitialFinished() { }

	/** A screen comes back into view. */
	public static void resume() { }
}
