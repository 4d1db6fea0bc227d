/*
 * Builds JSON fragments of app definitions (nodes, lists, booleans and extra App fields) for tests
 * to join, and reads back what the definition's scripts logged under the Easy tag.
 */
package com.dalrivex.easyrecharge;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Pieces of app definitions for the image writer, and what the definition's scripts said.
 */
public final class Defs {
	private Defs() {}

	/** A node: type, optional id (0 for none) and the fields' JSON. */
	public static String node(int id, String type, String fields) {
		// node(5, "X", "\"a\": 1") gives {"type": "X", "id": 5, "fields": {"a": 1}}, and an id of
		// 0 or less leaves the id out.
		return "{\"type\": \"" + type + "\"" + (id > 0 ? ", \"id\": " + id : "")
				+ ", \"fields\": {" + fields + "}}";
	}

	public static String node(String type, String fields) {
		return node(0, type, fields);
	}

	public static String bool(boolean b) {
		return node("BooleanValue", "\"value_\": " + b);
	}

	/** A list node of the given type. */
	public static String list(String type, String... items) {
		// The items are joined with commas into the list_ field, so each must already be a JSON
		// node.
		return node(type, "\"list_\": [" + String.join(", ", items) + "]");
	}

	/** The definition with more fields of the App node. */
	public static String appFields(String definition, String fields) {
		// Inserts the fields before the first {"packaging" in the text, which is the App node's
		// entry; quoteReplacement keeps any $ or backslash in them literal.
		return definition.replaceFirst("\\{\"packaging\"", java.util.regex.Matcher.quoteReplacement("{" + fields + ", \"packaging\""));
	}

	/** The Fragment node that the Main layout's ContentFragment looks for. */
	public static final String CONTENT_FRAGMENT =
			"\"ContentFragment\": " + node("Fragment", "\"name\": \"ContentFragment\"");

	/** The messages that scripts and console.Log nodes wrote, in order, without their source. */
	public static List<String> said() {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Easy")) {
			// The text after the first ": " is kept, so "InlineScript: hello" yields "hello".
			int at = item.msg.indexOf(": ");
			if (item.msg.startsWith("InlineScript:") || item.msg.startsWith("Console.Log"))
				out.add(item.msg.substring(at + 2));
		}
		return out;
	}
}
