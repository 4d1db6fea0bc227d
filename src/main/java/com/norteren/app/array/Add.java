/*
 * Inserts a value into a script array or java.util.List at an index, or appends it when no index
 * is given, and returns the inserted value.
 */
package com.norteren.app.array;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.util.List;

import org.mozilla.javascript.NativeArray;

public class Add extends AppObject implements Action {

  private LazyField<Action> array, index, value;

  @SuppressWarnings("unchecked")
  public Object execute(final Scope scope) {
    Object a = executeIfAction(array, scope);
    if (a == null)
      throw new CommonNode.AppError("The array is null", "array");

    Integer i = evalToInteger(index, null, scope);
    if (i != null && i < 0)
      throw new CommonNode.AppError("The index is negative: " + i);

    // Evaluated before the type checks, so any side effects of evaluating the value happen even
    // when the insert is refused.
    Object v = executeIfAction(value, scope, true);

    if (a.getClass().isArray())
      throw new CommonNode.AppError("'Add' not supported for java arrays");
    else if (a instanceof NativeArray) {
      NativeArray na = (NativeArray) a;
      int size = (int) na.getLength();      
      int pos = i == null ? size : i;
      // Clamping: size 3 and index 5 give pos 3, an append. Shifting from the end keeps each
      // element from being overwritten before it moves: [a,b,c] with pos 1 becomes [a,v,b,c].
      if (pos > size) pos = size;
      // shift the tail one slot to the right
      for (int k = size; k > pos; k--)
        na.put(k, na, na.get(k-1, na));
      na.put(pos, na, v);
    }

    else if (a instanceof List) {
      @SuppressWarnings("rawtypes")
      List l = (List) a;
      int size = l.size();
      int pos = i == null ? size : i;
      if (pos > size) pos = size;
      l.add(pos, v);
    }

    else throw new CommonNode.AppError("Not an array: " + typeOf(a));

    // The result is the inserted value, not the array.
    scope.putResult(v);
    if (debug())
      debug("index=" + i + ", value=" + v);
    return scope.result();
  }
}
