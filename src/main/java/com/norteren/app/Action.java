/*
 * The single-method contract by which Easy and nodes run a node in a scope.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * A node that can be run. It leaves its result in the scope (Scope.putResult) and returns it.
 */
public interface Action {
	Object execute(Scope scope);
}
