package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.widget.Toast;

public class Market103373 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String sublink = appContext.getResources().getString(R.string.Market103373_sublink);
		if (MarketUtils.isAmazonDevice()) {
			String amazonAppId = MarketUtils.getAmazonAppId(sublink);
			if (amazonAppId.length() > 0) {
				MarketUtils.launchUrl(context, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// If the alternate market resolves to null or an empty link, the method ends here with no
		// toast and no Play fallback.
		if (MarketUtils.isAlternateMarketAvailable()) {
			String alternateLink = MarketUtils.resolveAlternateMarket(context, sublink);
			if ((alternateLink != null) &&
				(!alternateLink.equals(""))) {
				MarketUtils.launchUrl(context, alternateLink, alternateLink);
			}
			return;	
		}
		String link = "market://" + sublink;
		String web = "http://play.google.com/store/" + sublink;
		if ((sublink.startsWith("details?")) ||
			(sublink.startsWith("developer?"))) {
			web = "http://play.google.com/store/apps/" + sublink;
		} else if (sublink.startsWith("dev?")) {
			web = "https://play.google.com/store/apps/" + sublink;
		}
		MarketUtils.launchUrl(context, link, web);
	}
}
