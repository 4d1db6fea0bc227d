/*
 * Runs a choice by putting its attribute value into the scope as the result and returning what the
 * scope then holds. Subclasses override execute to map it to another value.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * A choice that can be run: the result is the chosen value as a string, e.g. "long" for a
 * snackbar duration. Subclasses may compute another result from it.
 */
public abstract class ChoiceAction extends Choice implements Action {

	@Override
	public Object execute(Scope scope) {
		scope.putResult(getAttributeValue());
		return scope.result();
	}
}
