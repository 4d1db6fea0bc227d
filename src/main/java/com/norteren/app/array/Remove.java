/*
 * Removes elements in place from a Rhino NativeArray or a java.util.List and stores that same
 * container as the scope result. Count defaults to 1, and a missing index means the last count
 * elements, so with neither given the last element goes. A negative index is rejected before the
 * type is checked, and Java arrays are refused outright.
 */
package com.norteren.app.array;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.util.List;

import org.mozilla.javascript.NativeArray;

public class Remove extends AppObject implements Action {

    private LazyField<Action> array, count, index;

    @Override
    public Object execute(Scope scope) {
        Object array = executeIfAction(this.array, scope);
        if (array == null)
            throw new CommonNode.AppError("The array is null", "array");
        Integer index = evalToInteger(this.index, null, scope);
        if (index != null && index < 0)
            throw new CommonNode.AppError("The index is negative: " + index);
        Integer count = evalToInteger(this.count, null, scope);
        if (array.getClass().isArray()) {
            throw new CommonNode.AppError("'Remove' not supported for java arrays");
        } else if (array instanceof NativeArray) {
            NativeArray na = (NativeArray) array;
            int length = (int) na.getLength();
            int n = count == null ? 1 : count;
            // With no index the removal starts count slots before the end: length 5 and count 2
            // give start 3.
            int start = index == null ? length - n : index;
            int idx = start + n;
            // Shifts the tail left by n. Setting the length afterwards drops the n leftover slots
            // at the end, or every slot from start on when the count reaches past the end.
            while (idx < length) {
                Object value = na.get(idx, na);
                na.put(idx - n, na, value);
                idx++;
            }
            // Example: length 5, index 1 and count 2 copy slots 3 and 4 down to 1 and 2, then set
            // the length to max(1, 3) = 3.
            na.put("length", na, Math.max(Math.min(start, length), length - n));
        } else if (array instanceof List) {
            List a = (List) array;
            int length = a.size();
            int n = count == null ? 1 : count;
            int start = index == null ? length - n : index;
            // Each removal shifts the later elements down, so removing at the same position n
            // times takes n consecutive elements.
            for (int c = 0; c < n; c++)
                a.remove(start);
        } else {
            throw new CommonNode.AppError("Not an array: " + typeOf(array));
        }
        scope.putResult(array);
        if (debug()) debug("removed index=" + index + ", count=" + count);
        return scope.result();
    }

}
