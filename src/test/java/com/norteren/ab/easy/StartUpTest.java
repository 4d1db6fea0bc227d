/*
 * Tests the program's start under Robolectric: the default app's first screen, lifecycle and
 * back-key events reaching script handlers, and start-up scripts running before Main's features.
 * After each test, Apps.use(null) resets the app.
 */
package com.norteren.ab.easy;

import static com.norteren.app.NodeJson.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The program's start: the shipped app, the activity's events, the start-up scripts. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@After
	public void shippedApp() throws Exception {
		Apps.use(null);
	}

	@Test
	public void shippedAppShowsMainWithContentFragment() throws Exception {
		// Reset here as well, because an earlier test's app may still be set before the first
		// @After has run.
		Apps.use(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewGroup content = main.findViewById(android.R.id.content);
		// The content view's first child is contentHolder, and its first child is the fragment
		// layout view _gen101.
		ViewGroup holder = (ViewGroup) content.getChildAt(0);
		assertEquals(R.id.contentHolder, holder.getId());
		assertEquals(R.id._gen101, holder.getChildAt(0).getId());
		assertEquals("Welcome", ((TextView) main.findViewById(R.id._gen177)).getText().toString());
	}

	@Test
	public void lifecycleAndBackKeyReachTheHandlers() throws Exception {
		String[] events = {"OnStart", "OnResume", "OnPause", "OnStop", "OnDestroy", "OnPostCreate",
				"OnNewIntent", "OnBackPressed"};
		// Slot 0 declares seen. Each later handler pushes its event name and returns true, and
		// OnNewIntent also appends the intent's action.
		String[] handlers = new String[events.length + 1];
		handlers[0] = js("var seen = []");
		for (int i = 0; i < events.length; i++)
			handlers[i + 1] = node("Activity." + events[i], "action", js("seen.push('" + events[i] + "'"
					+ (events[i].equals("OnNewIntent") ? " + intent.getAction()" : "") + "); true"));
		ActivityController<Main> c = Apps.start(Apps.app(features(handlers), "", ""));
		// The new intent's action ":again" is appended to the OnNewIntent entry.
		c.newIntent(new Intent(":again"));
		c.get().onBackPressed();
		// The OnBackPressed handler returned true, and Main is not finishing.
		assertFalse(c.get().isFinishing());
		// While Main is alive, its Easy is the thread's uncaught exception handler; after destroy,
		// the previous handler is back.
		assertSame(c.get().getEasy(), Thread.currentThread().getUncaughtExceptionHandler());
		c.pause().stop().destroy();
		// OnPostCreate comes after OnStart, matching the order in which setup drives the activity.
		assertEquals("OnStart,OnPostCreate,OnResume,OnNewIntent:again,OnBackPressed,"
				+ "OnPause,OnStop,OnDestroy", c.get().getEasy().evaluate("seen.join()"));
		assertSame(c.get().getEasy().oldExceptionHandler, Thread.currentThread().getUncaughtExceptionHandler());
	}

	@Test
	public void startUpScriptsRunBeforeTheFirstScreen() throws Exception {
		// The start-up script already reaches node 50 and feature Motto, so those nodes exist
		// before it runs.
		String script = node("InlineScript", "code", str("var order = ['start-up'];"
				+ " order.push(easy.findNode(50).getString(), easy.findFeature('Motto', "
				+ "com.norteren.app.StaticVariable).getName())"));
		ActivityController<Main> c = Apps.start(Apps.app(features(js("order.push('Main')")),
				"\"Motto\": " + node("StaticVariable", "name", q("Motto")),
				script + ", " + node(50, "StringValue", "value_", q("found"))));
		// "Main", pushed by Main's features, comes after every entry from the start-up script.
		assertEquals("start-up,found,Motto,Main", c.get().getEasy().evaluate("order.join()"));
		assertNotNull(c.get().findViewById(R.id.contentHolder));
	}
}
