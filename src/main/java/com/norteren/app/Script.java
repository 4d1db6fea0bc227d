package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * Shared compile-and-run path for script nodes. Subclasses supply the source text and source name,
 * which are compiled once per instance with the Rhino context and run against the scope.
 */
public abstract class Script extends AppObject implements Action {

	public abstract String getSourceName();

	public abstract String getText();

	private org.mozilla.javascript.Script compiled;

	public Object executeCommon(Scope scope) {
		// compiled lazily on first execution and reused afterwards
		if (compiled == null) {
			var text = getText();
			var sourceName = getSourceName();
			compiled = easy.cx().compileString(text, sourceName, 1, null);
		}
		if (debug())
			debug("start");
		try {
			// The script runs with the scope converted to a Scriptable, and its return value
			// becomes the scope result.
			scope.putResult(compiled.exec(easy.cx(), scope.toScriptable()));
		} catch (Throwable t) {
			if (debug())
				debug("Exception: " + t);
			// The throwable is rethrown unchanged after logging, so callers see the script's own
			// exception.
			throw t;
		}
		if (debug())
			debug("end, result=" + scope.result());
		return scope.result();
	}

}
