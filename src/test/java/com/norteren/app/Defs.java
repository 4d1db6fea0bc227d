/*
 * Builds JSON pieces of app definitions by plain string concatenation, so callers must pass
 * fragments that are already valid JSON. app wraps Apps.app with a ContentFragment feature and a
 * global script. screen401 nests view nodes, taking extra fields by node id. run and eval execute
 * against the Easy of a started Main.
 */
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

	/**
	 * fields is the inside of the object, without braces; an empty string gives empty fields.
	 */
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
		return NodeJson.q(s);
	}

	/** The ContentFragment feature with this layout node, and Main with these fields. */
	public static String app(String mainFields, String layout, String moreFeatures) {
		// An empty moreFeatures adds nothing; otherwise it follows a comma after ContentFragment.
		return com.dalrivex.easyrecharge.Apps.app(mainFields,
				"\"ContentFragment\": " + node("Fragment", "\"name\": \"ContentFragment\", \"layout\": " + layout)
						+ (moreFeatures.isEmpty() ? "" : ", " + moreFeatures),
				// hit('x') adds x to the global string hits. The global scope outlives a test.
				js("hits = ''; n = 0; function hit(s) { hits += s + ' '; }"));
	}

	/**
	 * Layout node 401 and the nodes of its views, as res/layout/_gen401.xml nests them: LinearLayout
	 * 401 [TextView 402, EditText 403, ImageView 404, CheckedTextView 405, ProgressBar 406, SeekBar
	 * 407, FrameLayout 408 [RelativeLayout 409 [View 410 (a CheckBox)]]]. fields: node id, then
	 * the inside of its "fields", for the nodes that have more.
	 */
	public static String screen401(Object... fields) {
		// Arguments alternate an Integer id and its String fields. An odd count throws
		// ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException; a repeated
		// id keeps the later fields.
		java.util.Map<Integer, String> f = new java.util.HashMap<>();
		for (int i = 0; i < fields.length; i += 2)
			f.put((Integer) fields[i], (String) fields[i + 1]);
		// Built from the inside out: 410 inside 409, which later goes inside 408.
		String v410 = group("RelativeLayout", 409, f, leaf("View", 410, f));
		return group("LinearLayout", 401, f, leaf("TextView", 402, f), leaf("EditText", 403, f),
				leaf("ImageView", 404, f), leaf("CheckedTextView", 405, f), leaf("ProgressBar", 406, f),
				leaf("SeekBar", 407, f), group("FrameLayout", 408, f, v410));
	}

	private static String leaf(String type, int id, java.util.Map<Integer, String> f) {
		return node(type, id, f.getOrDefault(id, ""));
	}

	private static String group(String type, int id, java.util.Map<Integer, String> f, String... children) {
		String more = f.getOrDefault(id, "");
		// The node's own fields come first and then a comma, so a node with no entry gets just
		// "views" and no stray comma.
		return node(type, id, (more.isEmpty() ? "" : more + ", ") + "\"views\": "
				+ node("ViewList", "\"list_\": [" + String.join(", ", children) + "]"));
	}

	public static Easy easy(ActivityController<Main> main) {
		return main.get().getEasy();
	}

	/** Runs the action node with this id in a new scope and gives its result. */
	public static Object run(ActivityController<Main> main, int id) {
		Easy easy = easy(main);
		// Each call gets a new scope, so locals do not carry over between runs. A node that is not
		// an Action fails the cast.
		return easy.execute((Action) easy.findNode(id), easy.makeNewScope());
	}

	/** Runs JavaScript in the activity's global scope and gives its value as a Java string. */
	public static String eval(ActivityController<Main> main, String code) {
		// Rhino's Context.toString converts by JavaScript rules, so undefined becomes "undefined".
		return String.valueOf(org.mozilla.javascript.Context.toString(easy(main).evaluate(code)));
	}
}
