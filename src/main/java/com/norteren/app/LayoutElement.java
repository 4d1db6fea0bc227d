/*
 * Base for view nodes that supply their resource strings: a view id taken from the id field or
 * generated, and a generated layout reference.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * The superclass of all kind of views.
 */
public abstract class LayoutElement extends AttrFieldsObject implements LayoutSource, ViewSource, Action {
  
  private StringValue id;

  @Override
  public String getReference() {
    return "@id/" + getViewId();
  }

  @Override
  public String getAttributeValue() {
    return "@layout/_gen" + getIntId();
  }

  public String getViewId() {
    if (id != null) {
      if (!id.isEmpty()) {
	return id.getString();
      }
    }
    // With no id or an empty one, the id is "_gen" followed by the node's integer id.
    return "_gen" + getIntId();
  }

  @Override
  public Object execute(Scope scope) {
    return null;
  }
}
