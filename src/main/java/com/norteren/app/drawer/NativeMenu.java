/*
 * Sets up a material NavigationView and routes its menu selections. setupView inflates the
 * drawer's header, then posts two optional runnables that replay the checked item or check a
 * default one. Each selection passes through the private onItemSelected. For checkable items it
 * broadcasts the id, and it runs the user's onItemSelected action. It then either runs the item's
 * own action or, for checkable items when a container is set, swaps the container's fragment.
 * setDrawer must be called before setupView for the header to be added.
 */
package com.norteren.app.drawer;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;

import com.norteren.ab.easy.EasyFragment;
import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.BooleanValue;
import com.norteren.app.CommonNode;
import com.norteren.app.Drawer;
import com.norteren.app.IdReference;
import com.norteren.app.LayoutSource;
import com.norteren.app.NavigationView;
import com.norteren.app.menu.Item;
import com.norteren.app.view.Reference;

/**
 * NativeMenu wraps com.google.android.material.navigation.NavigationView class.
 * 
 * It adds additional handling of menu items. When menu actions are values and a
 * fragment container is set, the result of a checkable item's action can be:
 * 
 * <ul>
 *   <li> An Integer, used as a layout id for a new fragment
 *   <li> A String, used as a layout name for a new fragment
 *   <li> A Fragment, placed into the container as is
 * </ul>
 */
public class NativeMenu extends NavigationView implements MenuSource {

	/**
	 * Id reference of the FragmentContainerView that checkable items fill; while null, every item
	 * only runs its own action.
	 */
	private Reference fragmentContainer;

	/**
	 * When true, an item's action result becomes a fragment; when false or unset, setContainer
	 * still runs the action but leaves the container as it is.
	 */
	private BooleanValue menuActionsAreValues;
	
	/**
	 * When true, the item that is checked once setup finishes is passed through onItemSelected, so
	 * the screen matches a selection made in the menu definition.
	 */
	private BooleanValue initialSync;
	/**
	 * Item to check and select after setup, used only when no item is checked by then.
	 */
	private IdReference defaultItem;

	/**
	 * Optional action run on every selection, with the MenuItem under "item" and the
	 * NavigationView under "view" in a new scope.
	 */
	private Action onItemSelected;
	
	public void setDrawer(Drawer drawer) {
		this.drawer=drawer;
	}
	
	/**
	 * Supplies the header layout and is closed on each selection through the listener.
	 */
	private Drawer drawer;

	@Override
	public void setupView(View view, Scope scope) {
		super.setupView(view, scope);
		
		// The cast assumes the view is the material NavigationView.
		final com.google.android.material.navigation.NavigationView nv=(com.google.android.material.navigation.NavigationView) view;
		
		if (drawer!=null) {
			LayoutSource headerLayout=drawer.getHeader();
			if (debug()) debug("header="+headerLayout);
			if (headerLayout!=null) {
				// The header's attribute value is resolved as a "layout" resource id; the inflated
				// header then sits at index 0, which the next call sets up.
				nv.inflateHeaderView(easy.getIntRef(headerLayout.getAttributeValue(), "layout"));
				com.norteren.app.View.tryToSetupView
				(nv.getHeaderView(0), easy, scope, true);
				if (debug()) debug("Added a header: "+nv.getHeaderView(0));
			}
		}
		
		Log.i("NativeMenu", "setNavigationItemSelectedListener");
		
		// Both runnables are posted, so they run after setupView returns, in posting order. If an
		// item is checked, the sync replays it and the default runnable then returns. If none is
		// checked, the sync does nothing and the default applies.
		if (initialSync!=null&&initialSync.getBoolean()) {
			nv.post(new Runnable() {
				public void run() {
					if (debug()) debug("initial sync");
					MenuItem item=nv.getCheckedItem();
					if (item!=null) {
						onItemSelected(item, nv);
					}
				}
			});
		}

		if (defaultItem!=null) {
			nv.post(new Runnable() {
				public void run() {
					MenuItem item=nv.getCheckedItem();
					// An item that is already checked wins over the default.
					if (item!=null) return;
					
					int id=defaultItem.getIntRef();
					if (debug()) debug("default item: "+defaultItem.getReference()+", id="+id);
					
					nv.setCheckedItem(id);
					item=nv.getMenu().findItem(id);
					// An id missing from the menu is only logged; the item stays unselected.
					if (item!=null) onItemSelected(item, nv);
					else debug("Menu item not found for "+defaultItem.getReference());
				}
			});
		}
	}
	/**
	 * Announces a selection in two ways. One is a broadcast limited to this app's package,
	 * carrying the item id under "id" and an action of the activity class name plus
	 * ".NavigationDrawer.selectionChanged". The other is an in-app "drawer.selection.changed"
	 * event.
	 */
	private void sendIntent(int id) {
		Intent intent=new Intent(easy.activity.getClass().getName()+".NavigationDrawer.selectionChanged");
		intent.setPackage(easy.context.getPackageName());
		intent.putExtra("id", id);
		easy.context.sendBroadcast(intent);
		easy.events.dispatchEvent("drawer.selection.changed", id);
	}

	
	/**
	 * Runs the item definition's click action and drops its result; ids with no definition are
	 * skipped without error.
	 */
	private void executeMenuItemAction(MenuItem menuItem) {
		int id=menuItem.getItemId();
		Item item=getMenu().getItemForId(id);
		if (item!=null) item.onClick(menuItem);
	}
	
	/**
	 * Runs the action of the menu item and, if menu actions are values, replaces
	 * the content of the fragment container with a fragment made from the result.
	 * 
	 * @param menuItem the selected menu item
	 */
	private void setContainer(MenuItem menuItem) {
		int id=menuItem.getItemId();
		// With no container configured this returns before running the item's action, though
		// callers only come here when one is set.
		if (this.fragmentContainer == null) return;
		int fragmentContainer = this.fragmentContainer.getIntRef();
		
		View view=easy.activity.findViewById(fragmentContainer);
		if (view instanceof FragmentContainerView) {
			FragmentContainerView fragmentContainerView=(FragmentContainerView) view;
			
			Item item=getMenu().getItemForId(id);
			// Unlike executeMenuItemAction, a missing definition is an error here, because a
			// fragment must come from its result.
			if (item==null) {
				throw new CommonNode.AppError("The definition of the menu item is not found for title: "+menuItem.getTitle());
			}
			Object actionResult=item.onClick(menuItem);
			
			// With the flag off, the action has already run and the container is left untouched.
			if (menuActionsAreValues!=null&&menuActionsAreValues.getBoolean()) {
	
				if (actionResult==null) throw new CommonNode.AppError("There is no action for menu item with title "+menuItem.getTitle());
	
				Fragment fragment;
				
				if (actionResult instanceof Integer) {
					/* Layout id is available */
					fragment=new EasyFragment((Integer)actionResult);
				} else if (actionResult instanceof String) {
					/* Layout name is available */
					int layoutId = easy.resources.getIdentifier((String)actionResult, "layout", easy.context.getPackageName());
					// A String result is looked up as a layout resource in the app's package;
					// getIdentifier returns 0 when no such layout exists, which is reported as an
					// error.
					if (layoutId<=0) throw new CommonNode.AppError("Layout not found: "+actionResult);
					fragment=new EasyFragment(layoutId);
				} else if (actionResult instanceof Fragment) {
					fragment=(Fragment)actionResult;
				}
				else throw new CommonNode.AppError("The action result is of wrong type: "+typeOf(actionResult));
				
				if (debug()) debug("Setting a fragment "+fragment);
				// replace drops whatever fragment the container held before.
				easy.activity.getSupportFragmentManager().beginTransaction().replace(fragmentContainer, fragment).commit();
			}

		} else if (view == null)
			throw new CommonNode.AppError(
					"FragmentContainerView with id '"
							+ this.fragmentContainer.getName()
							+ "' not found");

		else
			throw new CommonNode.AppError(
					"FragmentContainerView with id '"
							+ this.fragmentContainer.getName()
							+ "' has wrong type: " + view.getClass().getName());

	}

	/**
	 * Listener entry point. It closes the drawer, which the posted runnables skip, and returns
	 * true so the selection counts as handled.
	 */
	@Override
	public boolean onItemSelected(MenuItem item, MenuEventListener parent, com.google.android.material.navigation.NavigationView nv) {
		if (drawer!=null) drawer.closeDrawers();
		onItemSelected(item, nv);
		return true;
	}


	/**
	 * Steps run in a fixed order: the broadcast for checkable items, then the user action, then
	 * either the item action or the fragment swap.
	 */
	private void onItemSelected(MenuItem item, com.google.android.material.navigation.NavigationView nv) {
		if (debug()) debug("Item selected, title="+item.getTitle());
		if (item.isCheckable()) sendIntent(item.getItemId());

		if (onItemSelected!=null) {
			Scope scope=makeNewScope();
			scope.put("item", item);
			scope.put("view", nv);
			executeBoxed("onItemSelected", onItemSelected, scope);
		}		
		
		// A non-checkable item never changes the container, even when one is configured.
		if (fragmentContainer == null || !item.isCheckable()) {
			executeMenuItemAction(item);
		} else {
			setContainer(item);
		}
	}
}
