/*
 * Returns the element count of a java array, a java.util.List or an object that converts to a
 * script array, as an int scope result.
 */
package com.norteren.app.array;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.lang.reflect.Array;
import java.util.List;

import org.mozilla.javascript.NativeArray;

public class Length extends AppObject implements Action {
  
  private LazyField<Action> array;
  
  @SuppressWarnings("rawtypes")
  public Object execute(final Scope scope) {
    Object a = executeIfAction(array, scope);
    if (a == null)
      throw new CommonNode.AppError("The array is null", "array");
    
    int l;
    Object js;

    // The checks run in this order, and javaToJS is called only when the first two fail.
    if (a.getClass().isArray())
      l = Array.getLength(a);

    else if (a instanceof List)
      l = ((List) a).size();

    else if ((js = easy.javaToJS(a)) instanceof NativeArray)
      l = (int) ((NativeArray) js).getLength();

    else {
      debug("Unexpected object type: " + typeOf(a));
      // Anything else, including plain script objects that are not arrays, is an error.
      throw new CommonNode.AppError("Expected an array, got " + typeOf(a),
        "array");
    }
    
    scope.putResult(l);
    if (debug())
      debug("length=" + l);
    return scope.result();
  }

}
