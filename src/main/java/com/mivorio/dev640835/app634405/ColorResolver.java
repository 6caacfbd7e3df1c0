package com.mivorio.dev640835.app634405;

import android.content.Context;

/** The app's theme colour, and the name that goes with it. */
final class ColorResolver {
	private ColorResolver() { }

	static int resolveDefault(Context context) {
		return ThemeUtils.getColor(context, R.attr.colorPrimary);
	}

	/** What is themed in the colour: the app, by its name. */
	static String resolveName(Context context, int color) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
