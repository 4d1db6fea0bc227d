/*
 * Logical OR over two actions that must each evaluate to a boolean; a missing or non-boolean value
 * raises AppError naming the argument.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class Or extends AppObject implements Action {

  private LazyField<Action> a;
  private LazyField<Action> b;

  @Override
  public Object execute(Scope scope) {
    var aValue = evalToBoolean(a, null, scope);
    if (aValue == null)
      throw new AppError("Invalid argument", "a");
    // Short-circuits, so b is never evaluated and never checked when a is true.
    if (aValue) {
      scope.putResult(true);
    } else {
      var bValue = evalToBoolean(b, null, scope);
      if (bValue == null)
        throw new AppError("Invalid argument", "b");
      scope.putResult(bValue);
    }
    return scope.result();
  }
}
