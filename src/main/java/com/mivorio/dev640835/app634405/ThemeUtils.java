package com.mivorio.dev640835.app634405;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/** Reads the app's theme: its id, attributes and colours. */
final class ThemeUtils {
	private ThemeUtils() { }

	/** The activity's own theme, or the application's where the activity sets none. */
	static int getThemeId(Context context) {
		if (context instanceof Activity) {
			try {
				int theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).theme;
				if (theme != 0)
					return theme;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return context.getApplicationInfo().theme;
	}

	/** The colour that the theme attribute attr gives, or 0 where the theme has none. */
	static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
	}
}
