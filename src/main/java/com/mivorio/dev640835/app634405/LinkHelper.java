package com.mivorio.dev640835.app634405;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens store and web links. */
final class LinkHelper {
	private LinkHelper() { }

	private static final String PLAY_WEB = "://play.google.com/store/";

	/** The store the app's links go to: "google" (the default), "amazon" or "alternate". */
	static String store = System.getProperty("store", "google");

	static boolean isAmazonStore() {
		return "amazon".equals(store);
	}

	static boolean isAlternateStore() {
		return "alternate".equals(store);
	}

	/** The value of the id parameter of a store sublink such as "details?id=com.example", or "". */
	private static String getAppId(String sublink) {
		int start = sublink.indexOf("id=");
		if ((start < 0) || ((start > 0) && (sublink.charAt(start - 1) != '?') && (sublink.charAt(start - 1) != '&')))
			return "";
		int end = sublink.indexOf('&', start);
		return sublink.substring(start + 3, (end < 0) ? sublink.length() : end);
	}

	/** Amazon's path for the app of a sublink such as "details?id=com.example"; "" for any other link. */
	static String getAmazonAppId(String sublink) {
		String id = getAppId(sublink);
		return sublink.startsWith("details?") && (id.length() > 0) ? "android?p=" + id : "";
	}

	/** The alternate store's page for the app of a sublink; "" when the sublink names no app. */
	static String getAlternateStoreUrl(Context context, String sublink) {
		String id = getAppId(sublink);
		return sublink.startsWith("details?") && (id.length() > 0)
				? context.getString(R.string.alternate_store_url, id) : "";
	}

	/** Opens url; where no app handles it, opens fallbackUrl in a browser. */
	static void openUrlWithFallback(Context context, String url, String fallbackUrl) {
		try {
			context.startActivity(viewIntent(context, url));
		} catch (ActivityNotFoundException e) {
			openInBrowser(context, fallbackUrl);
		}
	}

	static void openInBrowser(Context context, String url) {
		context.startActivity(viewIntent(context, url).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	private static Intent viewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** A store page on the web, which the store app opens better than a WebView. */
	static boolean canHandleUrl(String url) {
		return url.startsWith("http") && url.contains(PLAY_WEB);
	}

	/** Opens a store web page in the store app, or in a browser where there is none. */
	static boolean handleUrl(Activity activity, String url) {
		String sublink = url.substring(url.indexOf(PLAY_WEB) + PLAY_WEB.length());
		if (sublink.startsWith("apps/"))
			sublink = sublink.substring(5);
		openUrlWithFallback(activity, "market://" + sublink, url);
		return true;
	}
}
