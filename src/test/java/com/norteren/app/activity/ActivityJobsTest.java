/*
 * Robolectric tests that build a Main activity from an app definition and check its Activity jobs:
 * starting activities for results, swapping content, hiding the keyboard, hearing broadcasts and
 * running a periodic action. Each test assembles the definition with the node, list, str, bool and
 * js builders, starts it through Apps.start, then drives results, events or the main looper
 * through shadows. The console lines returned by said() must match an exact order, so the order of
 * features in a definition matters.
 */
package com.norteren.app.activity;

import static com.dalrivex.easyrecharge.Defs.*;
import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.Second;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
	@After
	public void after() throws Exception {
		// Runs after every test, so the next test does not start with the app this one put in use.
		Apps.use(null);
	}

	/**
	 * Wraps items as the "features" field, e.g. features(a, b) gives "\"features\": " followed by
	 * list("Activity.Features", a, b).
	 */
	private static String features(String... items) {
		return "\"features\": " + list("Activity.Features", items);
	}

	/**
	 * Main starts Second for a result (answered by SetResult with no result code), Second again
	 * by name, an image picker and the camera, replaces its content and hides the keyboard.
	 */
	@Test
	public void startsActivitiesAndTakesTheirResults() throws Exception {
		// Second answers through SetResult with an intent carrying the extra answer=42 and no
		// result code; the test later expects RESULT_OK from it.
		String second = "\"Second\": " + node("Activity", "\"name\": \"Second\", " + features(
				node("Activity.SetResult", "\"intent\": " + node("Intent", "\"extras\": "
						+ list("Intent.Extras", node("KeyValue", "\"key\": " + str("answer")
								+ ", \"value\": " + str("42")))))));
		// Start's onResult tests intent before reading the extra, so a result with no data logs
		// "answer null" rather than failing.
		Main main = Apps.start(Apps.app(features(
				node("Activity.Start", "\"intent\": " + node("Intent.OwnActivity",
						"\"activity\": " + str("Second") + ", \"action\": " + str(".ASK")) + ", \"onResult\": "
						+ js("console.log('answer ' + (intent && intent.getStringExtra('answer')))") + ", \"debug\": " + node("Debug", "")),
				node("Activity.StartOwn", "\"activity\": " + str("Second")),
				node("Activity.PickImage", "\"onResult\": " + js("console.log('picked ' + data)")),
				node("Activity.TakePhoto", "\"small\": " + bool(true)
						+ ", \"onResult\": " + js("console.log('photo ' + bitmap.getWidth())")),
				node("Activity.SetContentView", "\"view\": " + str("@layout/_gen714")
						+ ", \"ignoreDecor\": " + bool(true)),
				node("OnEvent", "\"eventName\": " + str("hide")
						+ ", \"action\": " + node("Activity.HideSoftKeyboard", ""))), second, "")).get();

		// The most recent request comes first.
		IntentForResult photo = shadowOf(main).getNextStartedActivityForResult();
		// TakePhoto with small set to true asks for ACTION_IMAGE_CAPTURE, and the 3x2 bitmap sent
		// back in the "data" extra makes onResult log "photo 3".
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
		shadowOf(main).receiveResult(photo.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)));

		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));

		IntentForResult own = shadowOf(main).getNextStartedActivityForResult();
		// A request code of -1 shows StartOwn started Second without asking for a result.
		assertEquals(-1, own.requestCode); // StartOwn, without onResult
		assertEquals(Second.class.getName(), own.intent.getComponent().getClassName());

		IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Second.class.getName(), forResult.intent.getComponent().getClassName());
		// Building Second from a copy of the request intent runs its SetResult during setup, so
		// its result code and intent can be read back.
		Second answering = Robolectric.buildActivity(Second.class, new Intent(forResult.intent)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(answering).getResultCode());
		shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(answering).getResultIntent());
		// A second delivery with null data checks that onResult still runs and the null guard
		// yields "answer null".
		shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null); // OK with no data

		// The lines follow the order in which results were delivered, not the order the activities
		// were started.
		assertEquals(Arrays.asList("photo 3", "picked content://media/7", "answer 42", "answer null"), said());
		// The view with id _gen714 comes from the layout SetContentView put in place, whose text
		// is "page 714".
		TextView content = main.findViewById(main.getResources().getIdentifier("_gen714", "id", main.getPackageName()));
		assertEquals("page 714", content.getText().toString());

		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first so the hide event has a visible effect to undo.
		imm.showSoftInput(main.getWindow().getDecorView(), 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Dispatching "hide" runs the OnEvent action HideSoftKeyboard.
		main.getEasy().events.dispatchEvent("hide");
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/** While Main lives it hears its broadcasts and runs a periodic action when visible. */
	@Test
	public void worksWhileTheActivityLives() throws Exception {
		// The filter action ".TICK" matches a broadcast named with the package name plus ".TICK",
		// as the expected line "heard com.dalrivex.easyrecharge.TICK" shows.
		ActivityController<Main> main = Apps.start(Apps.app(features(
				node("Activity.OnReceiveBroadcast", "\"filter\": " + node("Intent.Filter", "\"elements\": "
						+ list("List", node("Intent.Filter.Action", "\"name\": \".TICK\"")))
						+ ", \"action\": " + js("console.log('heard ' + intent.getAction())")),
				node("Activity.PeriodicAction", "\"period\": " + node("IntegerValue", "\"value_\": 1000")
						+ ", \"whenVisible\": " + bool(true) + ", \"action\": " + js("console.log('tick')"))),
				CONTENT_FRAGMENT, ""));
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(app.getPackageName() + ".TICK"));
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		// The delay is aligned on the wall clock, which the looper's clock does not move here.
		assertEquals(1, Collections.frequency(said(), "heard com.dalrivex.easyrecharge.TICK"));
		// Ticks are counted rather than fixed because of the wall-clock alignment; three and a
		// half periods must give at least three.
		int ticks = Collections.frequency(said(), "tick");
		assertTrue(ticks >= 3);

		// Pausing and stopping hides the activity, so the next 3000 ms of looper time must add no
		// tick.
		main.pause().stop();
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		main.destroy();
		// After destroy the receiver is gone, so this broadcast must not be heard.
		app.sendBroadcast(new Intent(app.getPackageName() + ".TICK"));
		ShadowLooper.idleMainLooper();
		// Only the one heard line plus the earlier ticks may remain; a tick after stop or a second
		// heard line would raise the count.
		assertEquals(1 + ticks, said().size());
	}
}
