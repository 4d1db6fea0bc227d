/*
 * Sets up a drawer layout used as the activity's navigation. setupView links a native menu to this
 * drawer before the base setup runs. It then makes the back key close an open drawer while the
 * view is attached. When the activity toolbar has a view in the activity, setupView also adds an
 * ActionBarDrawerToggle to it. closeDrawers finds the layout by its view id and closes it.
 */
package com.norteren.app;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;

import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.Navigation;
import com.norteren.app.drawer.MenuSource;
import com.norteren.app.drawer.NativeMenu;

public class Drawer extends DrawerLayout implements Navigation {
    private DimensionSource width;
    private LayoutSource header;
    private MenuSource menu;

    @Override
    public void setupView(View view, Scope scope) {
        // Done before super.setupView, so the menu already has its drawer during the base setup.
        if (menu instanceof NativeMenu) {
            ((NativeMenu) menu).setDrawer(this);
        }
        super.setupView(view, scope);
        final androidx.drawerlayout.widget.DrawerLayout drawer =
                (androidx.drawerlayout.widget.DrawerLayout)view;
        // Back closes an open drawer and counts as handled, while the drawer is in the window.
        final Events.Handler backHandler = new Events.Handler() {
            @Override
            public Object onEvent(String name, Object... args) {
                // With no drawer open on either side, returning null leaves the back press to
                // other handlers.
                if (!drawer.isDrawerOpen(GravityCompat.START) && !drawer.isDrawerOpen(GravityCompat.END))
                    return null;
                drawer.closeDrawers();
                return Boolean.TRUE;
            }
        };
        drawer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Added first so that it runs before the other back handlers, and removed on
                // detach so that a drawer no longer in the window takes no back presses.
                easy.events.addFirstHandler("onBackPressed", backHandler);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                easy.events.removeHandler("onBackPressed", backHandler);
            }
        });
        Toolbar toolbar = easy.easyActivity.getToolbar();
        if (toolbar != null) {
            int id = toolbar.getIntViewId();
            // A non-positive id means the toolbar has no usable view id, so no toggle is made.
            if (id > 0) {
                androidx.appcompat.widget.Toolbar tb =
                        (androidx.appcompat.widget.Toolbar) easy.activity.findViewById(id);
                if (tb != null) setupToggle(drawer, tb);
            }
        }
    }

    public LayoutSource getHeader() {
        return header;
    }

    private void setupToggle(final androidx.drawerlayout.widget.DrawerLayout drawerLayout,
                             final androidx.appcompat.widget.Toolbar toolbar) {
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                easy.activity, drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(toggle);
        // syncState sets the indicator to match whether the drawer is open right now.
        toggle.syncState();
        // Lets the toggle react to the home button of the toolbar
        easy.events.addHandler("onMenuItemSelected", new Events.Handler() {
            @Override
            public Object onEvent(String name, Object... args) {
                return toggle.onOptionsItemSelected((MenuItem)args[0]);
            }
        });
    }

    public void closeDrawers() {
        int viewId = getIntViewId();
        androidx.drawerlayout.widget.DrawerLayout dl =
                (androidx.drawerlayout.widget.DrawerLayout)
                        easy.activity.findViewById(viewId);
        // Does nothing when the layout is not in the activity's view tree.
        if (dl != null) dl.closeDrawers();
    }
}
