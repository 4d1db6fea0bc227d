/*
 * Wires a Material navigation bar to a menu definition. Every selection, whether a user click or
 * the optional initial sync, goes through onItemSelected. That method runs the configured action,
 * then either swaps a fragment into the configured container or runs the menu item's own click
 * action, and finally dispatches a named event. When the menu can update, a MenuItemUpdated
 * handler copies item changes onto the matching rendered MenuItem; setupView installs both
 * listeners.
 */
package com.norteren.app.material;

import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;

import com.norteren.ab.easy.EasyFragment;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.BooleanValue;
import com.norteren.app.FrameLayout;
import com.norteren.app.Menu;
import com.norteren.app.MenuReference;
import com.norteren.app.MenuResource;
import com.norteren.app.MenuSource;
import com.norteren.app.StringValue;
import com.norteren.app.activity.Navigation;
import com.norteren.app.material.navigation_bar_view.LabelVisibilityMode;
import com.norteren.app.menu.Item;
import com.norteren.app.view.Reference;

public abstract class NavigationBarView extends FrameLayout implements Navigation {

    /**
     * Id reference of a FragmentContainerView; when set, selections go through setContainer
     * instead of executeMenuItemAction.
     */
    private Reference fragmentContainer;
    private MenuSource menu;
    private LabelVisibilityMode labelVisibilityMode;
    /**
     * When true, the value returned by a menu item's click action is turned into a fragment;
     * otherwise the action runs only for its effects.
     */
    private BooleanValue menuActionsAreValues;
    private Action onItemSelected;
    private StringValue eventName;
    /**
     * When true, the item already selected at setup is replayed through onItemSelected.
     */
    private BooleanValue initialSync;

    public MenuSource getMenu() {
        return menu;
    }

    @Override
    public void setupView(View view, Scope scope) {
        super.setupView(view, scope);
        // The view must be the Material NavigationBarView; any other view type fails this cast.
        final com.google.android.material.navigation.NavigationBarView navView =
                (com.google.android.material.navigation.NavigationBarView) view;
        navView.setOnItemSelectedListener(new com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                if (debug()) debug("Item clicked, title=" + item.getTitle());
                onItemSelected(navView, item);
                // Returning true tells Material to show the clicked item as selected.
                return true;
            }
        });
        // Resolved once here; the handler below keeps this menu and ignores updates to items it
        // does not hold.
        Menu theMenu = getMenuNode();
        if (theMenu != null && theMenu.canUpdate()) {
            easy.events.addHandler("MenuItemUpdated", new Events.Handler() {
                @Override
                public Object onEvent(String type, Object... parameters) {
                    // The event carries the item, then a property name as a String, then its new
                    // value.
                    Item item = (Item) parameters[0];
                    if (theMenu.hasItem(item)) {
                        MenuItem menuItem = navView.getMenu().findItem(item.getIntRef());
                        if (menuItem != null) {
                            item.update(menuItem, (String) parameters[1], parameters[2]);
                        }
                    }
                    return null;
                }
            });
        }
        if (initialSync != null && initialSync.getBoolean()) {
            // Posting runs the check later on the view's message queue, after setupView has
            // returned.
            navView.post(new Runnable() {
                @Override
                public void run() {
                    if (debug()) debug("initial sync");
                    int id = navView.getSelectedItemId();
                    // An id of 0 is treated as no selection, so nothing is replayed.
                    if (id != 0) {
                        MenuItem item = navView.getMenu().findItem(id);
                        onItemSelected(navView, item);
                    }
                }
            });
        }
    }

    /**
     * The user action runs first and the event is sent last. With a container set, setContainer
     * calls the item's onClick itself, so executeMenuItemAction is skipped and the item action
     * runs once.
     */
    private void onItemSelected(final com.google.android.material.navigation.NavigationBarView navView,
                                MenuItem item) {
        if (onItemSelected != null) {
            Scope scope = makeNewScope();
            scope.put("item", item);
            scope.put("view", navView);
            executeBoxed("onItemSelected", onItemSelected, scope);
        }
        if (fragmentContainer != null) {
            setContainer(item);
        } else {
            executeMenuItemAction(item);
        }
        if (eventName != null) {
            // getResourceName returns the form package:type/entry, so the split keeps the entry;
            // an item declared with id home yields the parameter home.
            Object[] parameters = new Object[]{
                    easy.resources.getResourceName(item.getItemId()).split("/")[1]
            };
            easy.events.dispatchEvent(eventName.getString(), parameters);
        }
    }

    private void setContainer(MenuItem item) {
        int itemId = item.getItemId();
        if (fragmentContainer == null) {
            return;
        }
        int id = fragmentContainer.getIntRef();
        View view = easy.activity.findViewById(id);
        if (view instanceof FragmentContainerView) {
            FragmentContainerView container = (FragmentContainerView) view;
            Item menuItem = getMenu().getItemForId(itemId);
            if (menuItem == null) {
                reportProblem("The definition of the menu item is not found for title: " + item.getTitle());
                return;
            }
            // The click action always runs here; its return value is used only when
            // menuActionsAreValues is true.
            Object action = menuItem.onClick(item);
            if (menuActionsAreValues != null && menuActionsAreValues.getBoolean()) {
                if (action == null) {
                    reportProblem("There is no action for menu item with title " + item.getTitle());
                    return;
                }
                Fragment fragment;
                // An Integer is taken as a layout resource id, a String as a layout name looked up
                // in the app package, and a Fragment is used as is; any other type is reported and
                // the container is left unchanged.
                if (action instanceof Integer) {
                    fragment = new EasyFragment((int) action);
                } else if (action instanceof String) {
                    int res = easy.resources.getIdentifier((String) action, "layout",
                            easy.context.getPackageName());
                    if (res > 0) {
                        fragment = new EasyFragment(res);
                    } else {
                        reportProblem("Layout not found: " + action);
                        return;
                    }
                } else if (action instanceof Fragment) {
                    fragment = (Fragment) action;
                } else {
                    reportProblem("Cannot set a fragment, the action result is of wrong type: " + typeOf(action));
                    return;
                }
                if (fragment != null) {
                    if (debug()) debug("Setting a fragment " + fragment);
                    // replace removes the fragments currently added to that container, so
                    // switching items swaps one fragment for the next.
                    easy.activity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(id, fragment)
                            .commit();
                }
            }
        } else {
            if (view == null) {
                reportProblem("FragmentContainerView with id '" + fragmentContainer.getName() + "' not found");
            } else {
                reportProblem("FragmentContainerView with id '" + fragmentContainer.getName() + "' has wrong type: "
                        + view.getClass().getName());
            }
        }
    }

    private void reportProblem(String message) {
        easy.console.log(message);
    }

    private void executeMenuItemAction(MenuItem item) {
        int itemId = item.getItemId();
        Item menuItem = getMenu().getItemForId(itemId);
        if (menuItem != null) {
            menuItem.onClick(item);
        }
    }

    /**
     * A MenuReference is resolved by name to a MenuResource feature; if that feature is not found,
     * or the source is of another kind, null is returned and no update handler is installed.
     */
    private Menu getMenuNode() {
        Menu resultMenu = null;
        if (menu instanceof Menu) {
            resultMenu = (Menu) menu;
        } else if (menu instanceof MenuReference) {
            String name = ((MenuReference) menu).getName();
            MenuResource resource = easy.findFeature(name, MenuResource.class);
            if (resource != null) {
                return resource.getMenu();
            }
        }
        return resultMenu;
    }

}
