/*
 * Evaluates the object field and runs the action once per element, each time putting the current
 * key under _key_ and the element under _item_ in the caller's scope first. Script objects, Java
 * arrays, Maps and Collections are supported. A null or undefined object is only logged, and any
 * other type raises an AppError. Every iteration writes into the same scope object, and the method
 * returns scope.result().
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

public class ForEach extends AppObject implements Action {
    private LazyField<Action> object;
    public static final String KEY = "_key_";
    public static final String ITEM = "_item_";
    private LazyField<Action> action;

    @Override
    public Object execute(Scope scope) {
        final Object o = executeIfAction(object, scope);
        if (o == null) {
            if (debug()) debug("The object is null");
        } else if (!isDefined(o)) {
            if (debug()) debug("The object is undefined");

        } else if (o instanceof Scriptable) {

            Scriptable s = (Scriptable) o;
            Object[] ids = s.getIds();

            // With no ids the action never runs, and the scope's result is returned unchanged.
            if (ids == null || ids.length == 0) {
                if (debug()) debug("No items, object=" + o);

            } else {
                if (debug()) debug(ids.length + " items, object=" + o);
                for (int i = 0; i < ids.length; i++) {
                    Object key = ids[i];
                    scope.put(KEY, key);

                    Object item = null;

                    // Numeric ids are array-like indexes and are read with the int overload of
                    // get, while other ids are looked up by their string form. For a script array
                    // [a, b], getIds gives 0 and 1, which are read as get(0) and get(1).
                    if (key instanceof Number) {
                        int index = ((Number) key).intValue();
                        item = s.get(index, s);
                        if (debug()) debug("key=" + index + ", item=" + item);
                        scope.put(ITEM, item);

                    } else {
                        String k = key.toString();
                        item = s.get(k, s);
                        if (debug()) debug("key=" + k + ", item=" + item);
                        scope.put(ITEM, item);
                    }

                    easy.execute(action, scope);
                }
            }
        } else if (o.getClass().isArray()) {
            // java.lang.reflect.Array also reads primitive arrays, so the elements of an int[]
            // come back boxed as Integer.
            final int length = Array.getLength(o);
            if (length == 0) {
                if (debug()) debug("No items, object=" + o);
            } else {
                if (debug()) debug(length + " items, object=" + o);
                for (int key = 0; key < length; key++) {
                    final Object item = Array.get(o, key);
                    if (debug()) debug("key=" + key + ", item=" + item);
                    scope.put(KEY, key);
                    scope.put(ITEM, item);
                    easy.execute(action, scope);
                }
            }
        } else if (o instanceof Map) {
            final Map m = (Map) o;
            if (m.isEmpty()) {
                if (debug()) debug("No items, object=" + o);
            } else {
                // Keys are visited in the map's keySet iteration order, and each item is fetched
                // again with get(key).
                for (java.lang.Object key: m.keySet()) {
                    final Object item = m.get(key);
                    if (debug()) debug("key=" + key + ", item=" + item);
                    scope.put(KEY, key);
                    scope.put(ITEM, item);
                    easy.execute(action, scope);
                }
            }
        } else if (o instanceof Collection) {
            final Collection c = (Collection) o;
            if (c.isEmpty()) {
                if (debug()) debug("No items, object=" + o);
            } else {
                // Collections have no keys, so a counter starting at 0 stands in for one and
                // follows iterator order: ["x", "y"] gives keys 0 and 1.
                int key = 0;
                for (Object item: c) {
                    if (debug()) debug("key=" + key + ", item=" + item);
                    scope.put(KEY, key);
                    scope.put(ITEM, item);
                    easy.execute(action, scope);
                    key ++;
                }
            }
        } else throw new CommonNode.AppError("Wrong object type: " + typeOf(o), "object");

        return scope.result();
    }
}
