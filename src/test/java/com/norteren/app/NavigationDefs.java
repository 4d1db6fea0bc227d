/*
 * Builds app-definition JSON as plain strings for the list, pager, menu and navigation tests, then
 * loads a definition and starts an activity on it. The builders nest: f makes one "name": value
 * pair, n wraps pairs into a typed node, and list puts items into a node's list_ field. views,
 * items, features and menuResource are fixed fields built from those. app assembles the whole
 * object around an App node and an Activity node. start hands the finished string to Apps.use
 * before building the activity and then drains the main looper; console reads script output from
 * the log afterwards.
 */
package com.norteren.app;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.str;
import static com.norteren.app.NodeJson.q;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrivex.easyrecharge.Apps;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Pieces of app definitions (JSON) for the list, pager, menu and navigation tests, and their start.
 */
final class NavigationDefs {
	private NavigationDefs() {}

	/** A node of this type with these fields. */
	static String n(String type, String... fields) {
		// Nothing is escaped here: type goes in raw and each field must already be a complete
		// pair, e.g. n("Menu", f("a", "1")) gives {"type": "Menu", "fields": {"a": 1}}. No fields
		// give an empty fields object.
		return "{\"type\": \"" + type + "\", \"fields\": {" + String.join(", ", fields) + "}}";
	}

	/** A node of this type and id with these fields. */
	static String n(String type, int id, String... fields) {
		// The id is written as a bare JSON number between type and fields.
		return "{\"type\": \"" + type + "\", \"id\": " + id + ", \"fields\": {" + String.join(", ", fields) + "}}";
	}

	/** A field. */
	static String f(String name, String value) {
		// Only the name is escaped, by q; the value must already be valid JSON, such as the output
		// of n or ref.
		return q(name) + ": " + value;
	}

	/**
	 * An object holding only the id; the definitions in these tests use this form to point at a
	 * node that carries that id elsewhere.
	 */
	static String ref(int id) {
		return "{\"ref\": " + id + "}";
	}

	static String list(String type, String... items) {
		// The items become the node's list_ field; no items give "[]".
		return n(type, f("list_", "[" + String.join(", ", items) + "]"));
	}

	/** The views field of a view group. */
	static String views(String... items) {
		return f("views", list("ViewList", items));
	}

	/** The items field of a menu. */
	static String items(String... items) {
		return f("items", list("List", items));
	}

	/** The features field of an activity. */
	static String features(String... items) {
		return f("features", list("Activity.Features", items));
	}

	/** A MenuResource feature named after its menu's resource, "_gen" + the menu's id. */
	static String menuResource(int menuId, String... items) {
		// menuId is used three times (field key, MenuResource name, Menu node id), so they always
		// agree, e.g. 12 gives key and name "_gen12" and Menu id 12.
		return f("_gen" + menuId, n("MenuResource", f("name", q("_gen" + menuId)), f("menu", n("Menu", menuId, items(items)))));
	}

	/** The definition of an app with this activity, more app features and extra nodes. */
	static String app(String activity, String fields, String features, String... nodes) {
		// The App always gets id 1 and the activity id 3, keyed and named by the activity string.
		// When fields or features are empty, no comma is written, which keeps the JSON valid.
		return "{\"app\": {\"type\": \"App\", \"id\": 1, \"fields\": {\"packaging\": {\"type\": \"App.Packaging\"}}},"
				+ " \"features\": {" + f(activity, n("Activity", 3, f("name", q(activity)) + (fields.isEmpty() ? "" : ", " + fields)))
				+ (features.isEmpty() ? "" : ", " + features) + "},"
				+ " \"nodes\": [" + String.join(", ", nodes) + "]}";
	}

	/** Starts the activity (after TheApplication) on this definition. */
	static <T extends android.app.Activity> T start(Class<T> activity, String definition) throws Exception {
		// Comes before buildActivity so the definition is already in place when setup() drives the
		// activity through its lifecycle.
		Apps.use(definition);
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		// Runs the tasks that startup posted to the main looper, so the returned activity has
		// finished that work.
		idle();
		return controller.get();
	}

	static void idle() {
		// Runs only the tasks due at the current looper time; delayed tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the scripts wrote with console.log. */
	static List<String> console() {
		List<String> out = new ArrayList<>();
		// Only messages under the "Easy" tag that start with "InlineScript:" count, and the text
		// after the first ": " is kept, e.g. "InlineScript: hi" gives "hi", in log order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Easy"))
			if (item.msg.startsWith("InlineScript:"))
				out.add(item.msg.substring(item.msg.indexOf(": ") + 2));
		return out;
	}
}
