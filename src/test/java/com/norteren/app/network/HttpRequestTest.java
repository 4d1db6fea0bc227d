/*
 * Robolectric tests of the network jobs against a local HttpServer. One test sends a POST with a
 * header and a GET to a missing path and checks what the server saw and which of onSuccess and
 * onFailure ran. CheckState branches are checked with the default connectivity and with no active
 * network, and a request with no url is caught by Try.
 */
package com.norteren.app.network;

import static com.norteren.app.Defs.node;
import static com.norteren.app.Defs.str;
import static com.norteren.app.SystemDefs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalrivex.easyrecharge.Apps;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: an HTTP request whose answer runs an action (network HttpRequest), and the connectivity
 * branch (network CheckState), against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	/**
	 * Kept in a field so tearDown can stop it even when an assertion fails.
	 */
	private HttpServer server;

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
		// The server is null when a test made none, as in noNetworkAndRequestWithoutUrl.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void requestRunsOnSuccessOrOnFailureAndCheckStateBranches() throws Exception {
		// The handler runs on the server's threads, so the set is synchronized; a TreeSet sorts
		// it, so its text does not depend on request order.
		final java.util.Set<String> seen = java.util.Collections.synchronizedSet(new java.util.TreeSet<>());
		// Port 0 lets the system choose a free port, read back when the url is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Records method, URI, the X-Test header (null when absent) and body, e.g. "POST /p
			// yes ping".
			seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " "
					+ x.getRequestHeaders().getFirst("X-Test") + " " + body);
			// Only /p succeeds, with 201 and plain text "pong"; every other path gets 404 with a
			// JSON body.
			boolean ok = x.getRequestURI().getPath().equals("/p");
			byte[] out = (ok ? "pong" : "{\"no\": 1}").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", ok ? "text/plain; charset=utf-8" : "application/json");
			x.sendResponseHeaders(ok ? 201 : 404, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// The second request sets only a url; the server saw "GET /missing null " with no body, so
		// GET is the default method.
		Apps.start(app("", node("Network.HttpRequest", "\"url\": " + str(url + "/p")
						+ ", \"method\": " + str("POST") + ", \"data\": " + str("ping")
						+ ", \"headers\": " + node("List", "\"list_\": [" + node("KeyValue",
								"\"key\": " + str("X-Test") + ", \"value\": " + str("yes")) + "]")
						+ ", \"onSuccess\": " + log("'ok ' + responseCode + ' ' + text + ' ' + mimeType")
						+ ", \"onFailure\": " + log("'failed ' + responseCode")),
				node("Network.HttpRequest", "\"url\": " + str(url + "/missing")
						+ ", \"onSuccess\": " + log("'ok ' + responseCode")
						+ ", \"onFailure\": " + log("'failed ' + responseCode + ' ' + text + ' ' + exception")),
				node("Network.CheckState", "\"ifConnected\": " + log("'connected'")
						+ ", \"ifWifiConnected\": " + log("'wifi'")
						+ ", \"ifMobileConnected\": " + log("'mobile'")
						+ ", \"ifNotConnected\": " + log("'not connected'"))));
		// Requests finish on other threads, so the test waits for four lines.
		awaitLogs(4);
		assertEquals("[GET /missing null , POST /p yes ping]", seen.toString());
		// Order is not fixed, hence containsAll; 201 counts as success, mimeType drops the
		// charset, and on a 404 the body is in text while exception is null.
		assertTrue(logs().containsAll(java.util.List.of("ok 201 pong text/plain",
				"failed 404 {\"no\": 1} null", "connected", "mobile")));
		assertEquals(4, logs().size());
	}

	@Test
	public void noNetworkAndRequestWithoutUrl() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network CheckState takes the ifNotConnected branch.
		shadowOf(cm).setActiveNetworkInfo(null);
		Apps.start(app("", node("Network.CheckState", "\"ifConnected\": " + log("'connected'")
						+ ", \"ifNotConnected\": " + log("'not connected'")),
				node("Try", "\"body\": " + node("Network.HttpRequest", "\"onSuccess\": " + log("'ok'"))
						+ ", \"onError\": " + log("'error ' + error.getMessage()"))));
		// Both lines are read without waiting, so CheckState and the failing request both finish
		// while the app starts.
		assertEquals(2, logs().size());
		assertEquals("not connected", logs().get(0));
		assertTrue(logs().get(1).contains("The url is null (field url)"));
	}
}
