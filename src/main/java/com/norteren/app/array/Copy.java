/*
 * Copies every element of a script array into a destination array, reusing and emptying the given
 * destination or creating a new one when none is given, and returns the destination.
 */
package com.norteren.app.array;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import org.mozilla.javascript.Scriptable;

public class Copy extends AppObject implements Action {

  private LazyField<Action> source, destination;

  @SuppressWarnings("unchecked")
  public Object execute(final Scope scope) {
    Object src = executeIfAction(source, scope);
    if (src == null)
      throw new CommonNode.AppError("The source is null", "source");

    Scriptable dest = (Scriptable) executeIfAction(destination, scope);
    if (dest == null)
      dest = easy.newArray();
    else dest.put("length", dest, 0);

    if (src.getClass().isArray())
      throw new CommonNode.AppError("Java arrays are not supported", "src");

    else if (src instanceof Scriptable) {
      Scriptable a = (Scriptable) src;
      // The length property is read as a Double.
      int size = (int) (double) (Double) a.get("length", a);
      for (int i = 0; i < size; i++)
        dest.put(i, dest, a.get(i, a));
    }

    else throw new CommonNode.AppError("Expected an array, got " + typeOf(src),
      "source");

    scope.putResult(dest);
    if (debug())
      debug("copied " + dest.get("length", dest) + " elements");
    return scope.result();
  }

}
