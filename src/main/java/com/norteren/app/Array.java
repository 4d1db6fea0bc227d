/*
 * Builds a script array from the items list, running each action item. Missing items give an empty
 * array.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.Scriptable;

public class Array extends AppObject implements Action {
	private LazyField<List> items;

	@Override public Object execute(Scope scope) {
		Scriptable array = easy.newArray();
		if (items != null) {
			List itemList = items.get();
			int count = itemList.size();
			for (int i = 0; i < count; i++) {
				Object value = itemList.get(i);
				Object result = executeIfAction(value, scope);
				array.put(i, array, result);
			}
		}
		scope.putResult(array);
		// Returns the array directly, after also storing it as the scope result.
		return array;
	}
}
