/*
 * Tests the app image runtime under Robolectric. Each test builds an app definition from JSON
 * pieces and starts it through Apps. It then checks feature lookup by name and class, refusal of a
 * damaged or short image, and the report for a node whose field is invalid. After each test,
 * Apps.use(null) resets the app so that one test's definition does not carry into the next.
 */
package com.norteren.ab.easy;

import static com.norteren.app.NodeJson.*;
import static org.junit.Assert.*;

import com.dalrivex.easyrecharge.Apps;
import com.norteren.app.CommonNode;
import com.norteren.app.Fragment;
import com.norteren.app.StaticVariable;
import com.norteren.app.app.Feature;

import appimage.AppImageWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app image: its feature table, its integrity check, and errors of its nodes as reported. */
@RunWith(RobolectricTestRunner.class)
public class AppRuntimeTest {
	@After
	public void shippedApp() throws Exception {
		Apps.use(null);
	}

	@Test
	public void featureLookupTakesTheFirstFeatureOfThatNameAndClass() throws Exception {
		// Four features share the name Twin, with ids 80 to 83 and alternating classes, so the
		// result depends on lookup order.
		String twins = String.join(", ", node(80, "Fragment", "name", q("Twin")),
				node(81, "StaticVariable", "name", q("Twin")), node(82, "StaticVariable", "name", q("Twin")),
				node(83, "Fragment", "name", q("Twin")));
		Easy easy = Apps.start(Apps.app("", "\"Alpha\": " + node("StaticVariable", "name", q("Alpha"))
				+ ", \"Twin\": [" + twins + "], \"Zed\": " + node("Fragment", "name", q("Zed")), "")).get().getEasy();
		// Among the StaticVariables 81 and 82 the first, 81, wins. Feature.class and
		// Fragment.class both give 80, the first entry. A class with no match gives null, as does
		// an unknown name.
		assertEquals(81, easy.findFeature("Twin", StaticVariable.class).getNodeId());
		assertEquals(80, easy.findFeature("Twin", Feature.class).getNodeId());
		assertEquals(80, easy.findFeature("Twin", Fragment.class).getNodeId());
		assertNull(easy.findFeature("Twin", com.norteren.app.Activity.class));
		assertNull(easy.findFeature("Nowhere", Feature.class));
	}

	@Test
	public void aCorruptedImageIsRefused() {
		byte[] image = AppImageWriter.write(Apps.app("", "", ""));
		// Flipping one bit of the written image must make the integrity check fail with this exact
		// message. A 19-byte array is refused as well.
		image[20] ^= 1;
		RuntimeException e = assertThrows(RuntimeException.class, () -> new AppRuntime(image));
		assertEquals("app.runtime is corrupted", e.getMessage());
		assertThrows(RuntimeException.class, () -> new AppRuntime(new byte[19]));
	}

	@Test
	public void anAppErrorIsReportedWithItsNodeAndField() throws Exception {
		// An And node given strings in fields a and b fails at start-up, and the error names field
		// a.
		String app = Apps.app(features(node(70, "And", "a", str("yes"), "b", str("no"))), "", "");
		ExecutionStack.ExecutionError e = assertThrows(ExecutionStack.ExecutionError.class, () -> Apps.start(app));
		assertEquals("a", ((CommonNode.AppError) e.getThrowable()).getField());
		Easy.ThrowableInfo info = new Easy.ThrowableInfo();
		// throwableToJson fills info with the failing node's id, 70, and builds a message naming
		// the field, the type and the id.
		JSONObject report = Easy.throwableToJson(e, info);
		assertEquals(70, info.nodeId);
		assertEquals("Invalid argument (field a) in And #70", report.getString("message"));
	}
}
