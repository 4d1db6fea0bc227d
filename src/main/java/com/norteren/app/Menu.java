/*
 * Connects a menu defined in the app tree to Android's menu callbacks. The listener returned by
 * setupMenu inflates the generated menu resource, then binds each Item node to the native item
 * with the same id. Its onPrepare walks native items and submenus so matching nodes can update,
 * and onItemSelected forwards a click to the node for that id. The static overload inflates, binds
 * and runs one prepare pass at once, without an invalidator. The resource id comes from a
 * generated "@menu/_gen" name resolved through easy.
 */
package com.norteren.app;

import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.Scope;
import com.norteren.app.menu.Element;
import com.norteren.app.menu.Item;

/**
 * A menu defined in the app tree by a list of menu elements.
 * 
 * @see com.norteren.app.menu.Item
 */
public class Menu extends AppObject implements MenuSource {
  
  private LazyField<List> items; // com.norteren.app.menu.Element
  
  @Override
  public void setup(Easy easy) {
    super.setup(easy);
    
    if (debug())
      debug("Setup");
  }

  /**
   * Creates the listener that inflates, prepares and handles this menu.
   * 
   * @return The listener.
   */
  @Override
  public MenuEventListener setupMenu(Scope scope, MenuInvalidator invalidator) {
    int menuId = getIntRef();
    
    if (debug())
      debug("SetupMenu");

    return setupMenu(this, menuId, this, scope, invalidator);
  }
  
  public static MenuEventListener setupMenu(AppObject node, int menuId, Menu menu, Scope scope, MenuInvalidator invalidator) {
    
    return new MenuEventListener() {

      @Override
      public void onCreate(android.view.Menu nativeMenu) {
        Log.i("Menu", "onCreate");
        
        // Inflates with the activity's inflater when an activity is present, otherwise with a new
        // inflater built from the context.
        if (node.easy.activity != null)
          node.easy.activity.getMenuInflater().inflate(menuId, nativeMenu);
        else
          new MenuInflater(node.easy.context).inflate(menuId, nativeMenu);
        
        if (node.debug()) {
          node.debug("Inflated the menu");
        }
        
        // Binding must follow inflation, because it looks up native items by id in the freshly
        // inflated menu.
        menu.setupMenuElement(menu, nativeMenu, scope, invalidator);
      }
      
      @Override
      public void onPrepare(android.view.Menu nativeMenu) {
        Log.i("Menu", "onPrepare");
        
        if (node.debug()) {
          node.debug("Prepare the menu");
        }
        for (int i = 0, length = nativeMenu.size(); i < length; i++) {
          MenuItem item = nativeMenu.getItem(i);
          int id = item.getItemId();
          
          // Items whose id is zero or less are skipped for lookup, but their submenus are still
          // walked.
          if (id > 0) {
            if (menu != null) {
              Item menuEl = menu.getItemForId(id);
              if (menuEl != null) {
                menuEl.onPrepare(item, invalidator);
              }
            }
          }
          // Recursion handles nested submenus, so items at any depth are prepared.
          if (item.hasSubMenu())
            onPrepare(item.getSubMenu());
        }
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        if (node.debug()) {
          node.debug("Item clicked");
        }
        int id = item.getItemId();
        
        if (id > 0) {
          if (menu != null) {
            Item menuEl = menu.getItemForId(id);
            if (menuEl != null) {
              Object result = menuEl.onClick(item);
              // Only a Boolean TRUE from the node's click handler marks the event as consumed. Any
              // other result, including null, returns false.
              if (Boolean.TRUE.equals(result)) {
                return true;
              }
            } else {
              if (node.debug()) {
                node.debug("Item not found for id=" + id);
              }
            }
          }
        } else {
          if (node.debug()) {
            node.debug("Item does not have an id");
          }
        }
        
        return false;
      }
      
    };

  }

  public static void setupMenu(AppObject node, int menuId, android.view.Menu nativeMenu, Menu menu, Scope scope) {
    
    if (node.easy.activity != null)
      node.easy.activity.getMenuInflater().inflate(menuId, nativeMenu);
    else
      new MenuInflater(node.easy.context).inflate(menuId, nativeMenu);
    
    if (node.debug()) {
      node.debug("Inflated the menu");
    }
    
    menu.setupMenuElement(menu, nativeMenu, scope, null);
    
    // A separate listener is built here only to run one prepare pass over the inflated menu.
    setupMenu(node, menuId, menu, scope, null).onPrepare(nativeMenu);
  }

  /**
   * Sets up each item of this menu against its counterpart in the inflated native menu.
   * 
   * @param menuNative
   *          The inflated native menu.
   */
  public void setupMenuElement(AppObject node, android.view.Menu menuNative, Scope scope,
      MenuInvalidator invalidator) {
    // Returning false from the visitor keeps the walk going over all items, and entries that are
    // not Items are skipped.
    items.get().visitItems(new List.ListItemVisitor() {

      @Override
      public boolean visit(Object object, int index, List list) {
        if (object instanceof Item) {
          Item item = (Item) object;
          // Matches each element to its native item by its Android id. findItem returns null when
          // no native item has that id.
          MenuItem menuItem = menuNative.findItem(item.getIntRef());
          item.setupMenuElement(Menu.this, menuNative, menuItem, scope, invalidator);
        }
        return false;
      }
    });
  }

  @Override
  public Item getItemForId(int id) {
    List list = items.get();
    for (int i = 0, len = list.length(); i < len; i++) {
      // Every entry must be an Element or the cast fails. The first element that returns a
      // non-null Item wins, searching in list order.
      Element el = (Element) list.get(i);
      Item item = el.getItemForId(id);
      if (item != null) {
        return item;
      }
    }
    return null;
  }

  /**
   * @return Resource id.
   */
  @Override
  public Object execute(Scope scope) {
    scope.putResult(getIntRef());
    return scope.result();
  }
  
  @Override
  public String getAttributeValue() {
    // The name is built from the node id, so node 12 yields "@menu/_gen12", which getIntRef
    // resolves to an Android resource id.
    return "@menu/_gen" + getNodeId();
  }

  @Override
  public int getIntRef() {
    return easy.getIntRef(getAttributeValue(), "menu");
  }
  
  public boolean hasItem(Item item) {
    // True only when looking up the item's own id in this menu returns that very instance.
    return item == getItemForId(item.getIntRef());
  }

  public boolean canUpdate() {
    return true;
  }
}
