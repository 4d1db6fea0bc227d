/*
 * Checks that view action nodes really change Robolectric views. Each test starts an app from a
 * JSON-like node tree built with the Defs helpers. It fires a click so the onClick Sequence runs,
 * then reads the views back through their generated _gen<id> resources. The shared main controller
 * links the view lookup helper to the app the current test started.
 */
package com.norteren.app.view;

import static com.norteren.app.Defs.*;
import static com.norteren.app.NodeJson.integer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4 and 5 of the view area: actions on views, animations; SetImage's kinds of source. */
@RunWith(RobolectricTestRunner.class)
public class ViewActionTest {
	/**
	 * A BooleanValue node holding true, used wherever a checked or invisible flag must be set.
	 */
	private static final String TRUE = node("BooleanValue", "\"value_\": true");
	private ActivityController<Main> main;

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	private View view(int nodeId) {
		// Turns a node id into the generated view id named _gen<nodeId>, so 402 finds _gen402. It
		// reads main, so it is only valid after Apps.start has run in the same test.
		return main.get().findViewById(easy(main).getIntRef("_gen" + nodeId, "id"));
	}

	private static String act(String type, int viewId, String fields) {
		// With empty fields no trailing comma is added, so act("View.Hide", 406, "") gives just
		// the view ref.
		return node(type, "\"view\": {\"ref\": " + viewId + "}" + (fields.isEmpty() ? "" : ", " + fields));
	}

	private static String onClick(String... actions) {
		return "\"onClick\": " + node("Sequence", "\"list_\": [" + String.join(", ", actions) + "]");
	}

	@Test
	public void actionsActOnViews() throws Exception {
		// One click on 402 runs every action in list order against views 402 to 410. A click on
		// 408 inflates layout 101 into 408 itself.
		main = Apps.start(app("", screen401(
				402, onClick(act("TextView.SetText", 402, "\"text\": " + str("set")),
						act("View.SetBackgroundColor", 409, "\"color\": " + node("Color", "\"color_\": 4279312947")),
						act("View.SetBackground", 408, "\"drawable\": " + str("@drawable/app_icon")),
						act("CheckedTextView.SetChecked", 405, "\"checked\": " + TRUE),
						act("CompoundButton.SetChecked", 410, "\"checked\": " + TRUE),
						act("ImageView.SetImage", 404, "\"image\": " + str("@drawable/app_icon")),
						act("View.Hide", 406, ""), act("View.Hide", 403, "\"invisible\": " + TRUE),
						act("View.Remove", 407, "")),
				408, onClick(node("View.Inflate", "\"layout\": " + str("@layout/_gen101") + ", \"container\": "
						+ node("View.ThisView", "")), js("view.addView(_result_)"))),
				"\"Layout101\": " + node("LinearLayout", 101, "\"views\": " + node("ViewList", "\"list_\": ["
						+ node("TextView", 107, "") + ", " + node("TextView", 177, "\"textValue\": " + js("'inflated'"))
						+ "]"))));
		view(402).performClick();
		assertEquals("set", ((TextView) view(402)).getText().toString());
		assertEquals(0xff112233, ((ColorDrawable) view(409).getBackground()).getColor());
		assertEquals(R.drawable.app_icon, shadowOf(view(408).getBackground()).getCreatedFromResId());
		assertTrue(((Checkable) view(405)).isChecked() && ((Checkable) view(410)).isChecked());
		assertEquals(R.drawable.app_icon, shadowOf(((ImageView) view(404)).getDrawable()).getCreatedFromResId());
		// Hide with no invisible flag gives GONE; with invisible true it gives INVISIBLE.
		assertEquals(View.GONE, view(406).getVisibility());
		assertEquals(View.INVISIBLE, view(403).getVisibility());
		// Remove detaches 407 from the hierarchy, so the id lookup finds nothing.
		assertNull(view(407));

		view(408).performClick();
		// View.Inflate used ThisView as its container, and the script added the result to 408, so
		// the inflated TextView 177 is found inside 408.
		TextView inflated = view(408).findViewById(R.id._gen177);
		assertEquals("inflated", inflated.getText().toString());
	}

	private static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image of the given size, encoded by ImageIO, used only to check decoded
		// dimensions.
		ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private String imageSize(Object image) {
		// Stores the source in the global img that the SetImage script reads, clicks to apply it,
		// and reports the resulting bitmap size as "WxH".
		easy(main).getGlobal().put("img", image);
		view(404).performClick();
		android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) view(404)).getDrawable()).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void setImageTakesAssetFileBitmapAndBase64() throws Exception {
		main = Apps.start(app("", screen401(404, onClick(act("ImageView.SetImage", 404, "\"image\": " + js("img")))), ""));
		File file = File.createTempFile("image", ".png");
		java.nio.file.Files.write(file.toPath(), png(6, 4));
		// The cases cover an asset path string, a File, a Bitmap, and a Base64 string of PNG
		// bytes. Each differs in size, so a wrong decoding path shows up as a wrong "WxH".
		assertEquals("2x2", imageSize("placeholder.png"));
		assertEquals("6x4", imageSize(file));
		assertEquals("3x5", imageSize(android.graphics.Bitmap.createBitmap(3, 5, android.graphics.Bitmap.Config.ARGB_8888)));
		assertEquals("7x3", imageSize(Base64.getEncoder().encodeToString(png(7, 3))));
		file.delete();
	}

	private static String dbl(double d) {
		// Wraps the number as {"double": d} so a whole value such as 1 stays a double and is not
		// read as an integer.
		return node("DoubleValue", "\"value_\": {\"double\": " + d + "}");
	}

	@Test
	public void animationsRunWithTheirListener() throws Exception {
		main = Apps.start(app("", screen401(402, onClick(
				act("View.StartAnimation", 402, "\"animation\": " + node("Animation.AlphaAnimation",
						"\"fromAlpha\": " + dbl(1) + ", \"toAlpha\": " + dbl(0.5) + ", \"duration\": " + integer(100)
								+ ", \"listener\": " + node("Animation.Listener", "\"onAnimationStart\": " + js("hit('start')")
								+ ", \"onAnimationEnd\": " + js("hit('end:' + animation.getDuration())")))),
				act("View.StartAnimation", 404, "\"animation\": " + node("Animation.RotateAnimation",
						"\"fromDegrees\": " + dbl(0) + ", \"toDegrees\": " + dbl(90) + ", \"duration\": " + integer(50)
								+ ", \"repeatCount\": " + integer(1) + ", \"listener\": " + node("Animation.Listener",
								"\"onAnimationRepeat\": " + js("hit('repeat')")))))), ""));
		view(402).performClick();
		assertTrue(view(402).getAnimation() instanceof android.view.animation.AlphaAnimation);
		assertTrue(view(404).getAnimation() instanceof android.view.animation.RotateAnimation);
		// Advancing the main looper by 500 ms lets both animations finish: the 100 ms alpha and
		// the 50 ms rotation, which repeats once and so runs 100 ms in total.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// hit() appends each tag plus a space. The expected order is alpha start, then the
		// rotation's repeat near 50 ms, then alpha end, which reports its 100 ms duration.
		assertEquals("start repeat end:100 ", eval(main, "hits"));
	}
}
