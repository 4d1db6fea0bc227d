/*
 * Tests how image values become node fields and how node type names map to classes and back. Tests
 * that start an app read results from the global scope or Easy.sharedData. After each test the app
 * is reset and sharedData is cleared, since values put there outlast a test.
 */
package com.norteren.app;

import static com.norteren.app.NodeJson.*;
import static org.junit.Assert.*;

import com.dalrivex.easyrecharge.Apps;
import com.norteren.ab.easy.Easy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** How image values become node fields, and node type names. */
@RunWith(RobolectricTestRunner.class)
public class CommonNodeTest {
	@After
	public void shippedApp() throws Exception {
		Apps.use(null);
		Easy.sharedData.clear();
	}

	@Test
	public void initFieldSetsImageValuesOnTheFieldsOfThatName() throws Exception {
		// One ActionList holds a double, a long given as an object, a null boolean, a null string,
		// string node 61 with an unknown extra field, and a StaticVariable.Set whose value refers
		// to 61.
		Easy easy = Apps.start(Apps.app(features(set("fields", list("ActionList",
				node("DoubleValue", "value_", "2"),
				node("IntegerValue", "value_", "{\"long\": 5}"),
				node("BooleanValue", "value_", "null"),
				node("StringValue", "value_", "null"),
				node(61, "StringValue", "value_", q("shared"), "unknown", q("ignored")),
				node("StaticVariable.Set", "name", q("direct"), "value", "{\"ref\": 61}")))), "", "")).get().getEasy();
		// The long object gives 5, a null boolean becomes false, a null string stays null, and
		// both the node and the reference to 61 give "shared".
		assertEquals("[2,5,false,null,\"shared\",\"shared\"]", easy.evaluate("JSON.stringify(fields)"));
		// StaticVariable.Set stores its value in sharedData under its name.
		assertEquals("shared", Easy.sharedData.get("direct"));
		// An unknown field is logged under the tag CommonNode and skipped, not raised as an error.
		assertTrue(ShadowLog.getLogsForTag("CommonNode").stream()
				.anyMatch(l -> l.msg.equals("No field 'unknown' in StringValue #61, value ignored")));

		// An integer where name needs a string fails with an AppError whose field is "name".
		CommonNode.AppError e = assertThrows(CommonNode.AppError.class,
				() -> Apps.start(Apps.app(features(node("Variable", "name", integer(1))), "", "")));
		assertEquals("name", e.getField());
	}

	@Test
	public void typeNamesAndClassesMapBothWays() throws Exception {
		Easy easy = new Easy();
		String[] types = {"Sequence", "Array", "Array.Add", "ForEach.Item", "LocalVariable.Get",
				"Activity.ActionBar.SetTitle", "App.Features"};
		// Dotted names map to classes in lower-case underscored packages: ForEach.Item becomes
		// for_each.Item, and LocalVariable.Get becomes local_variable.Get.
		Class<?>[] classes = {Sequence.class, Array.class, com.norteren.app.array.Add.class,
				com.norteren.app.for_each.Item.class, com.norteren.app.local_variable.Get.class,
				com.norteren.app.activity.action_bar.SetTitle.class, com.norteren.app.app.Features.class};
		for (int i = 0; i < types.length; i++) {
			assertSame(classes[i], CommonNode.typeToClass(types[i]));
			// getRealClassName turns a fresh instance back into its dotted type name.
			assertEquals(types[i], easy.getRealClassName((CommonNode) classes[i].getDeclaredConstructor().newInstance()));
		}
		// An unknown type name throws ClassNotFoundException.
		assertThrows(ClassNotFoundException.class, () -> CommonNode.typeToClass("NoSuchNode"));
	}
}
