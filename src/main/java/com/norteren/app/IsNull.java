/*
 * Evaluates the value field and stores true as the scope result when it yields null, false
 * otherwise, then returns that result.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/**
 * This action returns whether its value is null.
 */
public class IsNull extends AppObject implements Action {

  private LazyField<Action> value;
  
  @Override
  public Object execute(Scope scope) {
    Object obj = executeIfAction(value, scope);
    scope.putResult(obj == null);
    
    if (debug())
      debug("Evaluated to " + scope.result());
    
    return scope.result();
  }

}
