package com.parse;

import android.content.Context;

/** Clears Parse's singletons after a test, so that the next test's Application can initialize it again. */
public class ParseTestReset {
	public static void reset() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
		ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
	}

	/** Sets Parse up again against a server that is down, retrying at once. */
	public static void serverDown(Context context) {
		reset();
		ParseRequest.setDefaultInitialRetryDelay(1);
		Parse.initialize(new Parse.Configuration.Builder(context).applicationId("coffeeAppId")
				.server("http://localhost:9/parse/").build());
	}
}
