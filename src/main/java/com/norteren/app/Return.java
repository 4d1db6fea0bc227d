/*
 * Evaluates its value, stores it as the scope result and ends execution by throwing a
 * ReturnException that carries the value, so an enclosing caller has to catch it.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ReturnException;
import com.norteren.ab.easy.Scope;

public class Return extends AppObject implements Action {

  private LazyField<Action> value;

  @Override
  public Object execute(Scope scope) {
    var v = executeIfAction(value, scope);
    if (debug())
      debug("Returning type: " + typeOf(v) + ", value: " + v);
    // The result is stored before the throw, so it stays in the scope for whoever catches the
    // exception.
    scope.putResult(v);
    throw new ReturnException(v);
  }
}
