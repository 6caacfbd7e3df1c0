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

	/** The resource that the theme attribute attr names, or 0. */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary text colour that the style styleId sets, as a colour value. */
	static TypedValue resolveValue(Context context, int styleId) {
		android.content.res.TypedArray a = context.obtainStyledAttributes(styleId, new int[] { android.R.attr.textColorPrimary });
		TypedValue value = new TypedValue();
		value.type = TypedValue.TYPE_INT_COLOR_ARGB8;
		value.data = a.getColor(0, android.graphics.Color.WHITE);
		a.recycle();
		return value;
	}

	static int toColor(TypedValue value) {
		return value.data;
	}

	/** The primary colour dimmed, as secondary text is. */
	static int toSecondaryColor(TypedValue value, int primaryColor) {
		return (primaryColor & 0x00FFFFFF) | 0x8A000000;
	}
}
