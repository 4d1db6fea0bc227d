/*
 * Gives scripts a console whose log calls carry the calling script's source name and line. It also
 * turns values into the text a script author expects. log finds the position from Rhino's script
 * stack and passes the text and position to Easy.log. objectToString is static and needs no Easy.
 */
package com.norteren.ab.easy;

import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * The "console" object of scripts. Messages go through Easy.log, so they reach logcat and the
 * builder console.
 */
public class EasyConsole {
	private final Easy easy;

	public EasyConsole(Easy easy) {
		this.easy = easy;
	}

	/**
	 * The source name and line are those of the innermost script frame. Called from Java, with no
	 * script running, they are "console" and 0.
	 */
	public void log(String message) {
		String fileName = "console";
		int line = 0;
		// The exception is built only to capture the current script stack and is never thrown.
		// Element 0 is the innermost script frame.
		ScriptStackElement[] stack = new EvaluatorException("console").getScriptStack();
		if (stack != null && stack.length > 0) {
			fileName = stack[0].fileName;
			line = stack[0].lineNumber;
		}
		easy.log(message, fileName, line);
	}

	/**
	 * Text for a value as a script writer expects it: numbers as in JavaScript ("3", not "3.0"),
	 * null and undefined by name, Java objects through toString. With json true, script objects
	 * and arrays are written as JSON and Java arrays by their elements.
	 */
	public static String objectToString(Object o, boolean json) {
		if (o == null)
			return "null";
		if (Undefined.isUndefined(o) || o == Scriptable.NOT_FOUND)
			return "undefined";
		// Unwrapping first lets wrapped Java strings, numbers and arrays take the branches below.
		if (o instanceof Wrapper)
			o = ((Wrapper)o).unwrap();
		if (o instanceof CharSequence)
			return o.toString();
		if (o instanceof Number || o instanceof Boolean)
			return Context.toString(o);
		// Java arrays are written element by element only when json is true, e.g. an Object[] of 1
		// and 2 gives "[1, 2]". Otherwise they fall through to toString at the end.
		if (o instanceof Object[] && json)
			return Arrays.deepToString((Object[])o);
		if (o instanceof Scriptable) {
			Scriptable s = (Scriptable)o;
			Context cx = Context.getCurrentContext();
			// Rhino conversions need a Context bound to this thread; without one only the object's
			// toString is left.
			if (cx == null)
				return o.toString();
			if (json && !(o instanceof org.mozilla.javascript.Function)) {
				try {
					Scriptable top = ScriptableObject.getTopLevelScope(s);
					Object result = NativeJSON.stringify(cx, top, s, null, null);
					// stringify can return undefined instead of a string; then the plain text
					// conversion below is used.
					if (result instanceof CharSequence)
						return result.toString();
				} catch (Throwable t) {
					// Cyclic or otherwise unserialisable objects fall back to plain text.
				}
			}
			try {
				return Context.toString(s);
			} catch (Throwable t) {
				return "[" + s.getClassName() + "]";
			}
		}
		return o.toString();
	}
}
