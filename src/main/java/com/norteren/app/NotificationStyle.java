/*
 * Subclasses supply the NotificationCompat style, and execute puts it into the scope result and
 * returns it, so the node evaluates like any action.
 */
package com.norteren.app;

import androidx.core.app.NotificationCompat;

import com.norteren.ab.easy.Scope;

/**
 * A notification style (Notification.style). Executing it yields the style object.
 */
public abstract class NotificationStyle extends AppObject implements Action {

	public abstract NotificationCompat.Style getStyle(Scope scope);

	@Override
	public Object execute(Scope scope) {
		scope.putResult(getStyle(scope));
		return scope.result();
	}
}
