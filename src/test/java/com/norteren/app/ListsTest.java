/*
 * Builds app definitions for lists, spinners and pagers, starts the activity through
 * NavigationDefs.start, and reads the resulting views. A view created as n(type, N) is found as
 * R.id._genN, which is how each test reaches its rows, tabs and pages. Data comes from script, and
 * later changes come from events or post-create actions.
 */
package com.norteren.app;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.str;
import static com.norteren.app.NavigationDefs.*;
import static com.norteren.app.NodeJson.q;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.Screen;
import com.google.android.material.tabs.TabLayout;
import com.norteren.easy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lists, spinners and pagers filled from data, each in an app started from its definition.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	/** An app whose ContentFragment (in Main's layout) shows this layout node. */
	private static String fragmentApp(String mainFields, String layout, String... nodes) {
		// Main's layout hosts ContentFragment, so the given layout ends up inside that fragment;
		// the extra nodes are passed on to app.
		return app("Main", mainFields, f("ContentFragment", n("Fragment", f("name", q("ContentFragment")), f("layout", layout))), nodes);
	}

	private static String text(View root, int id) {
		// Assumes the view with that id inside root is a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listViewShowsItsDataAndTheEmptyViewWhenTheDataEmpties() throws Exception {
		// Each row has two text views: 504 receives the item and 505 its position.
		String row = n("LinearLayout", 503, views(n("TextView", 504), n("TextView", 505)));
		String populate = list("View.PopulateInstructions",
				n("View.PopulateInstruction", f("view", n("IdReference", f("ref", q("@id/_gen504")))),
						f("property", str("text")), f("value", n("ListView.AdapterData"))),
				n("View.PopulateInstruction", f("view", n("IdReference", f("ref", q("@id/_gen505")))),
						f("property", str("text")), f("value", n("ListView.AdapterPosition"))));
		String listView = n("ListView", 501,
				f("adapter", n("ListView.Adapter", f("data", js("['a', 'b']")), f("layout", row), f("populate", populate),
						f("reuseViews", n("BooleanValue", f("value_", "true"))), f("dataModifiedEvent", str("items.changed")))),
				f("emptyView", ref(502)),
				f("onItemClick", js("console.log('clicked ' + item + ' at ' + pos); events.dispatchEvent('items.changed', [[]])")));
		// The empty view 502 is a sibling of the list in the same layout.
		Screen screen = start(Screen.class, app("Screen", f("contentView", n("LinearLayout", 500, views(listView, n("TextView", 502)))), ""));

		android.widget.ListView list = screen.findViewById(R.id._gen501);
		View empty = screen.findViewById(R.id._gen502);
		assertEquals(2, list.getChildCount());
		// Row 1 holds item "b" at position 1.
		assertEquals("b", text(list.getChildAt(1), R.id._gen504));
		assertEquals("1", text(list.getChildAt(1), R.id._gen505));
		// The empty view stays hidden while the data has items.
		assertEquals(View.GONE, empty.getVisibility());

		// The click logs the item and fires items.changed with [[]], whose first datum is an empty
		// list; the adapter watches that event and takes the empty list as its data.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals("[clicked b at 1]", console().toString());
		// With no data the roles swap: the empty view shows and the list hides.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void listViewRowsCanBeFilledByAnAction() throws Exception {
		// Instead of populate instructions, an action fills each row with view, data and pos in
		// scope, so row 1 reads "b #1".
		String listView = n("ListView", 506, f("adapter", n("ListView.Adapter", f("data", js("['a', 'b']")),
				f("layout", n("TextView", 507)), f("populate", js("view.setText(data + ' #' + pos)")))));
		Main main = start(Main.class, fragmentApp("", listView));

		android.widget.ListView list = main.findViewById(R.id._gen506);
		assertEquals("b #1", ((TextView) list.getChildAt(1)).getText().toString());
	}

	@Test
	public void spinnerTakesNewDataAndSelection() throws Exception {
		String spinner = n("Spinner", 521,
				f("adapter", n("Spinner.StringArrayAdapter", f("data", js("['a', 'b']")), f("layout", n("TextView", 522)))),
				f("onItemSelected", js("console.log('selected ' + item + ' at ' + pos)")));
		// After creation the spinner's data is replaced by three items and position 2 is selected.
		String onPostCreate = n("Activity.OnPostCreate", f("action", list("Sequence",
				n("Spinner.SetData", f("view", ref(521)), f("data", js("['x', 'y', 'z']"))),
				n("Spinner.SetSelection", f("view", ref(521)), f("position", n("IntegerValue", f("value_", "2")))))));
		Main main = start(Main.class, fragmentApp(features(onPostCreate), n("LinearLayout", 520, views(spinner))));

		android.widget.Spinner view = main.findViewById(R.id._gen521);
		assertEquals(3, view.getCount());
		assertEquals("z", ((TextView) view.getSelectedView()).getText().toString());
		// The selection fires onItemSelected, so the last log line names "z" at 2.
		assertEquals("selected z at 2", console().get(console().size() - 1));
	}

	@Test
	public void viewPagerPagesAndTabsComeFromDataAndPresentationPagerBindsItsPages() throws Exception {
		// The pager's tab layout 542 is its child and is named by reference; each tab title is
		// 'Tab ' plus the page's data.
		String pager = n("ViewPager", 541, f("tabs", ref(542)), views(n("TabLayout", 542)),
				f("adapter", n("ViewPager.Adapter", f("data", js("['one', 'two']")),
						f("layout", n("TextView", 544, f("textValue", n("ViewPager.AdapterData")))),
						f("tabTitle", js("'Tab ' + data")))));
		// TextViews 545 and 546 are given as extra definitions, which the PresentationPager shows
		// as its pages.
		Main main = start(Main.class, fragmentApp("", n("LinearLayout", 540, views(pager, n("PresentationPager", 543))),
				n("TextView", 545, f("textValue", str("first page"))), n("TextView", 546, f("textValue", str("second page")))));

		TabLayout tabs = main.findViewById(R.id._gen542);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Tab two", tabs.getTabAt(1).getText().toString());
		// The first page binds its text to the adapter data "one".
		assertEquals("one", text(main.findViewById(R.id._gen541), R.id._gen544));
		assertEquals("first page", text(main.findViewById(R.id._gen543), R.id._gen545));
	}
}
