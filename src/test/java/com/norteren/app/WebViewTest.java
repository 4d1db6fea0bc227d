package com.norteren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private Main main;

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	/** Starts the app with a ContentFragment whose layout is this node. */
	private Main show(String layout) throws Exception {
		ActivityController<Main> c = Apps.start(Apps.app("",
				"\"ContentFragment\": {\"type\": \"Fragment\", \"id\": 4, \"fields\": {\"name\": \"ContentFragment\", \"layout\": "
						+ layout + "}}", ""));
		shadowOf(Looper.getMainLooper()).idle();
		return main = c.get();
	}

	private <T extends android.view.View> T view(int node) {
		return main.findViewById(main.getResources().getIdentifier("_gen" + node, "id", main.getPackageName()));
	}

	static String q(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	static String str(String s) {
		return "{\"type\": \"StringValue\", \"fields\": {\"value_\": " + q(s) + "}}";
	}

	static String js(String code) {
		return "{\"type\": \"InlineScript\", \"fields\": {\"code\": " + str(code) + "}}";
	}

	static final String TRUE = "{\"type\": \"BooleanValue\", \"fields\": {\"value_\": true}}";

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg != null && item.msg.contains(text))
				return true;
		return false;
	}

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
		show("{\"type\": \"WebView.Decor\", \"id\": 801, \"fields\": {"
				+ "\"webView\": {\"type\": \"WebView\", \"id\": 802, \"fields\": {"
				+ "  \"url\": {\"type\": \"URL\", \"fields\": {\"url\": " + str("index.html") + "}},"
				+ "  \"zoom\": " + TRUE + ", \"clearOnDetach\": " + TRUE + "}},"
				+ "\"progressBar\": {\"type\": \"ProgressBar\", \"id\": 803},"
				+ "\"refresh\": {\"type\": \"SwipeRefreshLayout\", \"id\": 804},"
				+ "\"errorView\": {\"type\": \"TextView\", \"id\": 805}}}");
		android.webkit.WebView wv = view(802);
		ShadowWebView page = shadowOf(wv);
		assertEquals("file:///assets/index.html", page.getLastLoadedUrl());
		assertTrue(wv.getSettings().getBuiltInZoomControls());
		WebViewClient client = page.getWebViewClient();
		WebResourceResponse asset = client.shouldInterceptRequest(wv, "file:///assets/index.html");
		assertTrue(read(asset.getData()).contains("<h1>Index</h1>"));

		android.widget.ProgressBar bar = view(803);
		page.getWebChromeClient().onProgressChanged(wv, 40);
		assertEquals(40, bar.getProgress());
		assertEquals(android.view.View.VISIBLE, bar.getVisibility());
		page.getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(android.view.View.INVISIBLE, bar.getVisibility());

		SwipeRefreshLayout refresh = view(804);
		client.onPageStarted(wv, "file:///assets/page2.html", null);
		assertTrue(refresh.isRefreshing());
		client.onPageFinished(wv, "file:///assets/page2.html");
		assertFalse(refresh.isRefreshing());
		page.pushEntryToHistory("file:///assets/index.html");
		page.pushEntryToHistory("file:///assets/page2.html");

		client.onReceivedError(wv, mainFrame("file:///assets/gone.html"), error(-6, "refused"));
		android.view.View errorView = view(805);
		assertEquals(-6, View.getMapValue(errorView, "webView.error.code"));
		assertEquals(wv.getParent(), errorView.getParent());

		main.onBackPressed();
		assertNull(errorView.getParent());
		assertEquals("file:///assets/index.html", wv.getUrl());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
