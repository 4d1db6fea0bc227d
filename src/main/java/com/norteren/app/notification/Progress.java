/*
 * Subclasses write their progress into a platform Notification.Builder and read any values they
 * need from the scope.
 */
package com.norteren.app.notification;

import android.app.Notification;

import com.norteren.ab.easy.Scope;
import com.norteren.app.AppObject;

/**
 * The progress shown by a notification; applied to its builder when the notification is built.
 */
public abstract class Progress extends AppObject {
	public abstract void updateBuilder(Notification.Builder builder, Scope scope);
}
