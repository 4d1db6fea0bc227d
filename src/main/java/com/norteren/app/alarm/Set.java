/*
 * Schedules a broadcast alarm through AlarmManager using script fields. The receiver class, the
 * optional intent, the alarm type and the AlarmManager call are each evaluated from a field. On
 * older API levels, newer call names are mapped down to older ones.
 */
package com.norteren.app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.StringValue;

public class Set extends AppObject implements Action {

	private StringValue receiver;
	private Action intent;		
	private Action time;
	private Action period;
	private Action type;
	private Action method;
	private int codeCounter;

	@Override
	public Object execute(Scope scope) {
		String clsName = evalToString(receiver, null, scope);
		String packageName = easy.context.getPackageName();
		if (clsName != null) {
			// A name that starts with a dot or has no dot is relative to the package: with package
			// "a.b", both ".R" and "R" become "a.b.R". A name with a dot elsewhere is used as is.
			if (clsName.startsWith(".") )
				clsName = packageName + clsName;
			else if (clsName.indexOf(".") < 0)
				clsName = packageName + "." + clsName;
		}
		// The intent field may give an app Intent wrapper, which is unwrapped, or an Android
		// Intent. Anything else gives an empty Intent.
		Object intentObj = executeIfAction(intent, scope);
		if (intentObj instanceof com.norteren.app.Intent) {
			intentObj = ((com.norteren.app.Intent)intentObj).getIntent(scope);
		}
		android.content.Intent intent;
		if (intentObj instanceof android.content.Intent) {
			intent = (android.content.Intent)intentObj;
		} else {
			intent = new android.content.Intent();
		}
		if (clsName != null)
			intent.setClassName(packageName, clsName);
		// The counter starts at 0, so the first request code is 1. Because each call gets a new
		// code, a later alarm does not replace an earlier pending one that has an equal intent.
		PendingIntent broadcast =
				PendingIntent.getBroadcast(easy.context, ++codeCounter, intent, 
						PendingIntent.FLAG_IMMUTABLE);
		long triggerTime = evalToLong(time, 0L, scope);
		long intervalMillis;
		if (period != null) {
			intervalMillis = evalToLong(period, 0L, scope);
		} else
			intervalMillis = 0;
		String type_ = evalToString(type, null, scope);
		int type;
		try {
			// The type string is looked up by reflection as a static AlarmManager field; for
			// example, "RTC_WAKEUP" gives RTC_WAKEUP. Any failure, including a null name, becomes
			// an AppError.
			type = AlarmManager.class.getField(type_).getInt(null);
		} catch (Throwable ex) {
			throw new CommonNode.AppError("Invalid type value: " + type_, "type");
		}
		// Small values are treated as a delay relative to now, on the clock of the alarm type
		if (triggerTime < 1471228928) {
			triggerTime += type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP
					? android.os.SystemClock.elapsedRealtime() : System.currentTimeMillis();
		}
		String method_ = evalToString(method, null, scope);
		// On API 18, setExactAndAllowWhileIdle first becomes setExact and then set.
		if (easy.androidSdk < 23) {
			if ("setAndAllowWhileIdle".equals(method_))
				method_ = "set";
			if ("setExactAndAllowWhileIdle".equals(method_)) 
				method_ = "setExact";
			if (easy.androidSdk < 19) {
				if ("setExact".equals(method_)) 
					method_ = "set";
			}
		}
		if (debug())
			debug("method=" + method_ + ", time=" + triggerTime + ", intent=" + intent);
		AlarmManager mgr = (AlarmManager) easy.context.getSystemService(Context.ALARM_SERVICE);
		if ("set".equals(method_)) {
			mgr.set(type, triggerTime, broadcast);
		} else if ("setExact".equals(method_)) {
			mgr.setExact(type, triggerTime, broadcast);
		} else if ("setRepeating".equals(method_)) {
			// The interval is used only by the two repeating calls; it is 0 when period is absent.
			mgr.setRepeating(type, triggerTime, intervalMillis, broadcast);
		} else if ("setAndAllowWhileIdle".equals(method_)) {
			mgr.setAndAllowWhileIdle(type, triggerTime, broadcast);
		} else if ("setExactAndAllowWhileIdle".equals(method_)) {
			mgr.setExactAndAllowWhileIdle(type, triggerTime, broadcast);
		} else if ("setInexactRepeating".equals(method_)) {
			mgr.setInexactRepeating(type, triggerTime, intervalMillis, broadcast);
		} else throw new CommonNode.AppError("Invalid method: " + method_, "method");
		return scope.result();
	}

}
