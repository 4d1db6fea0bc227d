/*
 * Wraps a Rhino NativeObject as a variable scope for evaluating scripts. The first constructor
 * makes a fresh global when easy has none yet, and otherwise a child object of the global; the
 * other two constructors give the new object a prototype, so names it lacks are looked up there.
 * Every scope stores itself under "_scope_". evaluate runs script text in the Rhino context bound
 * to the current thread and stores the outcome under RESULT, which result, booleanResult and
 * removeResult then read or remove.
 */
package com.norteren.ab.easy;

import android.util.Log;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class Scope {

    public TheContext cx() { return TheContext.cx(); }

    public final Easy easy;
    private final NativeObject data;
    public static final String RESULT = "_result_";

    public Scope(final Easy easy) {
        this.easy = easy;
        // With no global yet, this scope becomes the root: newGlobal builds it on the context's
        // standard scope.
        Scope global = easy.getGlobal();
        if(global == null) {
            Log.i("Scope", "Create new global!");
            data = (NativeObject) cx().newGlobal();
        }
        else data = global.newObject();
        init();
    }

    public Scope(final Easy easy, Scope prototype) {
        this.easy = easy;
        // Dereferences easy's global, so a global scope must already exist.
        data = easy.getGlobal().newObject();
        data.setPrototype(prototype.data);
        init();
    }

    public Scope(final Easy easy, Scriptable prototype) {
        this.easy = easy;
        data = easy.getGlobal().newObject();
        data.setPrototype(prototype);
        init();
    }

    private void init() {
        // Lets script code reach this Java Scope object by name.
        put("_scope_", this);
    }

    public Scriptable toScriptable() {
        return data;
    }

    public Object get(String name) {
        return NativeObject.getProperty(data, name);
    }

    public void put(String name, Object value) {
        NativeObject.putProperty(data, name, value);
    }

    public NativeObject newObject() {
        // The new object is created in this scope and gets it as its parent scope, so its lookups
        // resolve through this scope.
        NativeObject to = (NativeObject) cx().newObject(data);
        to.setParentScope(data);
        return to;
    }

    public NativeArray newArray() {
        return (NativeArray) cx().newArray(data, 0);
    }

    public Object evaluate(String expr, String name) {
        Object result = cx().evaluateString(data, expr, name, 1, null);
        // The value is stored under RESULT and then read back from the scope, so result() returns
        // it until it is overwritten or removed.
        data.put(RESULT, data, result);
        return data.get(RESULT, data);
    }

    public boolean has(String name) {
        return data.has(name, data);
    }

    public void putResult(Object result) {
        put(RESULT, result);
    }

    public Object result() {
        return get(RESULT);
    }

    public boolean booleanResult() {
        Object result = result();
        // Anything other than a Boolean gives false, including a missing result, which comes back
        // as NOT_FOUND.
        if(result instanceof Boolean) return (Boolean) result;
        else return false;
    }

    public void removeResult() {
        data.delete(RESULT);
    }

    /**
     * Copies only the ids the other scope lists through getIds, not its prototype's properties;
     * names already here are overwritten.
     */
    public void copyFrom(Scope scope) {
        Scriptable from = scope.data;
        Object ids[] = from.getIds();
        if(ids != null) {
            for (int i = 0; i < ids.length; i++) {
                String key = ids[i].toString();
                Object value = from.get(key, from);
                data.put(key, data, value);
            }
        }
    }

    public String dump() {
        StringBuilder sb = new StringBuilder();
        // Walks the parent-scope chain, not the prototype chain, and flags which level is the
        // standard scope and which is the global.
        for(Scriptable scope = data; scope != null; scope = scope.getParentScope()) {
            sb.append("** Type: " + scope.getClass().getName() +
                    ", className=" + scope.getClassName() +
                    ", standard=" + (scope == cx().getStandardScope()) +
                    ", global=" + (scope == easy.getGlobal().data) +
                    "\n");
            // Only string ids are printed; numeric index ids are skipped.
            for(Object idObj: scope.getIds()) {
                if(idObj instanceof String) {
                    String name = (String) idObj;
                    Object value = scope.get(name, scope);
                    sb.append(name + ": ");
                    // String values are quoted to tell them apart from other values with the same
                    // text.
                    if(value instanceof String) sb.append("'" + value + "'");
                    else sb.append("" + value);
                    sb.append("\n");
                }
            }
            sb.append("Parent:\n");
        }
        return sb.toString();
    }
}
