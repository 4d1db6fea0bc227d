/*
 * Configures an Android ListView after the base setup. It resolves an empty view by id and
 * installs an adapter given either directly or as an Adapter node. It also wires item clicks to an
 * action run in a fresh scope. When the view is detached from its window, an adapter built by an
 * Adapter node is cleaned up.
 */
package com.norteren.app;

import android.widget.ListAdapter;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.list_view.Adapter;

public class ListView extends AbsListView {

  // must return an Adapter instance, Java or JS
  private Action adapter;
  
  // must return a reference to the id of some other view
  private Action emptyView;
  
  private LazyField<Action> onItemClick;

  @Override
  public void setupView(android.view.View view, Scope scope) {
    super.setupView(view, scope);
    
    android.widget.ListView listView = (android.widget.ListView) view;
    
    // The empty view is looked up in the activity, so it must already be in the activity's view
    // tree. An unknown id or a missing view raises an AppError.
    String id = evalToResourceReference(emptyView, null, scope);
    if (id != null) {
      int intId = easy.getIntRef(id, "id");
      if (intId == 0) {
        throw new CommonNode.AppError("The emptyView id not found: " + id, "emptyView");
      }
      android.view.View emptyAndroidView = easy.activity.findViewById(intId);
      if (emptyAndroidView == null) {
        throw new CommonNode.AppError("The emptyView not found for id=" + intId + " (" + id + ")", "emptyView");
      }
      listView.setEmptyView(emptyAndroidView);
    }
    
    Object theAdapter = executeIfAction(adapter, scope);
    
    // A ready ListAdapter is used as is, while an Adapter node creates one for this scope. A null
    // adapter leaves the list without one.
    if (theAdapter instanceof ListAdapter) {
      listView.setAdapter((ListAdapter) theAdapter);
    } else if (theAdapter instanceof Adapter) {
      listView.setAdapter(((Adapter) theAdapter).create(scope));
    } else if (theAdapter != null) {
      throw new CommonNode.AppError("Unexpected type of adapter: " + theAdapter.getClass().getName(), "adapter");
    }
    
    if (onItemClick != null) {
      listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(android.widget.AdapterView<?> adapterView, android.view.View clickedView, int pos, long itemId) {
          // Each click gets its own scope holding the parent, the clicked view under two names,
          // the position, the row id, the adapter object and the item at that position.
          Scope actScope = makeNewScope();
          actScope.put("parent", adapterView);
          actScope.put("_ThisView_", clickedView);
          actScope.put("view", clickedView);
          actScope.put("pos", pos);
          actScope.put("id", itemId);
          actScope.put("adapter", theAdapter);
          actScope.put("item", listView.getAdapter().getItem(pos));
          executeBoxed("ListView.onItemClick", onItemClick.get(), actScope);
        }
      });
    }
    
    view.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {

      @Override
      public void onViewDetachedFromWindow(android.view.View v) {
        // The adapter is read back from the view, so it is whichever one is set at detach time.
        ListAdapter adapter = ((android.widget.ListView) v).getAdapter();
        if (adapter instanceof Adapter.TheListAdapter) {
          ((Adapter.TheListAdapter) adapter).cleanup();
        }
      }

      @Override
      public void onViewAttachedToWindow(android.view.View v) {
      }
    });
  }

}
