/*
 * Executing this int literal puts value_ into the scope result and returns it.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

public class IntegerValue extends PrimitiveValue {
	private int value_;

	@Override
	public Object execute(Scope scope) {
		scope.putResult(value_);
		return scope.result();
	}
}
