package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/**
 * Logical AND over two action operands that short-circuits. b is evaluated only when a evaluates
 * to true. An operand that does not evaluate to a boolean raises AppError naming that argument.
 */
public class And extends AppObject implements Action {
	private LazyField<Action> a;
	private LazyField<Action> b;

	@Override
	public Object execute(Scope scope) {
		Boolean a = evalToBoolean(this.a, null, scope);
		if (a == null)
			throw new AppError("Invalid argument",
					"a");
		// if a is true then I have to evaluate b
		if (!a) {
			scope.putResult(false);
		} else {
			Boolean b = evalToBoolean(this.b, null, scope);
			if (b == null)
				throw new CommonNode.AppError("Invalid argument",
						"b");
			scope.putResult(b);
		}
		return scope.result();
	}
}
