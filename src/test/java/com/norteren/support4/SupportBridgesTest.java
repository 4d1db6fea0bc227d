/*
 * Exercises the notification, view pager, receiver and navigation drawer bridges against a real
 * Main on Robolectric. bridge() launches a page whose WebView exposes the chosen APIs and returns
 * the Java object registered under a JavaScript name. Tests then call that object directly and
 * inspect the notification manager, the WebView's last evaluated script, or pager children. The
 * main and page fields are set by bridge() and read by the tests afterwards.
 */
package com.norteren.support4;

import static com.norteren.app.NodeJson.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.google.android.material.navigation.NavigationView;
import com.norteren.ab.AdvancedWebView;
import com.norteren.easy.R;
import com.norteren.support7.JSAppActivity;
import com.norteren.support7.NavigationDrawerSelector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The support4 and support7 bridges, reached from a page in Main and from the JS activity. */
@RunWith(RobolectricTestRunner.class)
public class SupportBridgesTest {
	/**
	 * A BooleanValue node holding true, used to switch on each WebView API.
	 */
	private static final String TRUE = node("BooleanValue", "value_", "true");
	private Main main;
	private WebView page;

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	/** Starts Main with a page that has the notification and view pager bridges; returns the named one. */
	private Object bridge(String name) throws Exception {
		main = Apps.start(Apps.app("", "\"ContentFragment\": " + node(4, "Fragment", "name", q("ContentFragment"), "layout",
				node(830, "LinearLayout", "views", list("ViewList", node(831, "WebView", "url", node("URL", "url", str("index.html")),
						"includeApi", node("WebView.Api", "notification", TRUE, "viewPager", TRUE))))), "")).get();
		// Drains queued main-thread work so the fragment, and the WebView _gen831 inside it, exist
		// before the lookup.
		idle();
		page = main.findViewById(R.id._gen831);
		return shadowOf(page).getJavascriptInterface(name);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void measure(View v) {
		// Measures exactly 100x100, which is enough for a ViewPager to lay out and populate its
		// pages.
		v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
	}

	@Test
	public void notificationsShowOnAChannelAndTapBackToTheirOwnId() throws Exception {
		JSNotification notifications = (JSNotification) bridge("_JSNotification_");
		// Shows two notifications with ids 1 and 2 from JSON options; only the first sets color
		// and sort key.
		notifications.show(1, "{\"title\": \"Paid\", \"color\": \"#ff336699\", \"sortKey\": \"b\"}");
		notifications.show(2, "{\"title\": \"Due\", \"lights\": {\"on\": 500, \"off\": 500}}");
		NotificationManager manager = main.getSystemService(NotificationManager.class);
		Notification first = shadowOf(manager).getNotification(1);
		assertEquals(0xff336699, first.color);
		assertEquals("b", first.getSortKey());
		assertNotNull(manager.getNotificationChannel(first.getChannelId()));
		assertNotNull(shadowOf(manager).getNotification(2));
		// Tapping notification 1 must deliver an intent whose notificationId extra is 1; the
		// fallback 0 would mean the extra is missing.
		assertEquals(1, shadowOf(first.contentIntent).getSavedIntent().getIntExtra("notificationId", 0));
	}

	@Test
	public void pagersPopulateWithoutAnIdAndShowTheirLatestData() throws Exception {
		JSViewPager pagers = (JSViewPager) bridge("_JSViewPager_");
		ViewGroup content = main.findViewById(R.id._gen830);
		// This pager has no id, so the populate event it fires to the page names the pager as
		// "-1", the value of View.NO_ID.
		ViewPagerWithAdapter plain = new ViewPagerWithAdapter(main);
		content.addView(plain);
		plain.setCount(1);
		measure(plain);
		idle();
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("'ViewPager.populate', {detail:{\"pager\":\"-1\""));

		ViewPager vp = new ViewPager(main);
		vp.setId(R.id._gen840);
		content.addView(vp);
		// Setting data twice with different URLs checks that the first page shows the newest URL,
		// not the one cached from the earlier call.
		for (String url : new String[] { "page2.html", "index.html" }) {
			pagers.setData("_gen840", "[\"" + url + "\"]");
			idle();
			measure(vp);
			assertEquals(url, ((AdvancedWebView) vp.getChildAt(0)).getStartURL());
		}
	}

	@Test
	public void receiverStartsTheFirstActivityInANewTask() {
		Application app = RuntimeEnvironment.getApplication();
		// Intent.FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
		// non-activity context such as the Application.
		new JSReceiver().onReceive(app, new Intent("wake"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void drawerNamesAnItemWithoutIdByTitleAndSelectorDetachesOutsideAnActivity() throws Exception {
		// Called only to launch Main; the returned bridge is not used.
		bridge("_JSNotification_");
		JSAppActivity jsa = (JSAppActivity) main.getJSActivity();
		DrawerLayout drawer = (DrawerLayout) LayoutInflater.from(main).inflate(R.layout._gen560, null);
		jsa.setDrawer(drawer);
		// Child 1 of the inflated drawer is the NavigationView. menu.add(title) creates an item
		// with no id, so selection must fall back to the title.
		assertTrue(jsa.onNavigationItemSelected(((NavigationView) drawer.getChildAt(1)).getMenu().add("Extra")));
		assertEquals("Extra", jsa.getCheckedNavigationItem());

		ViewGroup content = main.findViewById(R.id._gen830);
		// Built with the Application rather than an activity, then attached and detached. The test
		// passes if neither step throws.
		NavigationDrawerSelector selector = new NavigationDrawerSelector(main.getApplication());
		content.addView(selector);
		content.removeView(selector);
	}
}
