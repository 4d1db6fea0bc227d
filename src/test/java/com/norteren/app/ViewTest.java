/*
 * Starts the app under Robolectric with screens of node-built views. It checks that each view
 * carries its node, that view events and feature handlers run their scripts in order, that bound
 * fields follow their variables until the view is detached, and that populate instructions
 * dispatch by property. Each test builds its definition from the Defs helpers, starts Main through
 * Apps and finds views by the generated "_gen" id of their node. Script hits gather in the global
 * "hits" and are compared as one string.
 */
package com.norteren.app;

import static com.norteren.app.Defs.*;
import static org.junit.Assert.*;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.norteren.ab.easy.Easy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1-3 of the view area: a screen of node-backed views, view events, bound values. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {
	private ActivityController<Main> main;

	/**
	 * JUnit runs this after every test, passed or failed, so Apps.use(null) is never skipped.
	 */
	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	/**
	 * Node 402 maps to the id resource named "_gen402", which the running Easy resolves.
	 */
	private android.view.View view(int nodeId) {
		return main.get().findViewById(easy(main).getIntRef("_gen" + nodeId, "id"));
	}

	@Test
	public void showsScreenOfNodeBackedViews() throws Exception {
		main = Apps.start(app("", screen401(), ""));
		Easy easy = easy(main);
		// assertSame checks identity: the _eview_ tag must be the very node that findNode returns,
		// for each of the ids 401 to 410.
		for (int id = 401; id <= 410; id++)
			assertSame("view " + id, easy.findNode(id), view(id).getTag(com.norteren.easy.R.id._eview_));
	}

	/**
	 * The expected strings below show that each hit is appended to "hits" with a trailing space.
	 */
	private static String on(String event, String hit) {
		return "\"" + event + "\": " + js("hit(" + hit + ")");
	}

	private static String handler(String type, int viewId, String hit) {
		// The handler finds its view through a generated-id reference rather than by nesting, so
		// several handlers can point at one view such as 402.
		return node(type, "\"view\": " + node("View.Reference", "\"ref\": \"@id/_gen" + viewId + "\"") + ", "
				+ on("action", hit));
	}

	@Test
	public void viewEventsRunTheirHandlers() throws Exception {
		main = Apps.start(app("\"features\": " + node("Activity.Features", "\"list_\": ["
						+ handler("View.OnClick", 410, "'OnClick'") + ", "
						+ handler("View.OnEditorAction", 402, "'OnEditorAction:' + actionId") + ", "
						+ handler("TextView.OnTextChanged", 402, "'OnTextChanged:' + text") + "]"),
				screen401(402, on("onClick", "'click'") + ", " + on("onLongClick", "'long'") + ", "
								+ on("onTouch", "'touch'") + ", " + on("onTouchDown", "'down'"),
						403, on("onFocusChange", "'focus:' + hasFocus") + ", " + on("onFocusLoss", "'loss'") + ", "
								+ on("onTextChange", "'text:' + text") + ", " + on("onEditorAction", "'editor:' + actionId"),
						405, on("onCheckedChange", "'checked:' + isChecked"),
						407, on("onChange", "'seek:' + progress + ',' + fromUser")), ""));
		// Clearing at this point keeps the start-up focus hit out of the expected string, which
		// then begins with the click.
		easy(main).evaluate("hits = ''"); // the EditText took focus at the start
		android.view.View text = view(402);
		text.performClick();
		text.performLongClick();
		// One ACTION_DOWN reaches both onTouch and onTouchDown, which gives "touch down".
		text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		android.widget.EditText edit = (android.widget.EditText) view(403);
		edit.setText("ab");
		// IME_ACTION_DONE is 6 and IME_ACTION_GO is 2, which is why the string holds editor:6 and
		// OnEditorAction:2.
		edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		view(405).performClick();
		((android.widget.SeekBar) view(407)).setProgress(30);
		view(410).performClick();
		((android.widget.TextView) text).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
		((android.widget.TextView) text).setText("cd");
		view(410).requestFocus(); // the EditText, first to take focus, loses it
		assertEquals("click long touch down text:ab editor:6 checked:true seek:30,false OnClick "
				+ "OnEditorAction:2 OnTextChanged:cd focus:false loss ", eval(main, "hits"));
	}

	private static String variable(String name, String init) {
		return node("Variable", "\"name\": \"" + name + "\", \"init\": " + js(init));
	}

	private static String bound(String field, String variable) {
		return "\"" + field + "\": " + node("Variable.Get", "\"name\": \"" + variable + "\"");
	}

	@Test
	public void boundValuesFollowTheirVariables() throws Exception {
		// Each variable starts with the value its init script returns, and the views bound to it
		// show that value at start.
		main = Apps.start(app("\"features\": " + node("Activity.Features", "\"list_\": ["
						+ variable("text", "'A'") + ", " + variable("color", "0xff0000ff") + ", "
						+ variable("bg", "0xffff0000") + ", " + variable("on", "true") + ", "
						+ variable("shown", "true") + ", " + variable("image", "'@drawable/app_icon'") + ", "
						+ variable("progress", "20") + "]"),
				screen401(402, bound("textValue", "text") + ", " + bound("textColorValue", "color") + ", "
								+ bound("backgroundColorValue", "bg") + ", " + bound("clickableValue", "on") + ", "
								+ bound("visibilityValue", "shown"),
						403, bound("enabledValue", "on"), 404, bound("imageValue", "image"),
						406, bound("progressValue", "progress")), ""));
		android.widget.TextView text = (android.widget.TextView) view(402);
		android.widget.ImageView image = (android.widget.ImageView) view(404);
		android.widget.ProgressBar progress = (android.widget.ProgressBar) view(406);
		assertEquals("A", text.getText().toString());
		assertEquals(0xff0000ff, text.getCurrentTextColor());
		assertEquals(0xffff0000, ((android.graphics.drawable.ColorDrawable) text.getBackground()).getColor());
		assertTrue(text.isClickable() && view(403).isEnabled());
		assertEquals(com.dalrivex.easyrecharge.R.drawable.app_icon,
				org.robolectric.Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(20, progress.getProgress());

		// A colour given as the text '#00ff00' reaches the view as 0xff00ff00, with full alpha
		// added. shown = 4 equals View.INVISIBLE, and image = null clears the drawable.
		easy(main).evaluate("text = 'B'; color = '#00ff00'; bg = '#00ff00'; on = false; shown = 4; image = null;"
				+ " progress = 70");
		assertEquals("B", text.getText().toString());
		assertEquals(0xff00ff00, text.getCurrentTextColor());
		assertEquals(0xff00ff00, ((android.graphics.drawable.ColorDrawable) text.getBackground()).getColor());
		assertFalse(text.isClickable() || view(403).isEnabled());
		assertEquals(android.view.View.INVISIBLE, text.getVisibility());
		assertNull(image.getDrawable());
		assertEquals(70, progress.getProgress());
	}

	@Test
	public void bindingSkipsNonViewNodesAndOnlyReappliesValuesToBoundViews() throws Exception {
		// Node 107 is a StringValue placed among the views. Node 177 is a TextView whose text
		// script counts its own runs in n, so each evaluation shows as v1, then v2, and so on.
		main = Apps.start(app("", node("LinearLayout", 101, on("onInit", "'init'") + ", \"views\": "
				+ node("ViewList", "\"list_\": [" + node("StringValue", 107, "\"value_\": \"not a view\"") + ", "
						+ node("TextView", 177, "\"textValue\": " + js("n = (typeof n == 'number' ? n + 1 : 1); 'v' + n"))
						+ "]")), ""));
		Easy easy = easy(main);
		android.view.View root = main.get().findViewById(com.dalrivex.easyrecharge.R.id._gen101);
		android.widget.TextView text = root.findViewById(com.dalrivex.easyrecharge.R.id._gen177);
		// The view under id _gen107 carries no node tag, so binding passed over the non-view node.
		assertNull(root.findViewById(com.dalrivex.easyrecharge.R.id._gen107).getTag(com.norteren.easy.R.id._eview_));
		assertEquals("v1", text.getText().toString());
		// A second setup with true reapplies the bound text, so n goes to 2, but the "hits" check
		// after it shows that onInit ran only once.
		View.tryToSetupView(root, easy, null, true);
		assertEquals("v2", text.getText().toString());
		assertEquals("init ", eval(main, "hits"));
	}

	private static String instruction(String view, String property, String value) {
		// view is either a string id reference or a View.Reference node; value may be any value
		// node.
		return node("View.PopulateInstruction", "\"view\": " + view + ", \"property\": " + str(property)
				+ ", \"value\": " + value);
	}

	@Test
	public void populateInstructionsDispatchToPopulateMethods() throws Exception {
		main = Apps.start(app("\"features\": " + node("Activity.Features", "\"list_\": ["
						+ node("View.PopulateInstructions", 450, "\"list_\": ["
								+ instruction(str("@id/_gen402"), "text", str("P")) + ", "
								+ instruction(node("View.Reference", "\"ref\": \"@id/_gen406\""), "progress", js("40")) + ", "
								+ instruction(node("View.Reference", "\"ref\": \"@id/_gen403\""), "visibility", js("4")) + ", "
								+ instruction(node("View.Reference", "\"ref\": \"@id/_gen403\""), "enabled", node("BooleanValue", "\"value_\": false")) + ", "
								+ instruction(str("@id/_gen107"), "text", str("absent")) + "]") + ", "
						+ node("View.PopulateInstructions", 451, "\"list_\": ["
								+ instruction(str("@id/_gen402"), "size", str("1")) + "]") + "]"),
				screen401(), ""));
		Easy easy = easy(main);
		android.view.View root = view(401);
		((com.norteren.app.view.PopulateInstructions) easy.findNode(450)).populate(root, easy.makeNewScope());
		assertEquals("P", ((android.widget.TextView) view(402)).getText().toString());
		assertEquals(40, ((android.widget.ProgressBar) view(406)).getProgress());
		assertEquals(android.view.View.INVISIBLE, view(403).getVisibility());
		assertFalse(view(403).isEnabled());
		// An unknown property such as "size" fails with an AppError whose detail names the
		// property.
		CommonNode.AppError e = assertThrows(CommonNode.AppError.class, () ->
				((com.norteren.app.view.PopulateInstructions) easy.findNode(451)).populate(root, easy.makeNewScope()));
		assertEquals("Invalid property: size", e.getDetail());
	}

	@Test
	public void aDetachedViewStopsFollowingItsValue() throws Exception {
		main = Apps.start(app("\"features\": " + node("Activity.Features", "\"list_\": [" + variable("text", "'A'") + "]"),
				screen401(402, bound("textValue", "text")), ""));
		android.widget.TextView text = (android.widget.TextView) view(402);
		easy(main).evaluate("text = 'B'");
		assertEquals("B", text.getText().toString());
		((android.view.ViewGroup) text.getParent()).removeView(text);
		easy(main).evaluate("text = 'C'");
		assertEquals("B", text.getText().toString());
		// The observer set for the variable is keyed by "_observers_" plus the hash code of the
		// global held under Variable.hiddenSelfName("text"). An empty set shows that detaching
		// unregistered the view.
		assertTrue(((java.util.Set<?>) easy(main).getGlobal().get("_observers_" + easy(main).getGlobal()
				.get(Variable.hiddenSelfName("text")).hashCode())).isEmpty());
	}
}
