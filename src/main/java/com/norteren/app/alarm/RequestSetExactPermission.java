/*
 * Opens the system screen where the user can let this app schedule exact alarms, then runs
 * onGranted or onDenied. On API 31 and up, setup registers an onActivityResult handler, and
 * execute starts the screen with a request code taken from the node id. The handler accepts only
 * that same code and checks AlarmManager again. Below API 31 both methods do nothing.
 */
package com.norteren.app.alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class RequestSetExactPermission extends AppObject implements Action {

	private Action onGranted;
	private Action onDenied;
	
	@Override
	public void setup(Easy easy) {
		super.setup(easy);
		if (easy.androidSdk >= 31) {
			easy.events.addHandler("onActivityResult", new Events.Handler() {
				@Override
				public Object onEvent(String event, Object... args) {
					// Both sides use the same 16-bit mask; for example, node id 0x12345 gives
					// request code 0x2345.
					if ((int)args[0] == (getNodeId() & 0xffff)) {
						AlarmManager mgr = (AlarmManager) 
								easy.context.getSystemService(Context.ALARM_SERVICE);
						if (mgr.canScheduleExactAlarms()) {
							if (debug())
								debug("Granted");
							if (onGranted != null)
								executeBoxed("onGranted", onGranted, makeNewScope());
						} else {
							if (debug())
								debug("Denied");
							if (onDenied != null)
								executeBoxed("onDenied", onDenied, makeNewScope());
						}
					}
					return null;
				}
			});
		}
	}
	
	@Override
	public Object execute(Scope scope) {
		if (easy.androidSdk >= 31) {
			Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
			intent.setData(Uri.parse("package:" + easy.appContext.getPackageName()));
			if (easy.activity != null) {
				int requestCode = getNodeId() & 0xffff;
				easy.activity.startActivityForResult(intent, requestCode);
			} else {
				// Without an activity, the screen is started as a new task and no result comes
				// back, so neither callback runs.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				easy.context.startActivity(intent);
			}
		}
		return scope.result();
	}


}
