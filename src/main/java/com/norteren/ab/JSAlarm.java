/*
 * Lets page JavaScript schedule and cancel one-shot alarms through AlarmManager. Both set and
 * cancel build the PendingIntent from JSON params with makePendingIntent, which is how cancel
 * matches an alarm set earlier. Both answer with a JSON string: ok() on success, or error() with
 * the failure's text.
 */
package com.norteren.ab;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class JSAlarm {

	private WebView webView;

	public JSAlarm(WebView view) {
		this.webView = view;
	}

	/**
	 * Logs the failure and wraps its text as {"error": text}; returns null only if that JSON
	 * cannot be built.
	 */
	private String error(Throwable t) {
		try {
			Log.e("JSAlarm", "error", t);
			JSONObject result = new JSONObject();
			result.put("error", t.toString());

			return result.toString();
		} catch (Throwable t1) {
			return null;
		}
	}

	private String ok() {
		return "{\"ok\":true}";
	}

	/**
	 * Resolves name against the app package: .Rcv and Rcv both become pkg.Rcv, while a name with a
	 * dot anywhere else is used as is. A BroadcastReceiver class gets a broadcast PendingIntent
	 * and any other class an activity one. Request code 0 with FLAG_UPDATE_CURRENT means equal
	 * intents share one PendingIntent, whose extras are replaced.
	 */
	private PendingIntent makePendingIntent(JSONObject params, Context ctx) 
			throws JSONException, ClassNotFoundException {
		
		// Passing the intent in params is optional
		JSONObject jsonIntent = params.optJSONObject("intent");
		Intent intent = null;
		if (jsonIntent != null)
			intent = Utils.jsonToIntent(jsonIntent.toString());
		
		String packageName = ctx
				.getPackageName();
		String actName = params.getString("name");
		if (actName.startsWith("."))
			actName = packageName + actName;
		else if (actName.indexOf('.') < 0)
			actName = packageName + "." + actName;
		Class<?> actClass = Class.forName(actName);

		if (intent == null) {
			intent = new Intent(ctx, actClass);
		} else {
			// overwrite the class
			intent.setClassName(ctx, actName);
		}
		PendingIntent pendingIntent;
		if (BroadcastReceiver.class.isAssignableFrom(actClass)) {
			pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			// Activity
			pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	@JavascriptInterface
	public String set(String paramsJSON) {
		try {
			JSONObject params = new JSONObject(paramsJSON);
			Context ctx = webView.getContext();
			AlarmManager am = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);

			PendingIntent pendingIntent = makePendingIntent(params, ctx);

			// time is in seconds from now on the elapsed-realtime clock, so 30 fires 30000 ms
			// later; without wakeup, a sleeping device gets the alarm when it next wakes.
			int intervalMilliseconds = params.getInt("time") * 1000;
			am.set(params.optBoolean("wakeup", false)?AlarmManager.ELAPSED_REALTIME_WAKEUP
					:AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + intervalMilliseconds,
					pendingIntent);
			return ok();
		} catch (Throwable t) {
			return error(t);
		}
	}
	
	@JavascriptInterface
	public String cancel(String paramsJSON) {
		try {
			JSONObject params = new JSONObject(paramsJSON);
			Context ctx = webView.getContext();
			AlarmManager am = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);

			// Rebuilt from the params, so name and intent must match the ones given to set.
			PendingIntent pendingIntent = makePendingIntent(params, ctx);

			am.cancel(pendingIntent);
			return ok();
		} catch (Throwable t) {
			return error(t);
		}
	}	

}
