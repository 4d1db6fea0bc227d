/*
 * Base of the actions that act on a Spinner: it resolves the view field and checks its class
 * before subclasses use it.
 */
package com.norteren.app.spinner;

import android.view.View;
import android.widget.Spinner;

import com.norteren.ab.easy.Scope;
import com.norteren.app.view.ViewAction;

/**
 * An action on the Spinner given by the view field.
 */
public abstract class SpinnerAction extends ViewAction {

	/**
	 * Never returns null. A view that cannot be resolved, or that is not a Spinner, throws an error
	 * naming the field view.
	 */
	public Spinner getSpinner(Scope scope) {
		View v = getView(scope);
		if (!(v instanceof Spinner))
			throw new AppError("The view is not a Spinner: " + v.getClass().getName(), "view");
		return (Spinner) v;
	}
}
