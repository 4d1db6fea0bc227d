/*
 * A Robolectric test of the Alarm jobs: Main checks whether exact alarms are allowed, asks for
 * that permission through the settings screen, and sets an exact alarm that wakes TheReceiver. The
 * alarm manager shadow is read to check the alarm's type, trigger time and target, then fires it
 * so the receiver logs the extra it carries.
 */
package com.norteren.app.alarm;

import static com.dalrivex.easyrecharge.Defs.*;
import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.TheReceiver;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
	@After
	public void after() throws Exception {
		// Runs after every test, so no app definition carries over to the next test.
		Apps.use(null);
	}

	/**
	 * Main finds it may not set exact alarms, asks for the permission (granted in settings), and
	 * sets an exact alarm one minute ahead on the elapsed-realtime clock for TheReceiver.
	 */
	@Test
	public void setsAnExactAlarmForTheReceiver() throws Exception {
		// TheReceiver reads the extra "n" and logs it through _result_, the value of the previous
		// step in the sequence.
		String receiver = "\"TheReceiver\": " + node("Receiver", "\"name\": \"TheReceiver\", \"onReceive\": "
				+ list("Sequence", node("Intent.Extra", "\"name\": " + str("n")), js("console.log('alarm ' + _result_)")));
		// Set uses time 60000 on ELAPSED_REALTIME_WAKEUP with method setExact, and its intent
		// carries n=due for the receiver.
		Main main = Apps.start(Apps.app("\"features\": " + list("Activity.Features",
				list("Sequence", node("Alarm.CanSetExact", ""), js("console.log('exact ' + _result_)")),
				node("Alarm.RequestSetExactPermission", "\"onGranted\": " + js("console.log('granted')")),
				node("Alarm.Set", "\"receiver\": \"TheReceiver\", \"intent\": " + node("Intent", "\"extras\": "
						+ list("Intent.Extras", node("KeyValue", "\"key\": " + str("n") + ", \"value\": " + str("due"))))
						+ ", \"time\": " + node("IntegerValue", "\"value_\": 60000")
						+ ", \"type\": " + str("ELAPSED_REALTIME_WAKEUP") + ", \"method\": " + str("setExact"))),
				receiver + ", " + CONTENT_FRAGMENT, "")).get();

		IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.intent.getAction());
		// Exact alarms are allowed before the result comes back; the expected "granted" line shows
		// onGranted runs even though the result code is RESULT_CANCELED.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The time is an offset from now on the elapsed clock, e.g. set at elapsed 1000 it
		// triggers at 61000; the range allows for time passing before this check.
		long ahead = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue(ahead > 59000 && ahead <= 60000);
		// The alarm's PendingIntent holds an explicit intent for TheReceiver.
		assertEquals(new ComponentName(main, TheReceiver.class), shadowOf(alarm.operation).getSavedIntent().getComponent());

		// Firing the alarm and idling the looper delivers the broadcast, which logs "alarm due".
		shadowOf(alarms).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		// "exact false" comes first because exact alarms were not yet allowed when Main started.
		assertEquals(Arrays.asList("exact false", "granted", "alarm due"), said());
	}
}
