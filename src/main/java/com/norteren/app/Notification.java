/*
 * Turns the declared fields into a platform notification. Each optional field is evaluated against
 * the given scope and copied onto a Notification.Builder. After that, the action list, the custom
 * content views and the onPopulate hook run in that order. The builder and the prepared remote
 * views are shared with onPopulate through scope variables, so it can still change them before
 * build is called last.
 */
package com.norteren.app;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.norteren.ab.easy.RemoteRevivable;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.State;
import com.norteren.app.notification.Channel;
import com.norteren.app.notification.Progress;

public class Notification extends AppObject {

	/**
	 * Each element must be a NotificationAction; build casts the elements and adds them to the
	 * builder in list order.
	 */
	public List actions;
	private Action showWhen;

	private Action title;
	private Action color;
	private Action text;
	private Action subText;
	private Action bigText;
	private Action icon;
	private Action largeIcon;
	private Action defaultLights;
	private Action defaultSound;
	private Action defaultVibrate;
	private Action contentView;
	private Action contentViewBig;
	private Action sound;
	private Action onPopulate;
	private Action chronometer;
	private Action alertOnce;
	private Action autoCancel;
	private Action ongoing;
	private Action intent;
	/**
	 * Applied through its own updateBuilder rather than evaluated, after style and before sound.
	 */
	private Progress progress;
	private Action style;
	private Action vibrate;

	/**
	 * Builds with no remote-view state, so nothing is cleaned up and the remote views are set up
	 * with a null state.
	 */
	public android.app.Notification build(String channelId, Scope scope) {
		return build(channelId, scope, null);
	}

	/**
	 * Builds the notification for the given channel. The channel is created first
	 * if it is declared. The builder and the prepared remote views are put into the
	 * scope before onPopulate is executed.
	 */
	public android.app.Notification build(String channelId, Scope scope, State applyingRemoteViews) {
		// Cleanup runs before any field is evaluated, and the same state is later handed to each
		// RemoteRevivable content view.
		if (applyingRemoteViews != null)
			applyingRemoteViews.cleanUp();
		String iconRef = evalToResourceReference(icon, null, scope);
		// A missing or unresolved icon falls back to the app's own icon, resolved the same way.
		if (iconRef == null) {
			int appIcon = easy.app.getAppIcon();
			iconRef = evalToResourceReference(appIcon, null, scope);
		}
		int iconResource = easy.getIntRef(iconRef, "drawable");
		String titleStr = evalToString(title, "", scope);
		String textStr = evalToString(text, "", scope);
		Channel channel = easy.findFeature(channelId, Channel.class);
		String subTextStr;
		String bigTextStr;
		// Accumulates DEFAULT_* bits; for example, lights and vibrate both true give
		// DEFAULT_LIGHTS | DEFAULT_VIBRATE, and with none declared setDefaults still receives 0.
		int defaults = 0;
		// The channel, when one is declared under this id, is created before the builder is
		// constructed with that id.
		if (channel != null)
			channel.create();
		android.app.Notification.Builder builder = new android.app.Notification.Builder(easy.context, channelId)
				.setSmallIcon(iconResource).setContentTitle(titleStr).setContentText(textStr);
		if (color != null) {
			Integer colorInt = evalToIntColor(color, null, scope);
			if (colorInt != null)
				builder.setColor(colorInt);
		}
		if (subText != null) {
			subTextStr = evalToString(subText, null, scope);
			if (subTextStr != null)
				builder.setSubText(subTextStr);
		}
		if (defaultLights != null && evalToBoolean(defaultLights, true, scope))
			defaults |= android.app.Notification.DEFAULT_LIGHTS;
		if (defaultSound != null && evalToBoolean(defaultSound, true, scope))
			defaults |= android.app.Notification.DEFAULT_SOUND;
		if (defaultVibrate != null && evalToBoolean(defaultVibrate, true, scope))
			defaults |= android.app.Notification.DEFAULT_VIBRATE;
		builder.setDefaults(defaults);
		if (showWhen != null)
			builder.setShowWhen(evalToBoolean(showWhen, true, scope));
		if (chronometer != null)
			builder.setUsesChronometer(evalToBoolean(chronometer, true, scope));
		if (ongoing != null)
			builder.setOngoing(evalToBoolean(ongoing, true, scope));
		if (autoCancel != null)
			builder.setAutoCancel(evalToBoolean(autoCancel, true, scope));
		if (alertOnce != null)
			builder.setOnlyAlertOnce(evalToBoolean(alertOnce, true, scope));
		if (intent != null) {
			Object intentResult = executeIfAction(intent, scope);
			// A raw Intent is wrapped in an activity PendingIntent, and setFlags replaces its
			// existing flags with FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity
			// from a non-activity context.
			if(intentResult instanceof android.content.Intent realIntent) {
				realIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
    			// FLAG_MUTABLE is added from Android 12 (API S) on, where a PendingIntent must
    			// state its mutability.
    			var flag = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S
				  ? android.app.PendingIntent.FLAG_UPDATE_CURRENT
				  : android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_MUTABLE;
    			intentResult = android.app.PendingIntent.getActivity(easy.context, 3009, realIntent, flag);
			} 
			// Values that are neither an Intent nor a PendingIntent are skipped without error.
			if(intentResult instanceof PendingIntent pendingIntent) builder.setContentIntent(pendingIntent);
		}
		if (largeIcon != null) {
			Bitmap bitmap = evalToBitmap(largeIcon, scope);
			if (bitmap != null)
				builder.setLargeIcon(bitmap);
		}
		if (bigText != null) {
			bigTextStr = evalToString(bigText, null, scope);
			if (bigTextStr != null)
				builder.setStyle(new android.app.Notification.BigTextStyle().bigText(bigTextStr));
		}
		if (style != null) {
			Object styleObj = executeIfAction(style, scope);
			// Any other result, including null, raises AppError; a compat style is applied to the
			// platform builder through a lambda that supplies it.
			if (!(styleObj instanceof NotificationCompat.Style))
				throw new AppError("Wrong type for style: " + typeOf(style), "style");
			((NotificationCompat.Style) styleObj).apply(() -> builder);
		}
		if (progress != null)
			progress.updateBuilder(builder, scope);
		if (sound != null) {
			Object soundObj = executeIfAction(sound, scope);
			int soundId = 0;
			if (soundObj instanceof Integer i) {
				soundId = i;
			} else if (soundObj instanceof ResourceReferenceProvider r) {
				var refStr = r.getReference();
				soundId = easy.getIntRef(refStr, "raw");
			}
			if (soundId > 0) {
				builder.setSound(
						Uri.parse("android.resource://" + easy.context.getPackageName() + "/" + soundId));
			}
		}
		if (actions != null) {
			int n = actions.size();
			for (int i = 0; i < n; i++) {
				NotificationAction action = (NotificationAction) actions.get(i);
				action.addTo(builder, scope);
			}
		}
		// Both key pairs are stored even when a view is null, so onPopulate sees the builder and
		// views before build runs and can still change them.
		scope.put("builder", builder);
		RemoteViews rv = prepareRemoteViews(scope, contentView, applyingRemoteViews);
		scope.put("remoteViews", rv);
		scope.put("_remoteViews_", rv);
		if (rv != null) builder.setCustomContentView(rv);
		RemoteViews rvBig = prepareRemoteViews(scope, contentViewBig, applyingRemoteViews);
		scope.put("remoteViewsBig", rvBig);
		scope.put("_remoteViewsBig_", rvBig);
		if (rvBig != null) builder.setCustomBigContentView(rvBig);
		if (onPopulate != null) executeBoxed("onPopulate", onPopulate, scope);
		// Asks the system to show a foreground-service notification immediately; the call exists
		// only from Android 12 on.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			builder.setForegroundServiceBehavior(android.app.Notification.FOREGROUND_SERVICE_IMMEDIATE);
		}
		return builder.build();
	}

	/**
	 * Returns null when there is no action; otherwise a missing layout name or a layout id of 0
	 * raises AppError, so a declared view is never silently dropped.
	 */
	private RemoteViews prepareRemoteViews(Scope scope, Action action, State applyingRemoteView) {
		RemoteViews remoteView = null;
		if(action != null) {
			// A view node names its layout; as a reference it would name its view id.
			String layoutName = action instanceof LayoutElement ? ((LayoutElement) action).getAttributeValue()
					: evalToResourceReference(action, null, scope);
			if(layoutName == null) throw new AppError("Wrong type for a remote view: " + typeOf(action));
			if(debug()) debug("contentView: " + layoutName);
			var layid = easy.getIntRef(layoutName, "layout");
			if(layid == 0) throw new AppError("Layout not found for reference: " + layoutName);
			remoteView = new RemoteViews(easy.context.getPackageName(), layid);
			// apply state to remote views
			if(action instanceof RemoteRevivable) {
				RemoteRevivable revivable = (RemoteRevivable)action;
				revivable.setupRemoteView(remoteView, scope, applyingRemoteView);
			}
		}
		return remoteView;
	}

	/**
	 * Stores the builder and one view under the same keys build uses, then runs the given action
	 * boxed under the given name.
	 */
	private void doPopulate(Scope scope, Action onPopulate, android.app.Notification.Builder builder, RemoteViews remoteViews, String name) {
		scope.put("builder", builder);
		scope.put("remoteViews", remoteViews);
		scope.put("_remoteViews_", remoteViews);
		executeBoxed(name, onPopulate, scope);
	}
}
