/*
 * Stands for a generated color resource whose name comes from the node's integer id. When
 * executed, it resolves to that resource's integer id.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

public class StateListColor extends AppObject
  implements Action, DirectColorSource, ResourceReferenceProvider {
  
  // A list of colors to be selected when the view changes its state.
  private LazyField<ColorSelectorList> items;

  public String getResourceName() {
    return "_gen" + getIntId();
  }
  
  @Override
  public String getReference() {
    return "@color/" + getResourceName();
  }

  @Override
  public String getAttributeValue() {
    return getReference();
  }
  
  @Override
  public Object execute(Scope scope) {
    // The reference is resolved with the color type, and the Integer obtained becomes the scope
    // result.
    Integer colorRef = easy.getIntRef(getReference(), "color");
    scope.putResult(colorRef);
    return scope.result();
  }
}
