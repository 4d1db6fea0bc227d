package com.norteren.app;

import com.dalrivex.easyrecharge.Main;
import com.norteren.ab.easy.Easy;

import org.robolectric.android.controller.ActivityController;

/**
 * Pieces of app definitions (the image writer's JSON) for the view-area tests. The screen is the
 * one the app shows: Main's layout holds ContentFragment, whose layout node here is 401
 * (res/layout/_gen401.xml) or 101.
 */
public final class Defs {
	private Defs() {}

	public static String node(String type, int id, String fields) {
		return "{\"type\": \"" + type + "\", \"id\": " + id + ", \"fields\": {" + fields + "}}";
	}

	public static String node(String type, String fields) {
		return "{\"type\": \"" + type + "\", \"fields\": {" + fields + "}}";
	}

	public static String str(String s) {
		return node("StringValue", "\"value_\": " + quote(s));
	}

	/** An InlineScript; write its JavaScript with single quotes. */
	public static String js(String code) {
		return node("InlineScript", "\"code\": " + str(code));
	}

	public static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The ContentFragment feature with this layout node, and Main with these fields. */
	public static String app(String mainFields, String layout, String moreFeatures) {
		return com.dalrivex.easyrecharge.Apps.app(mainFields,
				"\"ContentFragment\": " + node("Fragment", "\"name\": \"ContentFragment\", \"layout\": " + layout)
						+ (moreFeatures.isEmpty() ? "" : ", " + moreFeatures),
				// hit('x') adds x to the global string hits.
				js("function hit(s) { hits = (typeof hits == 'undefined' ? '' : hits) + s + ' '; }"));
	}

	/** Layout node 401 (LinearLayout) with these child nodes, each a node(...) string. */
	public static String screen401(String... children) {
		return node("LinearLayout", 401, "\"views\": " + node("ViewList", "\"list_\": [" + String.join(", ", children) + "]"));
	}

	public static Easy easy(ActivityController<Main> main) {
		return main.get().getEasy();
	}

	/** Runs JavaScript in the activity's global scope and gives its value as a Java string. */
	public static String eval(ActivityController<Main> main, String code) {
		return String.valueOf(org.mozilla.javascript.Context.toString(easy(main).evaluate(code)));
	}
}
