/*
 * Evaluates its intent field and sends it as a broadcast from the app context; any value that is
 * not an android Intent raises AppError.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class SendBroadcast extends AppObject implements Action {

	private LazyField<Action> intent;

	@Override
	public Object execute(Scope scope) {
		var intentValue = executeIfAction(intent, scope);
		if (!(intentValue instanceof android.content.Intent i))
			throw new AppError("Invalid type of intent: " + typeOf(intentValue));
		easy.context.sendBroadcast(i);
		// Nothing is written to the scope, so the result is whatever the scope already held.
		return scope.result();
	}
}
