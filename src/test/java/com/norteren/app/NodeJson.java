/*
 * Builds the JSON node forms of a test app definition as strings. q is the single place where text
 * is escaped. node writes fields from alternating names and raw JSON values, and the other helpers
 * are fixed node shapes built on it.
 */
package com.norteren.app;

/**
 * Short forms for the nodes of a test's app definition (the JSON of stubs/appimage/AppImageWriter).
 */
public final class NodeJson {
	private NodeJson() {}

	/** A JSON string literal. */
	public static String q(String s) {
		// Backslashes are doubled first, so the backslashes added for quotes and newlines are not
		// doubled again, e.g. a"b becomes "a\"b". Other control characters are left as they are.
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/** A node of that type; fields are given as name, JSON value, name, JSON value, ... */
	public static String node(String type, String... fields) {
		StringBuilder sb = new StringBuilder("{\"type\": ").append(q(type)).append(", \"fields\": {");
		// Fields are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException when it
		// reaches the last name.
		for (int i = 0; i < fields.length; i += 2)
			sb.append(i == 0 ? "" : ", ").append(q(fields[i])).append(": ").append(fields[i + 1]);
		return sb.append("}}").toString();
	}

	/** A node with an explicit id. */
	public static String node(int id, String type, String... fields) {
		// substring(1) drops node's opening brace so the id comes first, e.g. {"id": 5, "type":
		// ...}.
		return "{\"id\": " + id + ", " + node(type, fields).substring(1);
	}

	/** A list node of that type holding these nodes. */
	public static String list(String type, String... items) {
		return node(type, "list_", "[" + String.join(", ", items) + "]");
	}

	public static String str(String s) {
		return node("StringValue", "value_", q(s));
	}

	public static String integer(int i) {
		return node("IntegerValue", "value_", String.valueOf(i));
	}

	/** An Expression node with this script text. */
	public static String js(String code) {
		return node("Expression", "text", str(code));
	}

	/** Reads the global variable. */
	public static String get(String variable) {
		return node("Variable.Get", "name", q(variable));
	}

	/** Sets the global variable. */
	public static String set(String variable, String value) {
		// The name is wrapped in a StringValue node here, while get passes it as a plain JSON
		// string.
		return node("Variable.Set", "name", str(variable), "value", value);
	}

	/** Main's fields for an activity whose features are these nodes. */
	public static String features(String... items) {
		return "\"features\": " + list("Activity.Features", items);
	}
}
