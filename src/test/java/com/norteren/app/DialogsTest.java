/*
 * Tests dialogs, toasts and snackbars defined as nodes. DEFINITION is one app with the Dialog
 * features Ask, Single and Multi, plus nodes reached only by id that show them, a toast and a
 * snackbar. Each test starts Main from it and runs a node by id with Defs.run. It then idles the
 * looper and checks the shown views or the values scripts put in Easy.sharedData, which tearDown
 * clears.
 */
package com.norteren.app;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.run;
import static com.norteren.app.Defs.str;
import static com.norteren.app.NavigationDefs.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.google.android.material.snackbar.Snackbar;
import com.norteren.ab.easy.Easy;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: dialogs, toasts and snackbars, each run in an app started from its definition. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * A Dialog.Button with a text and an onClick script.
	 */
	static String button(String text, String onClick) {
		return "{\"type\": \"Dialog.Button\", \"fields\": {\"text\": " + str(text) + ", \"onClick\": " + js(onClick) + "}}";
	}

	/**
	 * A null argument leaves the field out. The dialog name goes in as raw JSON text, not through
	 * str.
	 */
	static String show(int id, String dialog, String argument) {
		return "{\"type\": \"Dialog.Show\", \"id\": " + id + ", \"fields\": {\"dialog\": \"" + dialog + "\""
				+ (argument == null ? "" : ", \"argument\": " + str(argument)) + "}}";
	}

	/** An app definition with these extra nodes, reached only by id. */
	static String withNodes(String app, String nodes) {
		// Cuts at the last '}' and adds a nodes array before it, so app must end with its closing
		// brace: {…} becomes {…, "nodes": […]}.
		return app.substring(0, app.lastIndexOf('}')) + ", \"nodes\": [" + nodes + "]}";
	}

	/**
	 * Ask's title reads its "argument". Its message says "first" until saved state brings back k,
	 * which the state list sets to 7. Its theme comes from node 603, and each dismissal appends x
	 * to "dismissed". Multi starts with "c" checked. Node 645 dismisses _result_, so it must run
	 * in the same scope as 640.
	 */
	static final String DEFINITION = withNodes(Apps.app("",
			"\"Ask\": {\"type\": \"Dialog\", \"id\": 600, \"fields\": {\"name\": \"Ask\","
			+ " \"title\": " + js("easyDialog.getArguments().getString('argument')") + ","
			+ " \"icon\": {\"type\": \"ShapeDrawable.Rectangle\", \"id\": 602},"
			+ " \"message\": " + js("savedState == null ? 'first' : 'kept ' + savedState.getString('k')") + ","
			+ " \"view\": {\"type\": \"TextView\", \"id\": 601},"
			+ " \"theme\": " + js("easy.findNode(603)") + ","
			+ " \"cancelable\": {\"type\": \"BooleanValue\", \"fields\": {\"value_\": false}},"
			+ " \"state\": {\"type\": \"List\", \"fields\": {\"list_\": [{\"type\": \"KeyValue\", \"fields\": {"
			+ "\"key\": " + str("k") + ", \"value\": " + js("7") + "}}]}},"
			+ " \"positiveButton\": " + button("OK", "sharedData.put('ok', 'clicked')") + ","
			+ " \"onDismiss\": " + js("sharedData.put('dismissed', (sharedData.containsKey('dismissed') ? sharedData.get('dismissed') : '') + 'x')")
			+ "}},"
			+ "\"Single\": {\"type\": \"Dialog\", \"id\": 610, \"fields\": {\"name\": \"Single\","
			+ " \"choice\": {\"type\": \"Dialog.SingleChoice\", \"fields\": {\"items\": " + js("['a', 'b', 'c']") + ","
			+ " \"onItemClick\": " + js("sharedData.put('single', item + which)") + "}},"
			+ " \"positiveButton\": " + button("Close", "sharedData.put('closed', 'yes')") + "}},"
			+ "\"Multi\": {\"type\": \"Dialog\", \"id\": 620, \"fields\": {\"name\": \"Multi\","
			+ " \"choice\": {\"type\": \"Dialog.MultipleChoice\", \"fields\": {\"items\": " + js("['a', 'b', 'c']") + ","
			+ " \"checked\": " + js("['c']") + ", \"onItemClick\": " + js("sharedData.put('multi', item + checked)") + "}},"
			+ " \"positiveButton\": " + button("OK", "sharedData.put('picked', checkedItems.join('+') + checkedPositions[1] + checkedState)") + "}}",
			""),
			"{\"type\": \"ResourceReference\", \"id\": 603, \"fields\": {\"ref\": \"@style/_gen603\"}},"
			+ show(605, "Ask", "Hello") + "," + show(615, "Single", null) + "," + show(625, "Multi", null) + ","
			+ show(609, "Nope", null) + ","
			+ "{\"type\": \"ShowToast\", \"id\": 630, \"fields\": {\"message\": " + str("Saved") + ","
			+ " \"displayLonger\": {\"type\": \"BooleanValue\", \"fields\": {\"value_\": true}}}},"
			+ "{\"type\": \"Material.Snackbar.Show\", \"id\": 640, \"fields\": {\"snackbar\": {\"type\": \"Material.Snackbar\", \"fields\": {"
			+ "\"text\": " + str("Sent") + ", \"duration\": {\"type\": \"Material.Snackbar.Duration\", \"fields\": {\"value_\": \"indefinite\"}},"
			+ " \"action\": {\"type\": \"Material.Snackbar.Action\", \"fields\": {\"label\": " + str("Undo") + ","
			+ " \"onClick\": " + js("sharedData.put('undo', snackbar.getDuration() + '')") + "}}}}}},"
			+ "{\"type\": \"Material.Snackbar.Dismiss\", \"id\": 645, \"fields\": {\"snackbar\": " + js("_result_") + "}}");

	private ActivityController<Main> main;

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
		Easy.sharedData.clear();
	}

	/**
	 * Dialogs are DialogFragments tagged with their names. Idling first lets pending fragment
	 * transactions commit, and the result is null when no such fragment exists.
	 */
	private AlertDialog shown(String name) {
		idle();
		DialogFragment f = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(name);
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	private static String text(android.app.Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void dialogShownWithItsArgumentSurvivesRotationAndRunsItsButton() throws Exception {
		main = Apps.start(DEFINITION);
		run(main, 605);
		AlertDialog d = shown("Ask");
		assertTrue(d.isShowing());
		// The title is the argument "Hello" that Dialog.Show 605 passed.
		assertEquals("Hello", text(d, androidx.appcompat.R.id.alertTitle));
		assertEquals("first", text(d, android.R.id.message));
		assertNotNull(((ImageView) d.findViewById(android.R.id.icon)).getDrawable());
		// The custom view, node 601, is found by its tag "601".
		assertNotNull(d.getWindow().getDecorView().findViewWithTag("601"));
		// The cancelable field was false.
		assertFalse(shadowOf(d).isCancelable());
		TypedValue accent = new TypedValue();
		d.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
		// The theme from style _gen603 must set colorAccent to 0xFF00C853.
		assertEquals(0xFF00C853, accent.data);

		// recreate saves and restores the activity. The fragment comes back with its argument, the
		// message now shows the saved k, and no dismissal has run yet.
		main.recreate();
		d = shown("Ask");
		assertTrue(d.isShowing());
		assertEquals("Hello", text(d, androidx.appcompat.R.id.alertTitle));
		assertEquals("kept 7", text(d, android.R.id.message));
		assertNull(Easy.sharedData.get("dismissed"));

		// OK runs its script, then the dialog closes, so onDismiss runs exactly once and gives
		// "x".
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("clicked", Easy.sharedData.get("ok"));
		assertEquals("x", Easy.sharedData.get("dismissed"));
		assertFalse(d.isShowing());
	}

	@Test
	public void choicesReportTheirItemsAndCheckedResults() throws Exception {
		main = Apps.start(DEFINITION);
		run(main, 615);
		ListView list = shown("Single").getListView();
		// Position 1 is "b", and onItemClick joins item and which into "b1".
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals("b1", Easy.sharedData.get("single"));
		// The Single dialog closed after the pick, so it is shown again to test its positive
		// button.
		run(main, 615);
		shown("Single").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("yes", Easy.sharedData.get("closed"));

		run(main, 625);
		AlertDialog d = shown("Multi");
		// The checked list ['c'] selects position 2 when the dialog opens.
		assertTrue(d.getListView().isItemChecked(2));
		// Checking "a" logs the item and its new state: "atrue".
		d.getListView().performItemClick(null, 0, 0);
		assertEquals("atrue", Easy.sharedData.get("multi"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Checked items are a and c, checkedPositions[1] is 2, and checkedState covers all three
		// items: "a+c2true,false,true".
		assertEquals("a+c2true,false,true", Easy.sharedData.get("picked"));
	}

	@Test
	public void showToast() throws Exception {
		main = Apps.start(DEFINITION);
		run(main, 630);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// displayLonger true gives LENGTH_LONG.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void snackbarShownOnTheContentWithItsActionThenDismissed() throws Exception {
		main = Apps.start(DEFINITION);
		// run returns the Snackbar the Show node built.
		Snackbar bar = (Snackbar) run(main, 640);
		idle();
		assertTrue(bar.isShown());
		assertEquals(Snackbar.LENGTH_INDEFINITE, bar.getDuration());
		// The snackbar is attached directly to the activity's content view.
		assertEquals(main.get().findViewById(android.R.id.content), bar.getView().getParent());
		assertEquals("Sent", ((TextView) bar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
		bar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		// Clicking the action hides the bar, and idling five seconds lets that finish before
		// isShown is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The action script sees the snackbar and stores its duration, LENGTH_INDEFINITE, as text.
		assertEquals("" + Snackbar.LENGTH_INDEFINITE, Easy.sharedData.get("undo"));
		assertFalse(bar.isShown());

		Easy easy = main.get().getEasy();
		// One scope for both nodes, so 645's _result_ is the snackbar that 640 returned.
		com.norteren.ab.easy.Scope scope = easy.makeNewScope();
		bar = (Snackbar) easy.execute((Action) easy.findNode(640), scope);
		idle();
		assertTrue(bar.isShown());
		easy.execute((Action) easy.findNode(645), scope);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(bar.isShown());
	}

	@Test
	public void showingAnUnknownDialogIsReported() throws Exception {
		main = Apps.start(DEFINITION);
		try {
			run(main, 609);
			fail();
		} catch (RuntimeException e) {
			// The AppError arrives as the cause of the RuntimeException that run throws.
			assertEquals("No dialog with name: Nope", ((CommonNode.AppError) e.getCause()).getDetail());
		}
		// Nothing is added for the unknown name.
		assertNull(main.get().getSupportFragmentManager().findFragmentByTag("Nope"));
	}
}
