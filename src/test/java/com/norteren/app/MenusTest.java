/*
 * Tests options menus, the toolbar used as action bar, drawers and navigation views in apps
 * started from definitions. Menu items take dynamic title, checked, enabled and visible values
 * from a "flag" variable that an item action flips, and Easy.findNode exposes the same menus as
 * nodes for id lookups. Drawer tests advance the main looper by hand so slides finish before their
 * states are read.
 */
package com.norteren.app;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.str;
import static com.norteren.app.NavigationDefs.*;
import static com.norteren.app.NodeJson.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.Screen;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.EasyActivity;
import com.norteren.easy.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Options menus, the toolbar as action bar, the drawer and the navigation views, each in an app
 * started from its definition.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	/**
	 * Shared by the checked value of 532, the visible value of 533 and the checked value of 538.
	 */
	private static final String GET_FLAG = n("Variable.Get", f("name", q("flag")));

	/**
	 * Main's options menu: menu 530 through a MenuReference, with dynamic values bound to the
	 * variable "flag" and a sub-menu, and menu 537 added by a script with Easy.inflateMenu.
	 */
	private static final String OPTIONS_MENU = app("Main",
			f("menu", n("MenuReference", 529, f("ref", q("@menu/_gen530")))) + ", "
					+ features(n("Variable", f("name", q("flag")), f("init", n("BooleanValue", f("value_", "false")))),
							n("OnEvent", f("eventName", str("onCreateOptionsMenu")),
									f("action", js("easy.inflateMenu(data[0], 'menu/_gen537'); true")))),
			menuResource(530,
					n("Menu.Item", 531, f("titleValue", js("flag ? 'Stop' : 'Start'")), f("action", js("flag = !flag"))),
					n("Menu.Item", 532, f("checkedValue", GET_FLAG), f("enabledValue", js("!flag"))),
					n("Menu.Item", 533, f("visibleValue", GET_FLAG), f("subMenu", n("Menu", items(
							n("Menu.Item", 535, f("onPrepare", js("menuItem.setTitle('Sub ' + flag)")),
									f("action", js("console.log('sub clicked')"))))))),
					n("Menu.Group", 536)) + ", "
					+ f("ContentFragment", n("Fragment", f("name", q("ContentFragment")))) + ", "
					+ menuResource(537, n("Menu.Item", 539, f("subMenu", n("Menu", items(
							n("Menu.Item", 538, f("checkedValue", GET_FLAG), f("action", js("console.log('scripted clicked')")))))))));

	private static android.view.Menu optionsMenu(android.app.Activity activity) {
		// The options menu is read from the toolbar that appcompat installs as the action bar.
		return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
	}

	@Test
	public void optionsMenuFollowsItsValuesAndRunsItemActions() throws Exception {
		Main main = start(Main.class, OPTIONS_MENU);
		android.view.Menu menu = optionsMenu(main);
		// flag starts false: the title reads Start, 532 is unchecked but enabled (!flag), 533 is
		// hidden, and the sub item title shows false.
		assertEquals("Start", menu.findItem(R.id._gen531).getTitle().toString());
		assertFalse(menu.findItem(R.id._gen532).isChecked());
		assertTrue(menu.findItem(R.id._gen532).isEnabled());
		assertFalse(menu.findItem(R.id._gen533).isVisible());
		assertEquals("Sub false", menu.findItem(R.id._gen535).getTitle().toString());

		// Runs 531's action, which flips flag to true, and every dynamic value follows it.
		menu.performIdentifierAction(R.id._gen531, 0);
		idle();
		// The menu is fetched again so the checks read its current state.
		menu = optionsMenu(main);
		assertEquals("Stop", menu.findItem(R.id._gen531).getTitle().toString());
		assertTrue(menu.findItem(R.id._gen532).isChecked());
		assertFalse(menu.findItem(R.id._gen532).isEnabled());
		assertTrue(menu.findItem(R.id._gen533).isVisible());
		assertEquals("Sub true", menu.findItem(R.id._gen535).getTitle().toString());

		menu.performIdentifierAction(R.id._gen535, 0);
		// 538 belongs to menu 537, which the onCreateOptionsMenu script inflated, and its action
		// runs like the others.
		menu.performIdentifierAction(R.id._gen538, 0);
		assertEquals("[sub clicked, scripted clicked]", console().toString());
	}

	@Test
	public void menuItemsAreFoundByTheirAndroidIdThroughSubMenusAndReferences() throws Exception {
		Main main = start(Main.class, OPTIONS_MENU);
		Easy easy = ((EasyActivity) main).getEasy();
		Menu menu = (Menu) easy.findNode(530);
		// getItemForId takes the generated Android id, not the node number, so 535 alone finds
		// nothing.
		assertSame(easy.findNode(535), menu.getItemForId(R.id._gen535));
		assertNull(menu.getItemForId(535));
		// Items of the scripted menu 537 are not part of menu 530.
		assertNull(menu.getItemForId(R.id._gen538));
		assertTrue(menu.hasItem((com.norteren.app.menu.Item) easy.findNode(532)));
		// A MenuReference answers for the items of the menu it refers to.
		assertSame(easy.findNode(531), ((MenuReference) easy.findNode(529)).getItemForId(R.id._gen531));
	}

	@Test
	public void toolbarIsTheActionBarThatSetTitleAndSetIconChange() throws Exception {
		// The title and icon change after creation, once the toolbar is the action bar.
		String onPostCreate = n("Activity.OnPostCreate", f("action", list("Sequence",
				n("Activity.ActionBar.SetTitle", f("title", str("Recharge"))),
				n("Activity.ActionBar.SetIcon", f("icon", n("ResourceReference", f("ref", q("@drawable/app_icon"))))))));
		Screen screen = start(Screen.class, app("Screen", f("contentView", n("LinearLayout", 550, views(n("Toolbar", 551)))) + ", "
				+ f("toolbar", ref(551)) + ", " + features(onPostCreate), ""));

		Toolbar toolbar = screen.findViewById(R.id._gen551);
		assertEquals("Recharge", toolbar.getTitle().toString());
		assertEquals("Recharge", screen.getSupportActionBar().getTitle().toString());
		// A logo present on the toolbar shows that SetIcon reached it.
		assertTrue(toolbar.getLogo() != null);
	}

	/**
	 * Screen in a drawer with toolbar 562, fragment container 563, a NavigationDrawerSelector and
	 * the NativeMenu 565 of menu 567, whose checkable items A and B give fragment layouts.
	 */
	private static final String DRAWER = app("Screen",
			f("contentView", n("Drawer", 560, f("header", n("TextView", 566, f("textValue", str("Header")))), f("menu", ref(565)),
					views(n("LinearLayout", 561, views(n("Toolbar", 562), n("FragmentContainerView", 563))),
							n("Drawer.NativeMenu", 565,
									f("menu", n("Menu", 567, items(n("Menu.Item", 568, f("action", str("_gen571"))),
											n("Menu.Item", 569, f("action", str("_gen572"))),
											n("Menu.Item", 570, f("action", js("console.log('C clicked')")))))),
									f("fragmentContainer", n("View.Reference", f("ref", q("@id/_gen563")))),
									f("menuActionsAreValues", n("BooleanValue", f("value_", "true"))),
									f("defaultItem", n("IdReference", f("ref", q("@id/_gen568")))),
									f("onItemSelected", js("console.log('selected ' + item.getTitle())")))))) + ", "
					+ f("toolbar", ref(562)) + ", " + f("navigation", ref(560)) + ", "
					+ features(n("OnEvent", f("eventName", str("drawer.selection.changed")), f("action", js("console.log('event ' + data[0])")))),
			"", n("TextView", 571, f("textValue", str("Page A"))), n("TextView", 572, f("textValue", str("Page B"))));

	/** Lets the drawer's slide end: the test host draws no frames, so the test moves it on. */
	private static void settle(DrawerLayout drawer) {
		// Moves the looper clock one second so the slide's pending steps can run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Advances the drawer's scroller, which frames would normally do.
		drawer.computeScroll();
		idle();
	}

	@Test
	public void drawerTogglesAndItsNativeMenuSwitchesFragmentsAndTheSelector() throws Exception {
		Screen screen = start(Screen.class, DRAWER);
		DrawerLayout drawer = screen.findViewById(R.id._gen560);
		NavigationView nav = screen.findViewById(R.id._gen565);
		// One child per menu item, found by that item's id; visibility marks the selected item.
		View selector = screen.findViewById(R.id._gen564);
		assertEquals("Header", ((TextView) nav.getHeaderView(0)).getText().toString());
		assertEquals(1, nav.getHeaderCount());
		// defaultItem 568 is selected at start, so its page A is shown and it is checked.
		assertEquals("Page A", ((TextView) screen.findViewById(R.id._gen571)).getText().toString());
		assertTrue(nav.getMenu().findItem(R.id._gen568).isChecked());

		Toolbar toolbar = screen.findViewById(R.id._gen562);
		// A toolbar plus a navigation drawer gives a drawer toggle icon.
		assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
		// The toggle is the toolbar's ImageButton, and clicking it opens the drawer.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(nav));

		// With menuActionsAreValues, the action string "_gen572" names the fragment layout to
		// show; the selection also closes the drawer.
		nav.getMenu().performIdentifierAction(R.id._gen569, 0);
		settle(drawer);
		assertEquals("Page B", ((TextView) screen.findViewById(R.id._gen572)).getText().toString());
		assertEquals(View.VISIBLE, selector.findViewById(R.id._gen569).getVisibility());
		assertEquals(View.GONE, selector.findViewById(R.id._gen568).getVisibility());
		assertFalse(drawer.isDrawerOpen(nav));

		drawer.openDrawer(nav);
		settle(drawer);
		// Back first closes an open drawer and leaves the screen running; only the second back
		// finishes it.
		screen.onBackPressed();
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(nav));
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void drawerSelectionOfACheckableItemIsBroadcastAndSentAsEvent() throws Exception {
		Screen screen = start(Screen.class, DRAWER);
		List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
		// The default selection at start is broadcast once, with the item id as extra "id".
		assertEquals(1, sent.size());
		assertEquals(Screen.class.getName() + ".NavigationDrawer.selectionChanged", sent.get(0).getAction());
		assertEquals(R.id._gen568, sent.get(0).getIntExtra("id", 0));
		// At start the drawer.selection.changed event carries the item id and runs before
		// onItemSelected.
		assertEquals("[event " + R.id._gen568 + ", selected A]", console().toString());

		NavigationView nav = screen.findViewById(R.id._gen565);
		// Item 570's action is a script, not a layout name.
		nav.getMenu().performIdentifierAction(R.id._gen570, 0);
		idle();
		assertEquals(1, shadowOf(screen.getApplication()).getBroadcastIntents().size());
		// Selecting it logs and runs the script but sends no second broadcast and keeps page A.
		assertEquals("[event " + R.id._gen568 + ", selected A, selected C, C clicked]", console().toString());
		assertEquals("Page A", ((TextView) screen.findViewById(R.id._gen571)).getText().toString());
	}

	@Test
	public void bottomNavigationSwitchesFragmentsAndNavigationViewRunsItsMenu() throws Exception {
		// With initialSync, the initial selection 585 fires nav.selected at start; the labelled
		// mode shows item labels.
		String bottom = n("Material.BottomNavigationView", 582, f("menu", n("MenuReference", f("ref", q("@menu/_gen584")))),
				f("fragmentContainer", n("View.Reference", f("ref", q("@id/_gen581")))),
				f("menuActionsAreValues", n("BooleanValue", f("value_", "true"))),
				f("labelVisibilityMode", n("Material.NavigationBarView.LabelVisibilityMode", f("value_", q("labeled")))),
				f("eventName", str("nav.selected")), f("initialSync", n("BooleanValue", f("value_", "true"))));
		// A plain NavigationView whose item action is a script.
		String navigationView = n("NavigationView", 583, f("menu", n("Menu", 587, items(
				n("Menu.Item", 588, f("action", js("console.log('help clicked')")))))));
		// A drawer in an activity without a toolbar: no toggle.
		Screen screen = start(Screen.class, app("Screen",
				f("contentView", n("Drawer", 580, views(n("LinearLayout", 589, views(n("FragmentContainerView", 581), bottom)), navigationView)))
						+ ", " + features(n("OnEvent", f("eventName", str("nav.selected")), f("action", js("console.log('nav ' + data[0])")))),
				menuResource(584, n("Menu.Item", 585, f("action", js("sharedData.containsKey('gone') ? 'none' : '_gen571'"))),
						n("Menu.Item", 586, f("action", str("_gen572")))),
				n("TextView", 571, f("textValue", str("Page A"))), n("TextView", 572, f("textValue", str("Page B")))));
		assertEquals("Page A", ((TextView) screen.findViewById(R.id._gen571)).getText().toString());

		((BottomNavigationView) screen.findViewById(R.id._gen582)).setSelectedItemId(R.id._gen586);
		idle();
		assertEquals("Page B", ((TextView) screen.findViewById(R.id._gen572)).getText().toString());
		assertNull(screen.findViewById(R.id._gen571));
		// An item whose layout is missing is only reported.
		Easy.sharedData.put("gone", true);
		((BottomNavigationView) screen.findViewById(R.id._gen582)).setSelectedItemId(R.id._gen585);
		idle();
		// Cleared right away so the static shared data does not reach later tests.
		Easy.sharedData.clear();
		assertEquals("Page B", ((TextView) screen.findViewById(R.id._gen572)).getText().toString());

		NavigationView nav = screen.findViewById(R.id._gen583);
		assertEquals(1, nav.getMenu().size());
		nav.getMenu().performIdentifierAction(R.id._gen588, 0);
		// Events carry the item's id name: once at start, then for 586, then for 585 even though
		// its layout was missing.
		assertEquals("[nav _gen585, nav _gen586, nav _gen585, help clicked]", console().toString());
	}
}
