/*
 * Builds JSON pieces of app definitions for the system-node tests and reads back what their
 * scripts log. app() wraps start actions and fragments into a definition, and log() makes script
 * nodes that write under tag "T". logs() and awaitLogs() collect those lines, the second one
 * pumping the main looper while it waits. forgetFileProviderRoots is called between tests that
 * give FileProvider different data folders.
 */
package com.norteren.app;

/**
 * JSON pieces of app definitions for the system-node tests.
 */
public final class SystemDefs {
	private SystemDefs() {}

	/** A definition whose Main runs these actions at start (its features list), with the app's ContentFragment (an empty one unless features name it). */
	public static String app(String features, String... actions) {
		// Features that already define ContentFragment pass through unchanged; otherwise an empty
		// one is put first, so app("", a) gives that default fragment alone with action a in the
		// features list.
		return com.dalrivex.easyrecharge.Apps.app("\"features\": {\"type\": \"Activity.Features\", \"fields\": {\"list_\": ["
				+ String.join(", ", actions) + "]}}",
				features.contains("\"ContentFragment\"") ? features
						: "\"ContentFragment\": {\"type\": \"Fragment\", \"fields\": {\"name\": \"ContentFragment\"}}"
						+ (features.isEmpty() ? "" : ", " + features), "");
	}

	/**
	 * Forgets the roots androidx FileProvider keeps per authority for the whole process: each test
	 * has its own data folder.
	 */
	public static void forgetFileProviderRoots() throws Exception {
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		// Reads the private static map by reflection and holds the map's own monitor while
		// clearing it.
		synchronized (cache.get(null)) {
			((java.util.Map<?, ?>) cache.get(null)).clear();
		}
	}

	/** A BooleanValue node. */
	public static String b(boolean value) {
		return "{\"type\": \"BooleanValue\", \"fields\": {\"value_\": " + value + "}}";
	}

	/** An InlineScript node logging the value of this JS expression under the tag "T". */
	public static String log(String expression) {
		// String(...) turns any script value, null included, into text before Log.i receives it.
		return Defs.js("Packages.android.util.Log.i('T', String(" + expression + "))");
	}

	/** The messages logged under "T" so far. */
	public static java.util.List<String> logs() {
		java.util.List<String> r = new java.util.ArrayList<>();
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("T"))
			r.add(item.msg);
		return r;
	}

	/** Runs the main looper until n messages are logged under "T", for at most five seconds. */
	public static void awaitLogs(int n) throws InterruptedException {
		// Each round sleeps 50 ms and then runs the main looper's due work, and the loop stops
		// early once n lines are in. After 400 rounds it returns without failing and leaves the
		// check to the caller.
		for (int i = 0; i < 400 && logs().size() < n; i++) {
			Thread.sleep(50);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
	}
}
