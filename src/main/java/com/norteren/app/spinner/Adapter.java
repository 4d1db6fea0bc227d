/*
 * Spinner adapter nodes build a SpinnerAdapter when executed and store it as the scope result.
 * Subclasses decide how the data becomes items.
 */
package com.norteren.app.spinner;

import android.widget.SpinnerAdapter;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

/**
 * Builds the Android adapter of a Spinner from its data. Executing it gives a new adapter.
 */
public abstract class Adapter extends AppObject implements Action {
	private Action data;

	/**
	 * The action that gives the data; null when none is set.
	 */
	public Action getData() {
		return data;
	}

	/**
	 * A new Android adapter for the data, evaluated in the scope.
	 */
	public abstract SpinnerAdapter create(Scope scope);

	@Override
	public Object execute(Scope scope) {
		// Every execution builds a new adapter, and nothing is cached between calls.
		SpinnerAdapter result = create(scope);
		scope.putResult(result);
		return scope.result();
	}
}
