/*
 * Sets up a Material NavigationView from a menu source. The listener created by setupMenu receives
 * onCreate and then onPrepare on the navigation view's menu. Item selections are routed back to
 * that same listener. Without a menu, only log entries are written.
 */
package com.norteren.app;

import android.util.Log;
import android.view.MenuItem;

import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.Scope;

public class NavigationView extends FrameLayout {
  
  private MenuSource menu;
  
  public MenuSource getMenu() {
    return menu;
  }

  @Override
  public void setupView(android.view.View view, Scope scope) {
    super.setupView(view, scope);
    
    if (menu != null) {
      com.google.android.material.navigation.NavigationView navigationView = (com.google.android.material.navigation.NavigationView) view;

      // A one-element array lets the invalidator lambda reach the listener before it is assigned;
      // each invalidation reruns onPrepare on the navigation view's current menu.
      final MenuEventListener[] listener = new MenuEventListener[1];
      Log.i("NavigationView", "menu.setupMenu()");
      listener[0] = menu.setupMenu(scope, (theMenu) -> {
        Log.i("NavigationView", "invalidator called");
      
        listener[0].onPrepare(navigationView.getMenu());
      
        if (debug())
          debug("Menu invalidated");
      });
      
      android.view.Menu ml = navigationView.getMenu();
      
      listener[0].onCreate(ml);
      listener[0].onPrepare(ml);
      
      navigationView.setNavigationItemSelectedListener((menuItem) -> onItemSelected(menuItem, listener[0], navigationView));
      
      Log.i("NavigationView", "setNavigationItemSelectedListener " + listener[0]);
    } else {
      Log.i("NavigationView", "No menu provided");
      
      if (debug())
        debug("No menu provided");
    }
  }
  
    public boolean onItemSelected(MenuItem menuItem, MenuEventListener listener, com.google.android.material.navigation.NavigationView view) {
      Log.i("NavigationView", "onItemSelected");
      return listener.onItemSelected(menuItem);
    }
  }
