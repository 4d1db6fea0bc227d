/*
 * Drives one overlay app end to end on Robolectric. Apps.start builds and launches an app whose
 * only job creates a draggable overlay. The shadow window manager is then used to find that
 * overlay and check its window parameters. Synthetic touch events are dispatched straight to the
 * view: first a drag that must not click, then a short tap that runs the onClick sequence, which
 * ends by destroying the overlay.
 */
package com.norteren.app.system_overlay;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.node;
import static com.norteren.app.Defs.str;
import static com.norteren.app.SystemDefs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Jobs: a floating overlay window (system_overlay Create, dragged and clicked, then Destroy) whose
 * click copies text with clipboard SetText and reads it back with GetText.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	@After
	public void tearDown() throws Exception {
		// Runs after every test, even a failed one, so the app selection made by Apps.start does
		// not reach the next test.
		Apps.use(null);
	}

	@Test
	public void overlayDragsAndItsClickUsesTheClipboard() throws Exception {
		// The onClick Sequence runs in order: SetText, then GetText, whose value the log step
		// reads as _result_, then Destroy of the same view.
		Main main = Apps.start(app("", node("SystemOverlay.Create", "\"view\": " + node("View.Inflate", "\"layout\": " + str("_gen1001"))
				+ ", \"width\": " + js("100") + ", \"height\": " + js("50")
				+ ", \"gravity\": " + js("Packages.android.view.Gravity.TOP | Packages.android.view.Gravity.RIGHT")
				+ ", \"draggable\": " + b(true)
				+ ", \"onClick\": " + node("Sequence", "\"list_\": ["
						+ node("Clipboard.SetText", "\"text\": " + str("copied")) + ", "
						+ node("Clipboard.GetText", "") + ", " + log("'clipboard ' + _result_") + ", "
						+ node("SystemOverlay.Destroy", "\"view\": " + js("view")) + "]")))).get();
		WindowManager wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl shadow = Shadow.extract((WindowManagerImpl) wm);
		View overlay = null;
		// Keeps the last TextView the window manager holds; the assertions below fail with a
		// NullPointerException if none was added.
		for (View v : shadow.getViews())
			if (v instanceof TextView)
				overlay = v;
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) overlay.getLayoutParams();
		// Checks the type, gravity and size from the Create node, so a drag cannot pass with wrong
		// base parameters.
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, p.type);
		assertEquals(Gravity.TOP | Gravity.RIGHT, p.gravity);
		assertEquals(100, p.width);
		assertEquals(50, p.height);

		// Moves by (+50, +30). With RIGHT gravity Android counts x inward from the right edge, so
		// a move to the right shows up as x = -50, while y simply becomes 30.
		touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
		touch(overlay, MotionEvent.ACTION_MOVE, 60, 40);
		touch(overlay, MotionEvent.ACTION_UP, 60, 40);
		p = (WindowManager.LayoutParams) overlay.getLayoutParams();
		assertEquals(-50, p.x);
		assertEquals(30, p.y);
		// The drag must not fire onClick, so nothing has been logged yet.
		assertTrue(logs().isEmpty());

		touch(overlay, MotionEvent.ACTION_DOWN, 5, 5);
		// The finger moves only 1 pixel from (5,5) to (6,5), which the overlay must still treat as
		// a click.
		touch(overlay, MotionEvent.ACTION_UP, 6, 5);
		assertEquals(java.util.List.of("clipboard copied"), logs());
		assertEquals("copied", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
		// Destroy, the last step of the click sequence, must have removed the view from the window
		// manager.
		assertFalse(shadow.getViews().contains(overlay));
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are 0 and meta state is 0; recycle returns the pooled event
		// once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
