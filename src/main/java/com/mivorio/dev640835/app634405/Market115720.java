/*
 * Opens the store page named by the Market115720_sublink string, choosing the Amazon app store, an
 * alternate store URL from LinkHelper, or Google Play, each through openUrlWithFallback.
 */
package com.mivorio.dev640835.app634405;

import android.content.Context;
import android.widget.Toast;

public class Market115720 {
	
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String sublink = appContext.getResources().getString(R.string.Market115720_sublink);
		if (LinkHelper.isAmazonStore())
		{
			String asin = LinkHelper.getAmazonAppId(sublink);
			if (asin.length() > 0)
				LinkHelper.openUrlWithFallback(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (LinkHelper.isAlternateStore())
		{
			String amazonUrl = LinkHelper.getAlternateStoreUrl(context, sublink);
			// A missing or empty alternate URL opens nothing and shows no message.
			if ((amazonUrl != null) && !amazonUrl.equals(""))
				LinkHelper.openUrlWithFallback(context, amazonUrl, amazonUrl);
		}
		else
			LinkHelper.openUrlWithFallback(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? 
					"http://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
	}
}
