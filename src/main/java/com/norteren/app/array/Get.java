/*
 * Reads one element by index from a java array, a java.util.List or any object that converts to a
 * script object, and returns it as the scope result.
 */
package com.norteren.app.array;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.lang.reflect.Array;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class Get extends AppObject implements Action {

  private LazyField<Action> array, index;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Object execute(final Scope scope) {
    Object a = executeIfAction(array, scope);
    if (a == null)
      throw new CommonNode.AppError("The array is null", "array");

    Integer i = evalToInteger(index, null, scope);
    // A missing index is an error; the range is not checked here, so java arrays and Lists throw
    // their own out-of-bounds exceptions.
    if (i == null)
      throw new CommonNode.AppError("The index is null", "index");

    Object o = null;

    if (a.getClass().isArray())
      o = Array.get(a, i);
    else if (a instanceof List)
      o = ((List) a).get(i);
    else {
      // Objects of any other type are converted with javaToJS first; only a Scriptable result can
      // be indexed.
      Object js = easy.javaToJS(a);
      if (js instanceof Scriptable) {
        Scriptable s = (Scriptable) js;
        o = s.get(i, s);
      } else {
        debug("Unexpected object type: " + typeOf(a));
        throw new CommonNode.AppError("Expected an array, got " + typeOf(a),
          "array");
      }
    }
    
    scope.putResult(o);
    if (debug())
      debug("index=" + i + ", value=" + o);
    return scope.result();
  }
}
