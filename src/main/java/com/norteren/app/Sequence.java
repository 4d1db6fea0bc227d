/*
 * Runs each child in list order as an action on one shared scope and returns the result the last
 * child left; an empty list returns the scope result unchanged.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.ActivityFeature;

public class Sequence extends List implements Action, ActivityFeature {

	@Override
	public Object execute(Scope scope) {
		int n = size();
		for (int i = 0; i < n; i++) {
			CommonNode child = get(i);
			// The children before a non-action child have already run when this error is thrown.
			if (!(child instanceof Action))
				throw new AppError("Expected type Action, got " + child);
			easy.execute((Action) child, scope);
		}
		return scope.result();
	}
}
