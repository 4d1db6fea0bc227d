/*
 * Resolves a reference to a menu resource and builds menu listeners for it. When a MenuResource
 * with the same entry name exists in the app tree, the work is handed to Menu.setupMenu with that
 * menu. Otherwise a plain listener only inflates the Android resource and handles no clicks.
 */
package com.norteren.app;

import android.view.MenuInflater;
import android.view.MenuItem;

import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.Scope;
import com.norteren.app.menu.Item;

public class MenuReference extends ResourceReference implements MenuSource {

  @Override
  public String getType() {
    return "menu";
  }
  
  @Override
  public MenuEventListener setupMenu(Scope scope, MenuInvalidator invalidator) {
    int id = getIntRef();
    
    return setupMenu(this, id, scope, invalidator);
  }
  
  public static MenuEventListener setupMenu(AppObject node, int id, Scope scope, MenuInvalidator invalidator) {

    // The resource's entry name from Android resources is the key used to search the app tree.
    MenuResource res = getMenuResource(id, node);
    
    if (res != null)
      return Menu.setupMenu(node, id, res.getMenu(), scope, invalidator);
    else
      return new MenuEventListener() {

        @Override
        public void onPrepare(android.view.Menu menu) {}

        @Override
        public void onCreate(android.view.Menu menu) {
          // This fallback inflates with a context inflater and leaves prepare and selection as
          // no-ops; returning false leaves clicks unhandled.
          new MenuInflater(node.easy.context).inflate(id, menu);
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
          return false;
        }
        
      };
  }
  
  public MenuResource getMenuResource() {
    String res = getName(getReference());
    return easy.app.findFeature(res, MenuResource.class);
  }
  
  public static MenuResource getMenuResource(int id, AppObject node) {
    String resourceName = node.easy.resources.getResourceEntryName(id);
    return node.easy.app.findFeature(resourceName, MenuResource.class);
  }
  
  @Override
  public Item getItemForId(int id) {
    MenuResource menu = getMenuResource();
    // Null is returned when no menu resource by this name exists.
    if (menu != null)
      return menu.getMenu().getItemForId(id);
    
    return null;
  }
}
