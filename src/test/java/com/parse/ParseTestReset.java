package com.parse;

/** Clears Parse's singletons after a test, so that the next test's Application can initialize it again. */
public class ParseTestReset {
	public static void reset() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
