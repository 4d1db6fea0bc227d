/*
 * Resolves a layout reference by name to the LayoutResource defined in the app tree. It exposes
 * that resource's view, the view's integer id and remote view setup. Each call searches the tree
 * again.
 */
package com.norteren.app;

import android.widget.RemoteViews;

import com.norteren.ab.easy.RemoteRevivable;
import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.State;

/**
 * Reference to a "layout" resource, whose definition is looked up in the app tree by name.
 */
public class LayoutReference extends ResourceReference implements RemoteRevivable, LayoutSource {

  @Override
  public String getType() {
    return "layout";
  }
  
  public View getView() {
    String name = getName(getReference());
    LayoutResource res = easy.app.findFeature(name, LayoutResource.class);
    if (res != null) {
      return res.getView();
    }
    
    if (debug())
      debug("Layout resource definition for name '" + name + "' not found in app tree");
    
    return null;
  }
  
  public int getRootViewId() {
    View view = getView();
    
    if (view != null) {
      return view.getIntViewId();
    }
    // Zero is returned when no layout resource of that name exists.
    return 0;
  }

  @Override
  public void setupRemoteView(RemoteViews view, Scope scope, State state) {
    // Nothing is set up when no resource matches the name.
    LayoutResource res = easy.app.<LayoutResource>findFeature(getName(), LayoutResource.class);
    if (res != null) {
      View vw = res.getView();
      vw.setupRemoteView(view, scope, state);
    }
  }

}
