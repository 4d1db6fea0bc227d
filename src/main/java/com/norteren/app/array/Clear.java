/*
 * Empties a script array in place by setting its length to 0 and returns that same array as the
 * result.
 */
package com.norteren.app.array;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import org.mozilla.javascript.NativeArray;

public class Clear extends AppObject implements Action {
  
  private LazyField<Action> array;
  
  public Object execute(final Scope scope) {
    Object a = executeIfAction(array, scope);
    if (a == null)
      throw new CommonNode.AppError("The array is null", "array");
    
    // Only NativeArray is accepted; java arrays and Lists both end in an error.
    if (a.getClass().isArray())
      throw new CommonNode.AppError("Java arrays are not supported", "array");

    if (!(a instanceof NativeArray))
      throw new CommonNode.AppError ("Expected an array, got " + typeOf(a), "array");

    NativeArray na = (NativeArray) a;
    // Writing length 0 drops all elements, so references held elsewhere also see the array empty.
    na.put("length", na, 0);
    
    scope.putResult(a);
    if (debug())
      debug("array is cleared");
    return scope.result();
  }
}
