/*
 * Tests that the app's service, job service, receiver and widget run the handlers from an app
 * definition when Android-style calls reach their manifest classes. Each test writes JSON nodes
 * with the builders here and in Defs, then starts or installs the app through Apps. It drives the
 * component with Robolectric's builders and shadows and compares said() with the expected log
 * lines. Apps.use(null) after each test resets the app for the next one.
 */
package com.norteren.ab.easy;

import static com.dalrivex.easyrecharge.Defs.*;
import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.widget.TextView;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.Second;
import com.dalrivex.easyrecharge.TheJobService;
import com.dalrivex.easyrecharge.TheReceiver;
import com.dalrivex.easyrecharge.TheService;
import com.dalrivex.easyrecharge.TheWidget;
import com.norteren.app.CommonNode;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's service, job service, receiver and widget, each reached the way Android reaches it:
 * an intent delivered to the manifest class.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentHostsTest {
	/**
	 * The Robolectric application. Its shadow records started and stopped services, registered
	 * receivers and started activities, and the tests read them back from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void after() throws Exception {
		Apps.use(null);
	}

	/**
	 * Wraps the given nodes in an Activity.Features list under the key "features", in the form
	 * Main's fields take.
	 */
	private static String features(String... items) {
		return "\"features\": " + list("Activity.Features", items);
	}

	/**
	 * An explicit Intent node naming a class. The text in more is appended inside the fields
	 * object, so it must be empty or start with a comma.
	 */
	private static String intentTo(String className, String more) {
		return node("Intent", "\"className\": " + str(className) + more);
	}

	/**
	 * Starts with a comma so it can follow other intent fields. It gives the intent one string
	 * extra as a KeyValue list.
	 */
	private static String extra(String key, String value) {
		return ", \"extras\": " + list("Intent.Extras",
				node("KeyValue", "\"key\": " + str(key) + ", \"value\": " + str(value)));
	}

	/** Main starts and stops TheService by name and by intent; Android then runs it. */
	@Test
	public void runsTheService() throws Exception {
		// Node 730 holds the foreground type. onCreate logs its int value, which the test expects
		// to be 9, and onStartCommand logs extra n.
		String service = "\"TheService\": " + node("Service", "\"name\": \"TheService\""
				+ ", \"foregroundType\": " + node(730, "Service.ForegroundType", "\"value_\": \"dataSync|location\"")
				+ ", \"onCreate\": " + js("console.log('created, type ' + easy.findNode(730).getIntValue())")
				+ ", \"onStartCommand\": " + js("console.log('start ' + intent.getStringExtra('n'))")
				+ ", \"onDestroy\": " + js("console.log('destroyed')"));
		// Main's features run at start, in order: start by name, start by explicit intent with
		// n=7, stop by name, stop by intent. The shadow records all four.
		Apps.start(Apps.app(features(
				node("Service.StartOwn", "\"service\": \"TheService\""),
				node("Service.Start", "\"intent\": " + intentTo("TheService", extra("n", "7"))),
				node("Service.StopOwn", "\"service\": \"TheService\""),
				node("Service.Stop", "\"intent\": " + intentTo("TheService", ""))),
				service + ", " + CONTENT_FRAGMENT, ""));

		ShadowApplication shadowApp = shadowOf(app);
		// Started intents are dequeued in order, so the first comes from Service.StartOwn and the
		// second carries the extra n.
		Intent byName = shadowApp.getNextStartedService();
		Intent byIntent = shadowApp.getNextStartedService();
		ComponentName theService = new ComponentName(app, TheService.class);
		assertEquals(theService, byName.getComponent());
		assertEquals(theService, byIntent.getComponent());
		assertEquals(theService, shadowApp.getNextStoppedService().getComponent());
		assertEquals(theService, shadowApp.getNextStoppedService().getComponent());

		// Robolectric records started services but does not run them, so the test builds one with
		// the recorded intent. startCommand(0, 1) then gives the intent, with n=7, to
		// onStartCommand.
		Robolectric.buildService(TheService.class, byIntent).create().startCommand(0, 1).destroy();
		assertEquals(Arrays.asList("created, type 9", "start 7", "destroyed"), said());
	}

	/** Main schedules a periodic job on TheJobService; Android then starts and stops it. */
	@Test
	public void schedulesAndRunsTheJob() throws Exception {
		// Each handler's last script value becomes its Java return: true from onStartJob and false
		// from onStopJob.
		String jobService = "\"TheJobService\": " + node("JobScheduler.JobService", "\"name\": \"TheJobService\""
				+ ", \"onStartJob\": " + js("console.log('job ' + params.getJobId()); true")
				+ ", \"onStopJob\": " + js("console.log('stop'); false"));
		// Schedules job 7 on TheJobService with an interval of 900, charging and unmetered network
		// required, an extra who=Ann, and onSuccess logging the schedule result.
		Apps.start(Apps.app(features(
				node("JobScheduler.Schedule", "\"job\": " + node("JobScheduler.JobInfo", "\"service\": \"TheJobService\""
						+ ", \"id\": " + node("IntegerValue", "\"value_\": 7")
						+ ", \"interval\": " + node("IntegerValue", "\"value_\": 900")
						+ ", \"requiresCharging\": " + bool(true) + ", \"requiresNetwork\": " + str("NETWORK_TYPE_UNMETERED")
						+ ", \"extras\": " + list("List", node("KeyValue", "\"key\": " + str("who") + ", \"value\": " + str("Ann"))))
						+ ", \"onSuccess\": " + js("console.log('scheduled ' + _result_)"))),
				jobService + ", " + CONTENT_FRAGMENT, ""));

		// The scheduler's shadow keeps pending jobs, so the built JobInfo can be read back and
		// checked field by field.
		List<android.app.job.JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
				.getAllPendingJobs();
		assertEquals(1, jobs.size());
		assertEquals(7, jobs.get(0).getId());
		assertEquals(new ComponentName(app, TheJobService.class), jobs.get(0).getService());
		// The interval value 900 is taken as seconds: 900 × 1000 = 900000 ms.
		assertEquals(900_000L, jobs.get(0).getIntervalMillis());
		assertTrue(jobs.get(0).isRequireCharging());
		assertEquals(android.app.job.JobInfo.NETWORK_TYPE_UNMETERED, jobs.get(0).getNetworkType());
		assertEquals("Ann", jobs.get(0).getExtras().getString("who"));

		// JobParameters has no public constructor, so one is built by reflection with job id 7 and
		// nulls or defaults elsewhere. The parameter types must match a constructor of the
		// platform class exactly.
		JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
				ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
				ClassParameter.from(int.class, 7), ClassParameter.from(PersistableBundle.class, null),
				ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
				ClassParameter.from(Network.class, null));
		TheJobService service = Robolectric.buildService(TheJobService.class).create().get();
		assertTrue(service.onStartJob(params));
		assertFalse(service.onStopJob(params));
		// "scheduled 1" is JobScheduler.RESULT_SUCCESS handed to onSuccess as _result_; the next
		// two lines come from the calls just made.
		assertEquals(Arrays.asList("scheduled 1", "job 7", "stop"), said());

		// "METERED" is not accepted as a network type. Start-up fails with an AppError whose field
		// is requiresNetwork.
		ExecutionStack.ExecutionError e = assertThrows(ExecutionStack.ExecutionError.class, () -> Apps.start(Apps.app(features(
				node("JobScheduler.Schedule", "\"job\": " + node("JobScheduler.JobInfo", "\"service\": \"TheJobService\""
						+ ", \"requiresNetwork\": " + str("METERED")))), jobService + ", " + CONTENT_FRAGMENT, "")));
		assertEquals("requiresNetwork", ((CommonNode.AppError) e.getThrowable()).getField());
	}

	/**
	 * TheReceiver, marked registerOnStart with a ".PING" filter, is registered when the app
	 * starts; Main then sends it an implicit and an explicit broadcast.
	 */
	@Test
	public void receivesBroadcasts() throws Exception {
		EasyApp.getBundle().clear(); // the once-per-process flag of an earlier test
		// Receiver node 740 is added to the App features. Its filter action ".PING" ends up with
		// the package name in front, as the registration check below shows. onReceive reads extra
		// n, then logs it with the intent's action, data, type and flags.
		String receiver = node(740, "Receiver", "\"name\": \"TheReceiver\", \"registerOnStart\": " + bool(true)
				+ ", \"intentFilter\": " + node("Intent.Filter", "\"elements\": "
						+ list("List", node("Intent.Filter.Action", "\"name\": \".PING\"")))
				+ ", \"onReceive\": " + list("Sequence", node("Intent.Extra", "\"name\": " + str("n")),
						js("console.log(_result_ + ' ' + receiverIntent.getAction() + ' ' + receiverIntent.getData()"
								+ " + ' ' + receiverIntent.getType() + ' ' + receiverIntent.getFlags())")));
		// Two event handlers. "ping" sends an implicit .PING broadcast with n=ping. "direct" sends
		// an explicit one to TheReceiver with ACTION_VIEW, tel:123, text/plain, the foreground
		// flag and n=direct.
		String definition = Apps.app(features(
				node("OnEvent", "\"eventName\": " + str("ping") + ", \"action\": " + node("SendBroadcast",
						"\"intent\": " + node("Intent", "\"action\": " + str(".PING") + extra("n", "ping")))),
				node("OnEvent", "\"eventName\": " + str("direct") + ", \"action\": " + node("SendBroadcast",
						"\"intent\": " + intentTo("TheReceiver", ", \"action\": " + str("ACTION_VIEW")
								+ ", \"data\": " + str("tel:123") + ", \"type\": " + str("text/plain")
								+ ", \"flags\": " + node("Intent.Flags", "\"FLAG_RECEIVER_FOREGROUND\": " + bool(true))
								+ extra("n", "direct"))))),
				"\"TheReceiver\": {\"ref\": 740}, " + CONTENT_FRAGMENT, "");
		// The activity features only refer to 740; appFields places the receiver itself in the App
		// features, where registerOnStart takes effect.
		Main main = Apps.start(appFields(definition, "\"features\": " + list("App.Features", receiver))).get();

		BroadcastReceiver registered = null;
		// Finds the instance registered at start by its class and its expanded action.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof TheReceiver && w.intentFilter.hasAction("com.dalrivex.easyrecharge.PING"))
				registered = w.broadcastReceiver;
		assertNotNull(registered);

		main.getEasy().events.dispatchEvent("ping");
		// Broadcasts are delivered on the main looper, so it must be idled before anything is
		// logged.
		ShadowLooper.idleMainLooper();
		// Robolectric also hands explicit broadcasts to registered instances of the class.
		app.unregisterReceiver(registered);
		// With the registered instance gone, the explicit broadcast reaches only the manifest
		// receiver, so "direct" is logged once.
		main.getEasy().events.dispatchEvent("direct");
		ShadowLooper.idleMainLooper();
		// The implicit broadcast has no data, type or flags. 268435456 is 0x10000000,
		// FLAG_RECEIVER_FOREGROUND, and ACTION_VIEW appears as android.intent.action.VIEW.
		assertEquals(Arrays.asList("ping com.dalrivex.easyrecharge.PING null null 0",
				"direct android.intent.action.VIEW tel:123 text/plain 268435456"), said());
	}

	/**
	 * A placed TheWidget is enabled and updated: its views get a text and a click that starts
	 * Second.
	 */
	@Test
	public void updatesTheWidget() throws Exception {
		// Layout node 701 and view 702 correspond to the generated resources _gen701 and _gen702.
		// The update names them with '@', which ShadowResourceNames strips. onUpdate then lists
		// the placed widgets, logs their count with the current id, and logs whether
		// AppWidget.Manager gives the same manager the script already has.
		String widget = "\"TheWidget\": " + node("AppWidget", "\"name\": \"TheWidget\""
				+ ", \"layout\": " + node(701, "FrameLayout", "")
				+ ", \"onEnabled\": " + js("console.log('enabled')")
				+ ", \"onUpdate\": " + list("Sequence",
						node("AppWidget.Update", "\"appWidget\": " + str("TheWidget")
								+ ", \"layout\": " + str("@layout/_gen701") + ", \"updates\": " + list("List",
								node("RemoteViews.SetCharSequence", "\"view\": " + str("@id/_gen702")
										+ ", \"method\": " + str("setText") + ", \"value\": " + str("hello")),
								node("RemoteViews.SetOnClickPendingIntent", "\"view\": " + str("@id/_gen702")
										+ ", \"pendingIntent\": " + node("PendingIntent.StartActivity", "\"intent\": "
												+ node("Intent.OwnActivity", "\"activity\": " + str("Second")))))),
						node("AppWidget.List", "\"appWidget\": " + str("TheWidget")),
						js("console.log('placed ' + _result_.length + ' of ' + id)"),
						node("AppWidget.Manager", ""),
						js("console.log(_result_ === manager)")));
		// The definition is installed with Apps.use and no activity is built, so only the
		// broadcasts below reach the widget code.
		Apps.use(Apps.app("", widget + ", " + CONTENT_FRAGMENT, ""));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Binding id 5 to TheWidget makes AppWidget.List return one widget, which gives "placed 1
		// of 5".
		widgets.bindAppWidgetId(5, new ComponentName(app, TheWidget.class));

		// ENABLED, then UPDATE carrying id 5, both addressed to the TheWidget class.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, TheWidget.class));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, TheWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {5}));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("enabled", "placed 1 of 5", "true"), said());

		// getViewFor(5) gives the view built from the RemoteViews applied to id 5. The text view
		// is looked up by its generated name.
		TextView text = widgets.getViewFor(5).findViewById(app.getResources().getIdentifier("_gen702", "id", app.getPackageName()));
		assertEquals("hello", text.getText().toString());
		// The click fires the pending intent set on view 702, which starts Second.
		text.performClick();
		assertEquals(new ComponentName(app, Second.class), shadowOf(app).getNextStartedActivity().getComponent());
	}
}
