/*
 * Extends JSActivity with drawer and navigation-view support for the JS side. setDrawer stores a
 * DrawerLayout, registers this object as its listener and looks in the drawer panel for a
 * NavigationView, recording the edge that view is attached to. Drawer open and close events, and
 * navigation item clicks, are passed to the JS side through fireEvent. @JavascriptInterface
 * methods let scripts open, close or query the drawer and set or read the checked item. A back
 * press closes an open drawer before anything else handles it.
 */
package com.norteren.support7;

import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.norteren.ab.JSActivity;

public class JSAppActivity
	extends JSActivity
	implements DrawerLayout.DrawerListener, 
	NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * A typed reference kept alongside the superclass's, used for the support action bar,
	 * resources and runOnUiThread.
	 */
	private AppActivity appActivity;
	public JSAppActivity(AppActivity activity)
	{
		super(activity);
		appActivity = activity;
	}
	/**
	 * Finds the first Toolbar under the content view and installs it as the support action bar,
	 * hiding the title when hideTitle is set. It then passes the first DrawerLayout found to
	 * setDrawer.
	 */
	public void initActivity_old()
	{
		super.initActivity();
		ViewGroup document = 
				appActivity.findViewById(android.R.id.content);
		Toolbar toolbar = (Toolbar)findViewByType(document, Toolbar.class);
		if (toolbar != null)
		{
			appActivity.setSupportActionBar(toolbar);
			if (hideTitle)
			{
				ActionBar actionBar = appActivity.getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayShowTitleEnabled(false);
			}
			Log.i("AppActivity", "Found toolbar");
		}
		else
			Log.i("AppActivity", "Toolbar not found");
		DrawerLayout drawer = (DrawerLayout)findViewByType(document, DrawerLayout.class);
		if (drawer != null)
		{
			setDrawer(drawer);
			Log.i("AppActivity", "Found drawer");
		} else
		{
			Log.i("AppActivity", "Drawer not found");
		}
	}
	// Depth-first search for a view of exactly the given class.
	private View findViewByClass(View view, Class type)
	{
		if (view.getClass() == type)
			return view;
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			for (int c=0; c<count; c++)
			{
				View v = findViewByClass(group.getChildAt(c), type);
				if (v != null) return v;
			}
		}
		return null;
	}
	private DrawerLayout drawer;
	private NavigationView navView;
	/**
	 * The edge of the detected NavigationView. isDrawerOpen, onBackPressed and item selection use
	 * it instead of any gravity the caller passes.
	 */
	private int drawerGravity;
	public void setDrawer(DrawerLayout drawer)
	{
		Log.i("JSAppActivity", "setDrawer called");
		this.drawer = drawer;
		// With null, the drawer-dependent calls return false or do nothing.
		if (drawer != null)
		{
			Log.i("JSAppActivity", "drawer is not null");
			drawer.addDrawerListener(this);
			// DrawerLayout keeps its main content at index 0, so only the child at index 1 is
			// searched for the drawer panel.
			if (drawer.getChildCount() >= 2)
			{
				Log.i("JSAppActivity", "drawer children sufficient");
				View view = findViewByClass(drawer.getChildAt(1), NavigationView.class);
				if (view != null)
				{
					Log.i("JSAppActivity", "NavigationView detected");
					navView = (NavigationView)view;
					navView.setNavigationItemSelectedListener(this);
					DrawerLayout.LayoutParams params = 
						(DrawerLayout.LayoutParams) navView.getLayoutParams();
					// The cast relies on the NavigationView being a direct child of the
					// DrawerLayout, whose LayoutParams carry the gravity. An unset layout_gravity
					// reads as NO_GRAVITY (0) and is treated as START.
					drawerGravity = params.gravity;
					if (drawerGravity == Gravity.NO_GRAVITY) drawerGravity = Gravity.START;
				}
				else
					Log.i("JSAppActivity", "Not a NavigationView");
			}
		}
	}
	@JavascriptInterface
	public boolean isDrawerOpen(int gravity)
	{
		return drawer != null && drawer.isDrawerOpen(drawerGravity); 
	}
	@JavascriptInterface
	public void closeDrawer(final int gravity)
	{
		// @JavascriptInterface methods are called on a WebView thread rather than the UI thread,
		// so the drawer change is posted to the UI thread. The null check runs when the Runnable
		// executes.
		appActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (drawer != null)
						drawer.closeDrawer(gravity);
				}
			});
	}
	@JavascriptInterface
	public void openDrawer(final int gravity)
	{
		appActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (drawer != null) drawer.openDrawer(gravity);
				}
			});
	}
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset)
	{

	}

	@Override
	public void onDrawerOpened(View drawerView)
	{
		hideKeyboard();
		fireEvent("drawerOpened", "{}");
	}

	@Override
	public void onDrawerClosed(View drawerView)
	{
		fireEvent("drawerClosed", "{}");
	}

	@Override
	public void onDrawerStateChanged(int newState)
	{

	}
	@Override
	public boolean onBackPressed()
	{
		// An open drawer consumes the back press by closing; otherwise the base JSActivity
		// decides.
		if (isDrawerOpen(drawerGravity))
		{
			closeDrawer(drawerGravity);
			return true;
		}
		else
			return super.onBackPressed(); 
	}
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		Log.i("JSAppActivity", "NavigationItemSelected");
		int id = item.getItemId();
		// IDs at or above 0x7f000000 belong to the app's own resource package. getResourceName
		// gives "package:id/entry", and the part after '/' is used, so "pkg:id/nav_home" becomes
		// "nav_home". Other IDs fall back to the item's title.
		String resourceName = id >= 0x7f000000 ? appActivity.getResources().getResourceName(id) : null;
		String name;
		if (resourceName == null)
			name = item.getTitle().toString();
		else
			name = resourceName.substring(resourceName.indexOf('/')+1);
		fireEvent("navigationDrawerItemSelected", 
			"{id:'"+name+"'}");
		// Checks the item, records its name for getCheckedNavigationItem and closes the drawer.
		// Returning true lets NavigationView show the item as selected.
		navView.setCheckedItem(id);
		checkedNavItem = name;

		drawer.closeDrawer(drawerGravity);
		return true;
	}
	/**
	 * The name of the item selected last, whether by the user or by setCheckedNavigationItem; null
	 * until either happens.
	 */
	private String checkedNavItem;
	@JavascriptInterface
	public void setCheckedNavigationItem(final String name)
	{
		if (navView == null) return;
		// A name with no matching id resource is ignored. Otherwise the checked state and
		// checkedNavItem are changed together on the UI thread.
		final int id = appActivity.getResources().getIdentifier(name, "id", appActivity.getPackageName());
		if (id > 0)
		{
			appActivity.runOnUiThread(new Runnable(){
				public void run() { navView.setCheckedItem(id);
					checkedNavItem = name; }
				});
		}
	}
	@JavascriptInterface
	public String getCheckedNavigationItem()
	{
		return checkedNavItem;
	}
}
