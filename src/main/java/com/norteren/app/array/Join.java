/*
 * Joins the elements of a script array or java array into one string with a separator, falling
 * back to a default string when the array is null or undefined.
 */
package com.norteren.app.array;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.lang.reflect.Array;

import org.mozilla.javascript.NativeArray;

public class Join extends AppObject implements Action {

  private LazyField<Action> array, separator, defaultValue;

  @SuppressWarnings("unchecked")
  public Object execute(final Scope scope) {
    Object src = executeIfAction(array, scope);
    String result;

    if (src == null || !isDefined(src)) {
      // defaultValue itself defaults to the empty string.
      result = evalToString(defaultValue, "", scope);
      if (debug())
        debug("The array is null or undefined, use defaultValue");
    }

    else {
      // The separator defaults to a comma.
      String sep = evalToString(separator, ",", scope);

      if (src instanceof NativeArray) {
        Object o;
        StringBuilder b = new StringBuilder();
        NativeArray a = (NativeArray) src;
        int size = a.size();
        for (int i = 0; i < size; i++) {
          o = a.get(i, a);
          // null and undefined elements are written as the words null and undefined: ["a", null,
          // "b"] with separator - gives a-null-b.
          if (o == null)
            o = "null";
          else if (!isDefined(o))
            o = "undefined";
          // The separator goes before every element except the first, so an empty array joins to
          // the empty string rather than to the default.
          if (i != 0) b.append(sep);
          b.append(o.toString());
        }
        result = b.toString();
      }

      else if (src.getClass().isArray()) {
        Object o;
        StringBuilder b = new StringBuilder();
        int size = Array.getLength(src);
        for (int i = 0; i < size; i++) {
          o = Array.get(src, i);
          if (o == null)
            o = "null";
          else if (!isDefined(o))
            o = "undefined";
          if (i != 0) b.append(sep);
          b.append(o.toString());
        }
        result = b.toString();
      }

      else throw new CommonNode.AppError("Wrong type for the array: " + typeOf(src),
        "array");
    }

    scope.putResult(result);
    if (debug())
      debug("result: " + result);
    return scope.result();
  }

}
