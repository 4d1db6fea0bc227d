/*
 * Drives the WebView nodes under Robolectric: a page in a Decor with progress, refresh, error
 * view, downloads and the back key, and clients built from script nodes. It also covers actions
 * that load, execute and dispatch events, the native bridge interfaces, the legacy AdvancedWebView
 * and an unknown back-button value. Every test calls show() with a layout JSON, which starts Main
 * through Apps, idles the main looper and keeps the activity in main for view(). Page callbacks
 * are then called by hand on the ShadowWebView's clients, and posted work is run by idling the
 * main looper before getLastEvaluatedJavascript is read.
 */
package com.norteren.app;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.str;
import static com.norteren.app.NodeJson.q;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ApplicationPackageManager;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.norteren.ab.AdvancedWebView;
import com.norteren.ab.JSActivity;
import com.norteren.ab.JSFiles;
import com.norteren.ab.JSReflect;
import com.norteren.ab.JSVibrator;
import com.norteren.ab.Utils;
import com.norteren.ab.easy.EasyWebViewClient;
import com.norteren.ab.easy.JSControl;
import com.norteren.ab.easy.JSWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test starts its own activity, and tearDown hands Apps null afterwards even when the test
 * fails.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	/**
	 * Set by show() and read by view().
	 */
	private Main main;

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	/** Starts the app with a ContentFragment whose layout is this node. */
	private Main show(String layout) throws Exception {
		// The fragment gets node id 4 and receives the given layout as its layout field; the
		// features and the third part stay empty.
		ActivityController<Main> c = Apps.start(Apps.app("",
				"\"ContentFragment\": {\"type\": \"Fragment\", \"id\": 4, \"fields\": {\"name\": \"ContentFragment\", \"layout\": "
						+ layout + "}}", ""));
		// Idling runs the work that the start posted to the main looper, so the layout's views
		// exist before the tests look them up.
		shadowOf(Looper.getMainLooper()).idle();
		return main = c.get();
	}

	/**
	 * Resolves "_gen" plus the node id as an id resource of the app's package. The caller's
	 * variable type fixes T, so a wrong type fails with ClassCastException where the result is
	 * assigned.
	 */
	private <T extends android.view.View> T view(int node) {
		return main.findViewById(main.getResources().getIdentifier("_gen" + node, "id", main.getPackageName()));
	}

	static final String TRUE = "{\"type\": \"BooleanValue\", \"fields\": {\"value_\": true}}";

	/**
	 * Reads the stream to its end and decodes it as UTF-8; it is used on asset responses.
	 */
	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	/**
	 * Searches every tag and matches a substring, so a check also passes for a longer message that
	 * contains the text.
	 */
	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg != null && item.msg.contains(text))
				return true;
		return false;
	}

	/**
	 * Only getUrl and isForMainFrame carry meaning here: the request is for the page itself rather
	 * than a sub-resource, as when a page fails to load.
	 */
	static WebResourceRequest mainFrame(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	static WebResourceError error(final int code, final String description) {
		return new WebResourceError() {
			public int getErrorCode() { return code; }
			public CharSequence getDescription() { return description; }
		};
	}

	/** Job 1: a page from the assets in a Decor with progress, pull to refresh, error view and the back key. */
	@Test
	public void showsAPage() throws Exception {
		// Node 802 asks for index.html, zoom, clearing on detach and external URLs. Nodes 803 to
		// 805 are the bar, the refresh layout and the error view that the Decor wires to it.
		show("{\"type\": \"WebView.Decor\", \"id\": 801, \"fields\": {"
				+ "\"webView\": {\"type\": \"WebView\", \"id\": 802, \"fields\": {"
				+ "  \"url\": {\"type\": \"URL\", \"fields\": {\"url\": " + str("index.html") + "}},"
				+ "  \"zoom\": " + TRUE + ", \"clearOnDetach\": " + TRUE + ", \"allowExternalURLs\": " + TRUE + "}},"
				+ "\"progressBar\": {\"type\": \"ProgressBar\", \"id\": 803},"
				+ "\"refresh\": {\"type\": \"SwipeRefreshLayout\", \"id\": 804},"
				+ "\"errorView\": {\"type\": \"TextView\", \"id\": 805}}}");
		android.webkit.WebView wv = view(802);
		ShadowWebView page = shadowOf(wv);
		// A bare asset name becomes a URL under /assets/, which shouldInterceptRequest then
		// answers from the app's assets.
		assertEquals("file:///assets/index.html", page.getLastLoadedUrl());
		assertTrue(wv.getSettings().getBuiltInZoomControls());
		// Zoom is on, yet pages from files get neither file-URL access nor universal access.
		assertFalse(wv.getSettings().getAllowFileAccessFromFileURLs() || wv.getSettings().getAllowUniversalAccessFromFileURLs());
		WebViewClient client = page.getWebViewClient();
		WebResourceResponse asset = client.shouldInterceptRequest(wv, "file:///assets/index.html");
		assertTrue(read(asset.getData()).contains("<h1>Index</h1>"));
		// With allowExternalURLs on, false lets the WebView itself load the external page.
		assertFalse(client.shouldOverrideUrlLoading(wv, "http://127.0.0.1/news.html"));

		android.widget.ProgressBar bar = view(803);
		// A progress below 100 shows the bar with that value, and 100 makes the bar INVISIBLE.
		page.getWebChromeClient().onProgressChanged(wv, 40);
		assertEquals(40, bar.getProgress());
		assertEquals(android.view.View.VISIBLE, bar.getVisibility());
		page.getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(android.view.View.INVISIBLE, bar.getVisibility());

		SwipeRefreshLayout refresh = view(804);
		// onPageStarted turns the refresh spinner on and onPageFinished turns it off.
		client.onPageStarted(wv, "file:///assets/page2.html", null);
		assertTrue(refresh.isRefreshing());
		client.onPageFinished(wv, "file:///assets/page2.html");
		assertFalse(refresh.isRefreshing());
		// Two history entries give the back key one page to go back to.
		page.pushEntryToHistory("file:///assets/index.html");
		page.pushEntryToHistory("file:///assets/page2.html");

		// Error code -6 lands in the error view's map under "webView.error.code", and the error
		// view is added to the WebView's own parent.
		client.onReceivedError(wv, mainFrame("file:///assets/gone.html"), error(-6, "refused"));
		android.view.View errorView = view(805);
		assertEquals(-6, View.getMapValue(errorView, "webView.error.code"));
		assertEquals(wv.getParent(), errorView.getParent());

		// A download named with a folder lands in Downloads itself.
		page.getDownloadListener().onDownloadStart("http://127.0.0.1/get?id=7", "", "attachment; filename=\"reports/may.pdf\"",
				"application/pdf", 10);
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals("may.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getTitle());

		hideFullScreenTwice(page.getWebChromeClient());

		// The first back removes the error view and goes back to index.html while the activity
		// stays; the second, with no history left, finishes the activity.
		main.onBackPressed();
		assertNull(errorView.getParent());
		assertEquals("file:///assets/index.html", wv.getUrl());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		((ViewGroup) wv.getParent()).removeView(wv);
		assertEquals("about:blank", page.getLastLoadedUrl());
	}

	/** Full screen hidden twice gives back the activity's own layout. */
	private void hideFullScreenTwice(WebChromeClient chrome) {
		// Before full screen, the content frame's first child is the activity's own layout.
		ViewGroup content = main.findViewById(android.R.id.content);
		android.view.View own = content.getChildAt(0);
		chrome.onShowCustomView(new android.view.View(main), () -> {});
		chrome.onHideCustomView();
		// The second hide comes when no custom view is showing and must leave the restored layout
		// as it is.
		chrome.onHideCustomView();
		assertSame(own, content.getChildAt(0));
	}

	static String log(String expr) {
		// Writes under tag W8, though logged() looks at every tag.
		return js("Packages.android.util.Log.i('W8', " + expr + ")");
	}

	/** Job 2: the page's callbacks customised by WebViewClient and WebChromeClient nodes. */
	@Test
	public void customisesThePageCallbacks() throws Exception {
		// urlValue gives the URL as a script result, so an android_asset URL is loaded as written,
		// whereas the URL node maps names into /assets/.
		show("{\"type\": \"LinearLayout\", \"id\": 810, \"fields\": {\"views\": {\"type\": \"ViewList\", \"fields\": {\"list_\": ["
				+ "{\"type\": \"WebView\", \"id\": 812, \"fields\": {"
				+ "  \"urlValue\": " + js("'file:///android_asset/page2.html'") + ","
				+ "  \"loadProgressBar\": {\"type\": \"View.Reference\", \"fields\": {\"ref\": \"@id/_gen813\"}},"
				+ "  \"webViewClient\": {\"type\": \"WebView.WebViewClient\", \"fields\": {"
				+ "    \"onPageFinished\": " + log("'finished ' + url") + ","
				+ "    \"shouldOverrideUrlLoading\": " + js("url.indexOf('blocked') >= 0") + "}},"
				+ "  \"webChromeClient\": {\"type\": \"WebView.WebChromeClient\", \"fields\": {"
				+ "    \"onProgressChanged\": " + log("'progress ' + newProgress") + "}}}}]}}}}");
		android.webkit.WebView wv = view(812);
		ShadowWebView page = shadowOf(wv);
		assertEquals("file:///android_asset/page2.html", page.getLastLoadedUrl());
		WebViewClient client = page.getWebViewClient();
		// The node's onPageFinished script runs with url bound to the finished page.
		client.onPageFinished(wv, "file:///android_asset/page2.html");
		assertTrue(logged("finished file:///android_asset/page2.html"));
		// A true result from the script stops the WebView from loading the URL, and a false one
		// lets it load.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://127.0.0.1/blocked"));
		assertFalse(client.shouldOverrideUrlLoading(wv, "file:///android_asset/index.html"));

		// The script runs, and the built-in handling still moves the bar named by loadProgressBar
		// to 30.
		page.getWebChromeClient().onProgressChanged(wv, 30);
		assertTrue(logged("progress 30"));
		assertEquals(30, ((android.widget.ProgressBar) view(813)).getProgress());
	}

	/** Job 3: actions load a URL, run script in the page, send it an event and read the WebView version. */
	@Test
	public void drivesAPageFromActions() throws Exception {
		// Robolectric then reports this package as the current WebView, which the WebView.Version
		// node reads.
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.google.android.webview";
		webViewPackage.versionName = "120.0.6099.43";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		show("{\"type\": \"LinearLayout\", \"id\": 820, \"fields\": {\"views\": {\"type\": \"ViewList\", \"fields\": {\"list_\": ["
				+ "{\"type\": \"WebView\", \"id\": 821, \"fields\": {"
				+ "  \"url\": {\"type\": \"URL\", \"fields\": {\"url\": " + str("index.html") + "}}}},"
				+ "{\"type\": \"TextView\", \"id\": 822, \"fields\": {\"onClick\": {\"type\": \"Sequence\", \"fields\": {\"list_\": ["
				+ "  {\"type\": \"LocalVariable\", \"fields\": {\"name\": " + str("v") + ", \"init\": {\"type\": \"WebView.Version\"}}},"
				+ "  " + log("'version ' + v") + ","
				+ "  {\"type\": \"WebView.LoadURL\", \"fields\": {\"viewId\": {\"ref\": 821},"
				+ "    \"url\": {\"type\": \"URL\", \"fields\": {\"url\": " + str("page2.html") + "}}}},"
				+ "  {\"type\": \"WebView.Execute\", \"fields\": {\"webView\": {\"ref\": 821},"
				+ "    \"code\": " + js("document.title = '$T'; 7") + ","
				+ "    \"replacements\": " + js("var n = 'Ann'; ({'$T': 'Hello ' + n})") + ","
				+ "    \"onResult\": " + log("'result ' + result") + "}},"
				+ "  {\"type\": \"WebView.DispatchEvent\", \"fields\": {\"name\": \"ping\", \"webView\": {\"ref\": 821},"
				+ "    \"data\": " + js("({a: 1})") + "}}"
				+ "]}}}}]}}}}");
		android.webkit.WebView wv = view(821);
		ShadowWebView page = shadowOf(wv);
		// performClick returns true because the Sequence is the TextView's click handler; its
		// steps run in list order.
		assertTrue(((android.view.View) view(822)).performClick());
		// logged() matches a substring, so this passes whether the node gives the whole
		// versionName or only its first part.
		assertTrue(logged("version 120"));
		// LoadURL maps page2.html into the assets path, as the URL node does for the start page.
		assertEquals("file:///assets/page2.html", page.getLastLoadedUrl());

		// Execute posts its evaluation, so one main looper task must run first. The replacements
		// script returns {'$T': 'Hello Ann'}, and each key found in the code is swapped for its
		// value.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("document.title = 'Hello Ann'; 7", page.getLastEvaluatedJavascript());
		// Feeding "7" to the stored callback runs onResult with result bound to "7".
		page.getLastEvaluatedJavascriptCallback().onReceiveValue("7");
		assertTrue(logged("result 7"));

		// The event is posted too, and its data object goes into the CustomEvent detail as compact
		// JSON.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.getLastEvaluatedJavascript().contains("new CustomEvent('ping', {detail:{\"a\":1}})"));
	}

	/**
	 * Node 831 turns on every Api flag and exposes an interface "app" whose object, node 833, has
	 * one method, greet, which returns 'Hello ' + who for its argument.
	 */
	private static final String BRIDGE_PAGE = "{\"type\": \"LinearLayout\", \"id\": 830, \"fields\": {\"views\": {\"type\": \"ViewList\", \"fields\": {\"list_\": ["
			+ "{\"type\": \"WebView\", \"id\": 831, \"fields\": {"
			+ "  \"url\": {\"type\": \"URL\", \"fields\": {\"url\": " + str("index.html") + "}},"
			+ "  \"includeApi\": {\"type\": \"WebView.Api\", \"fields\": {"
			+ "    \"activity\": " + TRUE + ", \"alarm\": " + TRUE + ", \"bitmaps\": " + TRUE + ", \"clipboard\": " + TRUE
			+ "  , \"control\": " + TRUE + ", \"dialogs\": " + TRUE + ", \"download\": " + TRUE + ", \"files\": " + TRUE
			+ "  , \"fileProvider\": " + TRUE + ", \"location\": " + TRUE + ", \"log\": " + TRUE + ", \"network\": " + TRUE
			+ "  , \"notification\": " + TRUE + ", \"reflect\": " + TRUE + ", \"sensors\": " + TRUE + ", \"toast\": " + TRUE
			+ "  , \"vibrate\": " + TRUE + ", \"viewPager\": " + TRUE + ", \"webView\": " + TRUE
			+ "  , \"webViewClient\": " + TRUE + ", \"webChromeClient\": " + TRUE + "}},"
			+ "  \"interfaces\": {\"type\": \"List\", \"fields\": {\"list_\": [{\"type\": \"WebView.Interface\", \"fields\": {"
			+ "    \"name\": \"app\", \"object\": {\"type\": \"WebView.InterfaceObject\", \"id\": 833, \"fields\": {"
			+ "      \"methods\": {\"type\": \"List\", \"fields\": {\"list_\": [{\"type\": \"WebView.InterfaceMethod\", \"fields\": {"
			+ "        \"name\": " + str("greet") + ", \"action\": " + js("'Hello ' + who") + "}}]}}}}}}]}}}}"
			+ "]}}}}";

	/** Calls a bridge method as a page does: only a @JavascriptInterface method is reachable. */
	private static Object fromPage(Object bridge, String method, String argument) throws Exception {
		// Looks up a public method taking one String, as the bridge methods here do, and fails the
		// test if it lacks @JavascriptInterface before calling it.
		java.lang.reflect.Method m = bridge.getClass().getMethod(method, String.class);
		assertTrue(method, m.isAnnotationPresent(JavascriptInterface.class));
		return m.invoke(bridge, argument);
	}

	/** Job 4: the Api flags, an app's own interface object and JSControl, called as the page calls them. */
	@Test
	public void exposesTheNativeBridge() throws Exception {
		show(BRIDGE_PAGE);
		android.webkit.WebView wv = view(831);
		ShadowWebView page = shadowOf(wv);
		// Each Api flag adds one named interface; the activity flag adds main's own JSActivity
		// rather than a new object, which assertSame checks below.
		for (String name : new String[] { "_JSAlarm_", "_JSBitmaps_", "_JSBitmaps4_", "_JSClipboard_", "_JSControl_",
				"_JSDialog_", "_JSDownload_", "_JSFiles_", "_JSFileProvider_", "_JSLocation_", "_JSLog_", "_JSNetwork_",
				"_JSNotification_", "_JSReflect_", "_JSSensors_", "_JSToast_", "_JSVibrator_", "_JSViewPager_",
				"_JSWebView_", "_WebViewClient_", "_WebChromeClient_" })
			assertNotNull(name, page.getJavascriptInterface(name));
		assertSame(main.getJSActivity(), page.getJavascriptInterface("_JSActivity_"));

		((JSVibrator) page.getJavascriptInterface("_JSVibrator_")).vibrate(200);
		ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(200, vibrator.getMilliseconds());

		// The page's argument "Ann" reaches the greet script as who.
		assertEquals("Hello Ann", fromPage(page.getJavascriptInterface("app"), "greet", "Ann"));

		Object alarm = page.getJavascriptInterface("_JSAlarm_");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		Intent due = new Intent("due").addCategory("soon").setClassName(main, "com.dalrivex.easyrecharge.TheReceiver");
		// Both set calls use the same name, with extra n set to 1 and then 2. One alarm remains,
		// carrying n 2 and the category, so a later set under a name replaces the earlier one.
		for (int n = 1; n <= 2; n++)
			assertEquals("{\"ok\":true}", fromPage(alarm, "set", "{\"name\": \"TheReceiver\", \"time\": 60, \"intent\": "
					+ Utils.intentToJson(new Intent(due).putExtra("n", n)) + "}"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		due = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(2, due.getIntExtra("n", 0));
		assertTrue(due.hasCategory("soon"));
		// Cancelling by name alone removes the alarm.
		assertEquals("{\"ok\":true}", fromPage(alarm, "cancel", "{\"name\": \"TheReceiver\"}"));
		assertEquals(0, alarms.getScheduledAlarms().size());

		((JSControl) page.getJavascriptInterface("_JSControl_"))
				.execute("activity.getJSActivity().fireEvent('fromApp', '{\"n\": 2}')");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.getLastEvaluatedJavascript().contains("new CustomEvent('fromApp', {detail:{\"n\": 2}})"));

		// Malformed action mode items are reported, not thrown on the main thread.
		((JSWebView) page.getJavascriptInterface("_JSWebView_")).startActionMode("_gen530", "{items");
		// The test only needs idling to throw nothing.
		shadowOf(Looper.getMainLooper()).idle();

		JSReflect reflect = (JSReflect) page.getJavascriptInterface("_JSReflect_");
		// The argument array is JSON. A Double built from 0.1 comes back as {"value":0.1}, and a
		// null argument to AtomicReference returns no error.
		assertEquals("{\"value\":0.1}", reflect.newInstance("java.lang.Double", "[{\"value\": 0.1}]"));
		assertFalse(reflect.newInstance("java.util.concurrent.atomic.AtomicReference", "[{\"value\": null}]").contains("error"));

		// The page's checked list reports what the user ticked.
		((JSActivity) main.getJSActivity()).showNativeDialog("{\"list\": [\"a\", \"b\"], \"checked\": []}");
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog choice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Clicking position 1 ticks "b". On dismiss, the page gets the ticked indexes, [1], as the
		// event detail.
		choice.getListView().performItemClick(null, 1, 1);
		choice.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.getLastEvaluatedJavascript().contains("{detail:{\"checked\":[1]}}"));

		// An external page, and a data: page it opens, get no sensitive interface.
		EasyWebViewClient client = (EasyWebViewClient) page.getWebViewClient();
		// Turning external URLs on at run time makes the WebView itself load these pages.
		client.setAllowExternalURLs(true);
		assertFalse(client.shouldOverrideUrlLoading(wv, "http://127.0.0.1/news.html"));
		assertFalse(client.shouldOverrideUrlLoading(wv, "data:text/html,news"));
		// After that navigation, the files interface is no longer on the page.
		assertNull(page.getJavascriptInterface("_JSFiles_"));
	}

	/** The page shares a file through FileProvider, and script binds page events to a native view. */
	@Test
	public void bridgeSharesFilesAndMonitorsViews() throws Exception {
		show(BRIDGE_PAGE);
		android.webkit.WebView wv = view(831);
		ShadowWebView page = shadowOf(wv);
		File file = new File(main.getFilesDir(), "note.txt");
		Files.writeString(file.toPath(), "note");
		((JSFiles) page.getJavascriptInterface("_JSFiles_")).share(file.getPath(), null);
		Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("content://com.dalrivex.easyrecharge/files/note.txt",
				String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));

		JSControl control = (JSControl) page.getJavascriptInterface("_JSControl_");
		// Script that reaches files through JSControl can pass its own MIME type, and that type
		// replaces the guessed one.
		control.execute("files.share('" + file.getPath() + "', 'text/x-note')");
		send = shadowOf(main.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/x-note", send.getType());

		File copy = new File(main.getFilesDir(), "copies/note.txt");
		// copy creates the missing "copies" folder, and neither the file nor that folder is
		// writable by others.
		assertTrue(((JSFiles) page.getJavascriptInterface("_JSFiles_")).copy(file.getPath(), copy.getPath()));
		for (File f : new File[] { copy, copy.getParentFile() })
			assertFalse(Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));

		// The selector takes the children of contentHolder, one level down and not contentHolder
		// itself, so 830 gets a click listener and the deeper 832 does not.
		control.execute("new Packages.com.norteren.ab.EventMonitor(activity.findViewById(Packages.android.R.id.content),"
				+ " new Packages.org.json.JSONObject('{\"instructions\": [{\"selector\": {\"id\": \"contentHolder\", \"self\": false,"
				+ " \"descendants\": \"immediate\"}, \"event\": \"click\", \"action\": {\"type\": \"fireEvent\"}}]}'))");
		assertTrue(((android.view.View) view(830)).hasOnClickListeners());
		assertFalse(((android.view.View) view(832)).hasOnClickListeners());

		// An id selector binds 832 alone, and its click fires a page event named "tapped" once the
		// main looper runs.
		control.execute("new Packages.com.norteren.ab.EventMonitor(activity.findViewById(Packages.android.R.id.content),"
				+ " new Packages.org.json.JSONObject('{\"instructions\": [{\"selector\": {\"id\": \"_gen832\"},"
				+ " \"event\": \"click\", \"action\": {\"type\": \"fireEvent\", \"event\": \"tapped\"}}]}'))");
		((android.view.View) view(832)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.getLastEvaluatedJavascript().contains("new CustomEvent('tapped'"));

		// Out of its window, the page hears no clipboard change.
		ViewGroup parent = (ViewGroup) wv.getParent();
		parent.removeView(wv);
		((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "copied"));
		// The view is put back before idling, so work queued while it was detached would still
		// reach the page; the check shows that none was queued.
		parent.addView(wv);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(page.getLastEvaluatedJavascript().contains("clipboardChanged"));
	}

	/**
	 * The host's part: a device answers PackageManager.checkPermission for the app's own runtime
	 * permissions with their grant state; Robolectric grants every declared one.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class RuntimePermissions extends ShadowApplicationPackageManager {
		@Implementation
		protected int checkPermission(String permName, String pkgName) {
			// Goes through the application's checkPermission with this process's pid and uid, so
			// the grant state that Robolectric keeps decides the answer.
			return RuntimeEnvironment.getApplication().checkPermission(permName, Process.myPid(), Process.myUid());
		}
	}

	/** Job 5: the legacy WebView node on an AdvancedWebView from the layout, its clients and downloads. */
	@Test
	@Config(shadows = RuntimePermissions.class)
	public void runsTheLegacyWebView() throws Exception {
		// Setting legacy to true builds an AdvancedWebView. The node has no url field, yet the
		// page starts at index.html, and no Api is listed, yet _JSVibrator_ is there.
		show("{\"type\": \"LinearLayout\", \"id\": 840, \"fields\": {\"views\": {\"type\": \"ViewList\", \"fields\": {\"list_\": ["
				+ "{\"type\": \"WebView\", \"id\": 841, \"fields\": {\"legacy\": " + TRUE + ","
				+ "  \"onPageStarted\": " + log("'started ' + url") + ", \"onPageFinished\": " + log("'loaded ' + url") + "}}"
				+ "]}}}}");
		AdvancedWebView wv = view(841);
		ShadowWebView page = shadowOf(wv);
		assertEquals("file:///assets/index.html", page.getLastLoadedUrl());
		assertNotNull(page.getJavascriptInterface("_JSVibrator_"));
		WebViewClient client = page.getWebViewClient();
		assertTrue(read(client.shouldInterceptRequest(wv, "file:///assets/page2.html").getData()).contains("<h1>Page 2</h1>"));
		client.onPageStarted(wv, "file:///assets/page2.html", null);
		client.onPageFinished(wv, "file:///assets/page2.html");
		assertTrue(logged("started file:///assets/page2.html"));
		assertTrue(logged("loaded file:///assets/page2.html"));
		page.getWebChromeClient().onProgressChanged(wv, 50);
		assertEquals(50, ((android.widget.ProgressBar) view(842)).getProgress());

		// From Android 13 a download asks for no storage permission, which is not granted.
		page.getDownloadListener().onDownloadStart("http://127.0.0.1/files/report.pdf", "", "", "application/pdf", 10);
		assertNull(shadowOf(main).getLastRequestedPermission());
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals("Download started", ShadowToast.getTextOfLatestToast());

		assertSame(main.getJSActivity(), JSActivity.fromWebView(wv));
		assertFalse(wv.getSettings().getAllowUniversalAccessFromFileURLs());
		// The broadcast action joins a fixed prefix, the package name and the view's id name, and
		// its js extra holds the code to run.
		main.sendBroadcast(new Intent("com.norteren.ablib.CONSOLE_REQUEST/" + main.getPackageName() + "/_gen841").putExtra("js", "1 +\n2"));
		shadowOf(Looper.getMainLooper()).idle();
		// The code is JSON-quoted, so its newline becomes \n. It is passed to consoleRequestResult
		// both as text and as the result of eval.
		assertEquals("_JSWebView_.consoleRequestResult(\"1 +\\n2\",String(eval(\"1 +\\n2\")));", page.getLastEvaluatedJavascript());

		WebChromeClient chrome = page.getWebChromeClient();
		hideFullScreenTwice(chrome);

		// A multiple pick answers its own chooser once, and the chooser opens again.
		int[] answers = new int[2];
		// Only getMode matters here; the other methods answer null or false.
		WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN_MULTIPLE; }
			public String[] getAcceptTypes() { return null; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		};
		for (int i = 0; i < 2; i++) {
			final int n = i;
			// Each round opens a chooser, answers it with one picked URI and idles. The result [1,
			// 1] shows that each callback ran exactly once and that the second chooser still
			// opened after the first.
			chrome.onShowFileChooser(wv, uris -> answers[n]++, multiple);
			Intent picks = new Intent();
			picks.setClipData(ClipData.newRawUri("", Uri.parse("content://picks/" + n)));
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picks);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertArrayEquals(new int[] { 1, 1 }, answers);

		// In an activity with no JSActivity, the view attaches without one.
		Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
		AdvancedWebView inPlain = new AdvancedWebView(plain);
		plain.setContentView(inPlain);
		// Only reaching the end without an exception is checked here.
		new JSControl(inPlain).dispatchEvent("ping", "{}");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An unknown backButton value is reported, and the back key then does its default: the page stays. */
	@Test
	public void unknownBackButtonLogicFallsBackToTheDefault() throws Exception {
		show("{\"type\": \"LinearLayout\", \"id\": 810, \"fields\": {\"views\": {\"type\": \"ViewList\", \"fields\": {\"list_\": ["
				+ "{\"type\": \"WebView\", \"id\": 812, \"fields\": {"
				+ "  \"url\": {\"type\": \"URL\", \"fields\": {\"url\": " + str("index.html") + "}},"
				+ "  \"backButton\": {\"type\": \"WebView.BackButtonLogic\", \"fields\": {\"value_\": \"history\"}}}}]}}}}");
		android.webkit.WebView wv = view(812);
		shadowOf(wv).pushEntryToHistory("file:///assets/index.html");
		shadowOf(wv).pushEntryToHistory("file:///assets/page2.html");
		main.onBackPressed();
		// The expected text matches the logged message exactly as the code writes it.
		assertTrue(logged("Invalud backButtonLogic: history"));
		// No goBack happens despite the two history entries, and the activity finishes as it does
		// on a plain back.
		assertEquals(0, shadowOf(wv).getGoBackInvocations());
		assertTrue(main.isFinishing());
	}
}
