/*
 * Copies a slice of a java array or script array into a new array. The index fields are evaluated
 * and checked before the array null check, so a bad index is reported first. Then one of two
 * branches computes the bounds in the same way and fills either a java array or a script array.
 */
package com.norteren.app.array;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.lang.reflect.Array;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * Returns the slice from fromIndex up to but not including toIndex, as a script array or, with
 * asJavaArray, as a java array: of the same element type for a java array, of Object for a script
 * array.
 */
public class CopyOf extends AppObject implements Action {

  /**
   * fromIndex and toIndex may be absent, giving 0 and the array length; asJavaArray defaults to
   * false.
   */
  private LazyField<Action> fromIndex, toIndex, array, asJavaArray;

  @SuppressWarnings("unchecked")
  public Object execute(final Scope scope) {
    Object a = executeIfAction(array, scope);
    Integer from = (fromIndex == null ? null : evalToInteger(fromIndex, null, scope));
    // A field that is present but evaluates to no integer is an error, not a default.
    if (fromIndex != null && from == null)
      throw new CommonNode.AppError("fromIndex is not an integer number", "fromIndex");
    Integer to = (toIndex == null ? null : evalToInteger(toIndex, null, scope));
    if (toIndex != null && to == null)
      throw new CommonNode.AppError("toIndex is not an integer number", "toIndex");
    if (a == null)
      throw new CommonNode.AppError("The array is null", "array");
    boolean asJava = evalToBoolean(asJavaArray, false, scope);

    Object dest;
    int size;

    if (a.getClass().isArray()) {
      int len = Array.getLength(a);
      int from1 = from == null ? 0 : from;
      int to1 = to == null ? len : to;
      // Example: length 5, fromIndex 1 and no toIndex give to1 = 5 and size = 4, copying elements
      // 1 to 4. fromIndex 3 with toIndex 2 fails here, and toIndex 6 fails on the next check; the
      // messages print the raw values, so an absent bound shows as null.
      if (from1 > to1)
        throw new CommonNode.AppError("fromIndex is greater than toIndex: " +
          from + ">" + to);
      if (to1 > len)
        throw new CommonNode.AppError("toIndex is greater than the array length: " +
          to + ">" + len);
      // from1 equal to to1 gives size 0 and an empty array.
      size = to1 - from1;
      if (asJava) {
        // The component type is kept, so an int[] source yields an int[] copy.
        dest = Array.newInstance(a.getClass().getComponentType(), size);
        System.arraycopy(a, from1, dest, 0, size);
      } else {
        Scriptable na = easy.newArray();
        int i = 0;
        while (from1 < to1) {
          na.put(i, na, Array.get(a, from1));
          from1++; i++;
        }
        dest = na;
      }
    }

    else if (a instanceof NativeArray) {
      NativeArray na = (NativeArray) a;
      // The length property is read as a Double.
      int len = (int) ((Double) na.get("length", na)).doubleValue();
      int from1 = from == null ? 0 : from;
      int to1 = to == null ? len : to;
      if (from1 > to1)
        throw new CommonNode.AppError("fromIndex is greater than toIndex: " +
          from + ">" + to);
      if (to1 > len)
        throw new CommonNode.AppError("toIndex is greater than the array length: " +
          to + ">" + len);
      size = to1 - from1;
      if (asJava) {
        // A script array gives an Object[] copy.
        dest = Array.newInstance(Object.class, size);
        int i = 0;
        while (from1 < to1) {
          Array.set(dest, i, na.get(from1, na));
          from1++; i++;
        }
      } else {
        dest = easy.newArray();
        int i = 0;
        while (from1 < to1) {
          ((Scriptable) dest).put(i, (Scriptable) dest, na.get(from1, na));
          from1++; i++;
        }
      }
    }

    else throw new CommonNode.AppError(
      "Not an array: " + typeOf(a), "array"); 

    scope.putResult(dest);
    if (debug())
      debug("returning an array of " + size + " elements");
    return scope.result();
  }
}
