/*
 * Puts into the scope result whether the app may schedule exact alarms. Below API 31 the answer is
 * always true; from API 31 on, AlarmManager.canScheduleExactAlarms decides.
 */
package com.norteren.app.alarm;

import android.app.AlarmManager;
import android.content.Context;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class CanSetExact extends AppObject implements Action {

	@Override
	public Object execute(Scope scope) {
		if (easy.androidSdk < 31) {
			scope.putResult(true);
		} else {
			AlarmManager mgr = (AlarmManager) 
					easy.context.getSystemService(Context.ALARM_SERVICE);
			scope.putResult(mgr.canScheduleExactAlarms());
		}
		if (debug())
			debug("Evaluated to " + scope.result());
		return scope.result();
	}

}
