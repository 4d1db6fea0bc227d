package com.norteren.app;

import android.app.PendingIntent;

import com.norteren.ab.easy.Scope;

public class NotificationAction extends AppObject {

	public void addTo(android.app.Notification.Builder notificationBuilder, Scope scope) {
		String iconRef = evalToResourceReference(icon, null, scope);
		var icon = easy.getIntRef(iconRef, "drawable");
		String title = evalToString(this.title, "", scope);
		android.content.Intent rawIntent = null;
		android.app.PendingIntent pendingIntent = null;
		// The intent may be a wrapping Intent object, a platform Intent or a ready PendingIntent;
		// anything else, null included, throws.
		Object result = executeIfAction(intent, scope);
		if(result instanceof Intent intent) {
			rawIntent = intent.getIntent(scope);
		} else if(result instanceof android.content.Intent) { 
			rawIntent = (android.content.Intent)result;
		} else if(result instanceof android.app.PendingIntent) {
			pendingIntent = (android.app.PendingIntent)result;
		} else throw new AppError("Wrong value type for intent: " + result);
		// The request code is this action's node id, so another action gets a PendingIntent of its
		// own; an intent matching this action's earlier one updates that PendingIntent's extras.
		if(pendingIntent == null)
			pendingIntent = android.app.PendingIntent.getActivity(easy.context, getNodeId(), rawIntent, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.addAction(icon, title, pendingIntent);
	}
	
	public static final int RC = 3121;
	public Object icon;
	public Object title;
	public Object intent;

}
