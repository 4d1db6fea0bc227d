/*
 * Evaluates its value and puts the logical negation into the scope as the result. Null, undefined,
 * false, zero and the empty string count as false and give true; any other object gives false.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class Not extends AppObject implements Action {

  private LazyField<Action> value;

  @Override
  public Object execute(Scope scope) {
    var v = executeIfAction(value, scope);
    Boolean b = false;
    if (v != null && isDefined(v)) {
      if (v instanceof Boolean bo) {
        b = bo;
      } else {
        if (v instanceof Number n) {
          // Numbers are truncated to int first, so 0.5 counts as zero, b stays false and the
          // result is true.
          b = n.intValue() != 0;
        } else {
          if (v instanceof String s) {
            b = s.length() != 0;
          } else {
            b = true;
          }
        }
      }
    }
    b = !b;
    if (debug()) {
      debug("result: " + b);
    }
    scope.putResult(b);
    return scope.result();
  }
}
