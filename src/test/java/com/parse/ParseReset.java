package com.parse;

/** What Parse.destroy() resets, since each test's new Application initializes Parse again. */
public final class ParseReset {

	public static void reset() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
