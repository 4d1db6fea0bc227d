/*
 * A constant boolean node: running it stores the value as the scope result and returns that
 * result.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

public class BooleanValue extends PrimitiveValue {
	private boolean value_;

	public boolean getBoolean() {
		return value_;
	}

	@Override
	public Object execute(Scope scope) {
		scope.putResult(value_);
		return scope.result();
	}
}
