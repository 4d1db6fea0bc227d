/*
 * Binds the next positional argument to this variable's name. A counter stored in the scope under
 * "_argIndex_" advances on every execution.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

public class Argument extends LocalVariable implements Action {
	private final static String INDEX = "_argIndex_";

	@Override
	public Object execute(Scope scope) {
		int index;
		if (scope.has(INDEX)) {
			index = (Integer)scope.get(INDEX);
		} else {
			index = 0;
		}
		Object[] arguments = (Object[])scope.get("arguments");
		Object value;
		// With arguments [5], a first Argument gets 5 and moves the counter to 1. A second
		// Argument gets null and moves the counter to 2.
		if (arguments.length > index) {
			value = arguments[index];
		} else {
			value = null;
		}
		index++;
		scope.put(INDEX, index);
		scope.put(getName(), value);
		scope.putResult(value);
		return scope.result();
	}
}
