/*
 * Checks that feedback reaches its home server by three routes: a Feedback node, an easy.feedback
 * call from script, and a feedback: URL requested inside a page. A local HTTP server records one
 * line per request, holding the method, the body and six app headers. The easy.feedback.home
 * system property points the app at that server. The server field and the property are shared
 * state that tearDown resets, so neither outlives the test.
 */
package com.norteren.app;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.node;
import static com.norteren.app.Defs.str;
import static com.norteren.app.SystemDefs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: feedback sent home by the Feedback node, by easy.feedback from script and by a feedback:
 * URL in a page, to a server on 127.0.0.1 that "easy.feedback.home" points at.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * Created inside the test; it stays null if the test fails before binding, which is why
	 * tearDown checks it.
	 */
	private HttpServer server;

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
		System.clearProperty("easy.feedback.home");
		// Skips stopping when the server was never created.
		if (server != null)
			server.stop(0);
	}

	@Test
	public void feedbackReachesHome() throws Exception {
		// The handler runs on the server's dispatcher thread while the test thread polls size(),
		// so the list is synchronized.
		final List<String> seen = Collections.synchronizedList(new ArrayList<>());
		// Port 0 lets the system choose a free port, which is read back when the home URL is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// Builds one line per request: the method, the UTF-8 body, then the package, owner,
			// sdk, version, instance and install-date headers; a missing header appears as "null".
			seen.add(x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					+ " " + x.getRequestHeaders().getFirst("app-package") + " " + x.getRequestHeaders().getFirst("app-owner")
					+ " " + x.getRequestHeaders().getFirst("app-sdk") + " " + x.getRequestHeaders().getFirst("app-version")
					+ " " + x.getRequestHeaders().getFirst("app-instance") + " " + x.getRequestHeaders().getFirst("app-install-date"));
			// The length 2 matches the two bytes of "ok" written next.
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			x.close();
		});
		server.start();
		System.setProperty("easy.feedback.home", "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback");
		Main main = Apps.start(app("\"ContentFragment\": " + node("Fragment", "\"name\": \"ContentFragment\", "
						+ "\"layout\": {\"type\": \"WebView\", \"id\": 1000}"),
				node("Feedback", "\"message\": " + str("hello")), js("easy.feedback({a: [1]})"))).get();
		WebView page = main.findViewById(main.getResources().getIdentifier("_gen1000", "id", main.getPackageName()));
		// The page's client takes the feedback: URL itself and answers "OK" without a network
		// fetch; the query b=2 becomes the posted body.
		WebResourceResponse answer = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "feedback:form?b=2");
		assertEquals("OK", new String(answer.getData().readAllBytes(), StandardCharsets.UTF_8));
		// Sending is asynchronous, so this waits up to 400 × 50 ms = 20 s for three requests.
		for (int i = 0; i < 400 && seen.size() < 3; i++)
			Thread.sleep(50);
		String headers = " com.dalrivex.easyrecharge dalrivex 35 1.0 unknown 0";
		// A TreeSet sorts the lines so arrival order does not matter, and identical lines collapse
		// into one. Node and script messages go out form-encoded as _message_ with a JSON value,
		// so "hello" becomes %22hello%22.
		assertEquals(List.of("POST _message_=%22hello%22" + headers, "POST _message_=%7B%22a%22%3A%5B1%5D%7D" + headers,
				"POST b=2" + headers), new ArrayList<>(new java.util.TreeSet<>(seen)));
	}
}
