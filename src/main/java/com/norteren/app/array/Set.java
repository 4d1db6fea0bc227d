/*
 * Writes one value into a Java array, a Rhino NativeArray or a java.util.List at a required
 * non-negative index. The written value, not the container, becomes the scope result. The
 * container and the index are checked before the value is evaluated.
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

public class Set extends AppObject implements Action {

    private LazyField<Action> array, index, value;

    @Override
    public Object execute(Scope scope) {
        Object array = executeIfAction(this.array, scope);
        if (array == null)
            throw new CommonNode.AppError("The array is null", "array");
        Integer index = evalToInteger(this.index, null, scope);
        if (index == null)
            throw new CommonNode.AppError("The index is not an integer number", "index");
        if (index < 0)
            throw new CommonNode.AppError("The index is negative: " + index);
        Object value = executeIfAction(this.value, scope, true);
        if (array.getClass().isArray()) {
            // Reflection lets any component type work; it unwraps primitive wrappers and throws if
            // the value does not fit the type or the index is past the end.
            Array.set(array, index, value);
        } else if (array instanceof NativeArray) {
            NativeArray na = (NativeArray) array;
            na.put(index, na, value);
        } else if (array instanceof List) {
            List a = (List) array;
            // List.set replaces an existing element only and cannot grow the list.
            a.set(index, value);
        } else {
            throw new CommonNode.AppError("Not an array: " + typeOf(array));
        }
        scope.putResult(value);
        if (debug()) debug("index=" + index + ", value=" + value);
        return scope.result();
    }

}
