/*
 * Builds a new script array by taking each list element in order, running it if it is an action,
 * and storing the outcome at the same index; the array becomes the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.Scriptable;

public class ActionList extends List implements Action {

	@Override public Object execute(Scope scope) {
		Scriptable array = easy.newArray();

		int count = length();
		for (int i = 0; i < count; i++) {
			Object child = get(i);
			Object result = executeIfAction(child, scope);
			array.put(i, array, result);
		}

		scope.putResult(array);
		return scope.result();
	}

}
