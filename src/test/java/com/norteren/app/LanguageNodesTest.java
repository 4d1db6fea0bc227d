/*
 * Runs each language node (script, values, logic, control flow, variables, storage, events,
 * timing, logging and dates) inside a real app start. Every test builds Main's features from node
 * JSON, starts the app through Apps and then queries the running Easy with evaluate. Static state,
 * namely the Apps selection, EasyApp's assets field and Easy.sharedData, is shared across tests
 * and reset after each one.
 */
package com.norteren.app;

import static com.norteren.app.NodeJson.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.R;
import com.norteren.ab.Assets;
import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.EasyApp;
import com.norteren.ab.easy.ExecutionStack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.mozilla.javascript.ScriptStackElement;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The language nodes, each job run from the app's start with Main's features doing it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageNodesTest {
	/**
	 * Puts the shared static state back so one test's definition, assets or shared data cannot
	 * reach the next test.
	 */
	@After
	public void shippedApp() throws Exception {
		Apps.use(null);
		assets(null);
		// sharedData is static on Easy, so values written by StaticVariable or by script would
		// otherwise survive into later tests.
		Easy.sharedData.clear();
	}

	/** Starts an app whose Main has these features and returns its Easy. */
	private static Easy start(String... features) throws Exception {
		// Wraps the feature nodes into an app definition with empty extra parts, starts it, and
		// returns the Easy of the resulting Main.
		return Apps.start(Apps.app(features(features), "", "")).get().getEasy();
	}

	/** A Call of the global function with that name. */
	private static String call(String function, String... arguments) {
		// The arguments are wrapped in a List node, in the order given.
		return node("Call", "name", str(function), "arguments", list("List", arguments));
	}

	/** Scripts read assets through EasyApp's AssetAccess; null goes back to the app's assets. */
	private static void assets(Assets assets) throws Exception {
		// The field is static (it is set with a null target) and private, so it is reached by
		// reflection.
		Field f = EasyApp.class.getDeclaredField("assets");
		f.setAccessible(true);
		f.set(null, assets);
	}

	/**
	 * Serves an in-memory script for scripts/add.js and leaves every other path to the normal
	 * asset lookup.
	 */
	public static class TestAssets extends Assets {
		@Override
		public InputStream open(Context ctx, String path) throws IOException {
			return path.equals("scripts/add.js")
					? new ByteArrayInputStream("js.push('file')".getBytes(StandardCharsets.UTF_8)) : super.open(ctx, path);
		}
	}

	@Test
	public void javaScript() throws Exception {
		// The test assets must be installed before start, because the ScriptFile node reads
		// scripts/add.js while the app starts.
		assets(new TestAssets());
		// Entries land in order: 'inline' from the declaration, 'expression', 'file' from the
		// asset script, then record gets 42 (Execute runs the function: 6 × 7) and 9.5
		// (Math.max(3, 9.5)), and finally the class names of the script globals followed by the
		// layout id.
		Easy easy = start(node("InlineScript", "code", str("var js = ['inline']; function record(a, b) { js.push(a, b) }")),
				js("js.push('expression')"),
				node("ScriptFile", "file", node("AssetFile", "path_", q("scripts/add.js"))),
				call("record", node("Execute", "value", js("(function () { return 6 * 7 })")),
						node("Call", "thisObject", js("Math"), "name", str("max"), "arguments",
								list("List", integer(3), node("DoubleValue", "value_", "9.5")))),
				js("js.push([easy, engine, console, events, sharedData, storage, files, context, appContext,"
						+ " assets, resources, Timeout, activity, viewModel].map(function (o) {"
						+ " return o.getClass().getSimpleName() }).join(' '), R.layout._gen_activity_main)"));
		// The simple class names line up one by one with the globals listed in the script; for
		// example assets shows as TestAssets because of the field set above.
		assertEquals("inline|expression|file|42|9.5|Easy Easy EasyConsole Events ConcurrentHashMap Storage Files"
				+ " Main TheApplication TestAssets Resources Timeout Main EasyViewModel|" + R.layout._gen_activity_main,
				easy.evaluate("js.join('|')"));
		// views exposes the activity's views by id name, so contentHolder resolves to the real
		// view.
		assertEquals(R.id.contentHolder, easy.evaluate("views.contentHolder.getId()"));
	}

	@Test
	public void valuesAndLogic() throws Exception {
		// The two boolean nodes are reused across several logic nodes.
		String t = node("BooleanValue", "value_", "true"), f = node("BooleanValue", "value_", "false");
		Easy easy = start(set("values", list("ActionList", str("text"), node("DoubleValue", "value_", "2.5"), t,
				integer(7), node("ToString", "value", integer(7)),
				node("Time", "date", str("2024-01-02"), "time", str("12:30"), "zone", str("UTC")),
				node("Time", "date", str("2024-01-02"), "time", str("1 PM"), "zone", str("UTC")),
				node("And", "a", t, "b", f), node("Or", "a", f, "b", t), node("Not", "value", integer(0)),
				node("Equal", "a", str("a"), "b", str("a")), node("IsNull", "value", js("null")),
				node("IsNotNull", "value", str("x")), node("CheckValue", "value", integer(5),
						"onPositive", js("'positive'"), "onNegative", js("'negative'"), "onOther", js("'other'")))));
		// ToString turns 7 into the string "7". 12:30 UTC on 2024-01-02 gives 1704198600000 ms,
		// and "1 PM" is 1,800,000 ms (30 min) later. And(true, false) is false, Not(0) is true,
		// and CheckValue of 5 takes onPositive.
		assertEquals("string:text|number:2.5|boolean:true|number:7|string:7|number:1704198600000|number:1704200400000|boolean:false"
				+ "|boolean:true|boolean:true|boolean:true|boolean:true|boolean:true|string:positive",
				easy.evaluate("values.map(function (v) { return typeof v + ':' + v }).join('|')"));
	}

	@Test
	public void controlFlow() throws Exception {
		// Return ends the function's Sequence, so 'not returned' is never evaluated; Argument
		// binds the first argument to n.
		Easy easy = start(node("Function", "name", q("twice"), "body", list("Sequence",
				node("Argument", "name", str("n")), node("Return", "value", js("n * 2")), js("'not returned'"))),
				js("var flow = []; function record() { flow.push.apply(flow, arguments) }"),
				node("ForEach", "object", js("({a: 1, b: 2})"),
						"action", call("record", node("ForEach.Key"), node("ForEach.Item"))),
				node("Try", "body", list("Sequence", js("flow.push('body')"), js("throw 'boom'"), js("flow.push('after')")),
						"onError", js("flow.push('caught ' + error.getThrowable().getValue())"),
						"onDone", js("flow.push('done')")),
				js("flow.push(twice(21))"),
				call("record", call("twice", integer(5))),
				node("Function", "name", q("broken"), "body", js("undefined.x")));
		// ForEach passes keys with items (a,1,b,2). Try stops at the throw, so 'after' is skipped,
		// then runs onError and onDone. twice gives 42 and 10.
		assertEquals("a,1,b,2,body,caught boom,done,42,10", easy.evaluate("flow.join()"));
		// A failing action started from script keeps the script frames below it.
		try {
			// broken's body reads a property of undefined, so the call throws.
			easy.evaluate("broken()");
			fail();
		} catch (ExecutionStack.ExecutionError e) {
			// The frame for the evaluate call that started the action stays at the bottom of the
			// stack.
			assertTrue(e.getStack()[e.getStack().length - 1] instanceof ScriptStackElement);
		}
	}

	@Test
	public void variables() throws Exception {
		String persist = node("BooleanValue", "value_", "true");
		String arr = get("arr");
		// count is persisted with init 1, and its onChange records each new value; shape records
		// its w field, which makes the expected changes 5, 6, w=3.
		Easy easy = start(js("var changes = []"),
				node("Variable", "name", q("count"), "init", integer(1), "persist", persist,
						"onChange", js("changes.push(value)")),
				node("Variable", "name", q("shape"), "persist", persist, "onChange", js("changes.push('w=' + value.w)"),
						"init", node("ObservableObject", "fields", list("List",
								node("KeyValue", "key", str("w"), "value", integer(2))))),
				node("StaticVariable", "name", q("shared")),
				js("count = 5"), set("count", integer(6)),
				node("Field.Set", "object", get("shape"), "name", str("w"), "value", integer(3)),
				node("LocalVariable", "name", str("local"), "init", str("here")),
				node("LocalVariable.Set", "name", str("local"),
						"value", node("Field.Get", "object", get("shape"), "name", str("w"))),
				node("StaticVariable.Set", "name", q("shared"), "value", node("LocalVariable.Get", "name", str("local"))),
				set("fromShared", node("StaticVariable.Get", "name", q("shared"))),
				set("arr", node("Array", "items", list("List", integer(1), integer(2), integer(3)))),
				set("results", list("ActionList",
						node("Array.Add", "array", arr, "value", integer(4)),
						node("Array.Set", "array", arr, "index", integer(0), "value", str("one")),
						node("Array.Remove", "array", arr, "index", integer(1)),
						node("Array.CopyOf", "array", arr, "fromIndex", integer(1)),
						node("Array.Join", "array", arr, "separator", str("-")),
						node("Array.Length", "array", arr), node("Array.Get", "array", arr, "index", integer(2)),
						node("Array.Copy", "source", arr), node("Array.Clear", "array", arr),
						node("AnObject", "fields", list("List", node("KeyValue", "key", str("k"), "value", str("v")))),
						node("Field.Get", "object", get("shape"), "name", str("h"), "defaultValue", str("none")),
						node("Array.Remove", "array", js("[1, 2, 3, 4, 5]"), "index", integer(3), "count", integer(4)),
						node("Array.Join", "array", node("Array.CopyOf", "array", js("java.util.stream.IntStream.range(7, 10).toArray()"),
								"fromIndex", integer(1), "asJavaArray", node("BooleanValue", "value_", "true"))))));
		// The script assignment and the Set node each fire onChange, and so does the Field.Set on
		// the observed shape.
		assertEquals("5,6,w=3", easy.evaluate("changes.join()"));
		// Storage and the observed object: a name read while missing does not exist, null reads back
		// as null, save() after changed objects, a stored shape with an index key, and a delete.
		assertEquals("false true 2 one w=null", easy.evaluate("storage.get('never'); var had = storage.has('never');"
				+ " storage.set('gone', null); storage.set('a', {n: 1}); storage.get('a').n = 2; storage.save();"
				+ " storage.set('shape', JSON.stringify({w: 3, 1: 'one'})); delete shape.w;"
				+ " [had, storage.get('gone') === null, storage.get('a').n, shape[1], changes.pop()].join(' ')"));
		assertEquals("3 3", easy.evaluate("fromShared + ' ' + sharedData.get('shared')"));
		// arr starts as [1,2,3]. Add returns 4 and Set returns "one". Remove at index 1 shows []
		// because it is the same array that Array.Clear later empties. CopyOf from index 1 gives
		// [3,4]. Join gives "one-3-4", Length 3 and Get(2) 4. Copy keeps ["one",3,4]. A missing
		// field falls back to "none". Removing count 4 from index 3 of five items leaves [1,2,3].
		// The Java array [8,9] joins to "8,9".
		assertEquals("[4,\"one\",[],[3,4],\"one-3-4\",3,4,[\"one\",3,4],[],{\"k\":\"v\"},\"none\",[1,2,3],\"8,9\"]",
				easy.evaluate("JSON.stringify(results)"));
		// The persisted variable is written to the "easy.storage" preferences as JSON holding the
		// latest value, 6.
		assertEquals("{\"value\":6}", RuntimeEnvironment.getApplication()
				.getSharedPreferences("easy.storage", Context.MODE_PRIVATE).getString("count", null));
	}

	@Test
	public void eventsAndTiming() throws Exception {
		// Several actions finish asynchronously: the thread, the delayed action, the hop to the
		// main thread and the timeout.
		ActivityController<Main> main = Apps.start(Apps.app(features(js("var got = [], ticks = 0"),
				node("OnEvent", "eventName", str("ping"), "action", js("got.push('ping ' + data[0])")),
				node("Thread.OnFinished", "threadName", q("worker"), "action", js("got.push('finished')")),
				node("DispatchEvent", "name", str("ping"), "data", js("['local']")),
				js("events.addListener('pong', function (x) { got.push('pong ' + x) }); events.dispatchEvent('pong', 'js')"),
				node("ExecuteLater", "delay", integer(100), "action", js("got.push('later')")),
				node("Thread.New", "name", q("worker"), "fireEventOnFinish", node("BooleanValue", "value_", "true"),
						"action", node("Thread.ExecuteOnMain", "action",
								js("got.push('main ' + java.lang.Thread.currentThread().equals(easy.mainThread))"))),
				js("Timeout.setTimeout(function () { got.push('timeout') }, 10)"),
				node("ExecuteLater", "delay", integer(100), "repeat", node("BooleanValue", "value_", "true"), "action", js("ticks++"))), "", ""));
		Easy easy = main.get().getEasy();
		// DispatchEvent and events.dispatchEvent deliver at once during start, so these two
		// entries are first and in order.
		assertEquals("ping local,pong js", easy.evaluate("got.slice(0, 2).join()"));
		// Waits for six entries, at most 2000 rounds, each moving the main looper 20 ms and
		// sleeping 10 ms so the worker thread can run.
		for (int i = 0; i < 2000 && ((Number) easy.evaluate("got.length")).intValue() < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		// Sorted, because the asynchronous entries may arrive in any order.
		assertEquals("finished,later,main true,ping local,pong js,timeout",
				easy.evaluate("got.sort().join()"));
		// A repeating action stops with its activity.
		main.pause().stop().destroy();
		Object ticks = easy.evaluate("ticks");
		// 500 ms covers five periods of the 100 ms repeat, so an unchanged count shows the repeat
		// ended with the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(ticks, easy.evaluate("ticks"));
	}

	@Test
	public void loggingAndDates() throws Exception {
		// The node with id 70 and a Debug child logs its result under Easy.Debug, tagged with its
		// type and id.
		Easy easy = start(node("Console.Log", "message", js("'hello ' + 42")),
				node(70, "IsNull", "value", str("x"), "debug", node("Debug")),
				set("dates", list("ActionList",
						node("Date.Format", "date", node("Time", "date", str("2024-01-02"), "time", str("12:00"),
								"zone", str("UTC")), "pattern", str("yyyy-MM-dd")),
						node("Date.Format", "date", js("new Date(Date.UTC(2024, 1, 3, 12))"), "pattern", str("dd.MM.yyyy")))));
		assertTrue(ShadowLog.getLogsForTag("Easy").stream().anyMatch(l -> l.msg.endsWith(": hello 42")));
		// IsNull of the string "x" evaluates to false.
		assertTrue(ShadowLog.getLogsForTag("Easy.Debug").stream()
				.anyMatch(l -> l.msg.equals("IsNull#70: Evaluated to false")));
		// Date.UTC months count from 0, so month 1 is February: 03.02.2024.
		assertEquals("2024-01-02,03.02.2024", easy.evaluate("dates.join()"));
	}
}
