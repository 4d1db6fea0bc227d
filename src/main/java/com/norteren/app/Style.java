/*
 * Represents a generated style whose resource name is _gen plus the node id. Executing it puts the
 * style's integer resource id in the scope.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class Style
  extends AttrFieldsObject
  implements StyleSource {
  private LazyField<StyleSource> parent;
  private LazyField<List> customAttributes;
  @Override
  public Object execute(Scope scope) {
    scope.putResult(getIntRef());
    return scope.result();
  }
  @Override
  public String getAttributeValue() {
    return "@style/_gen" + getNodeId();
  }
  public int getIntRef() {
    // A node id of 3 resolves @style/_gen3 with the style type.
    return easy.getIntRef(getAttributeValue(), "style");
  }
}
