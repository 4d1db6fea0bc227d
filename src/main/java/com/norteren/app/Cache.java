/*
 * Each execution produces a new JavaScript-visible object that computes a value on the first
 * lookup of a key and then remembers it. Reading any property by name or index runs the onPrepare
 * action with the key in the scope, and whatever the action leaves as the scope result is stored.
 * All lookups of one object share a single scope, and the object ignores writes and deletions.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

/**
 * A simple and memory efficient low level cache
 *
 */
public class Cache extends AppObject implements Action {

    /**
     * An action preparing a value. The action must put the prepared value into
     * the scope
     */
    private LazyField<Action> onPrepare;

    public Object execute(Scope scope) {

        scope.newObject();

        TheCache rv = new TheCache();

        scope.putResult(rv);

        return scope.result();
    }

    /**
     * A JavaScriptable cache storing values in a boxed form, using a
     * map.
     */
    private class TheCache implements Scriptable {

        /**
         * Values by key; index lookups use the decimal string, so get(3) and get("3") share an
         * entry.
         */
        final HashMap<String, Object> data = new HashMap<String, Object>();
        final Scope scope;

        TheCache() {
            // One scope is made per cache and reused for every prepare call, so "key" and the
            // result are overwritten each time.
            scope = makeNewScope();
        }

        private Object prepare(String key) {
            scope.put("key", key);
            executeBoxed("onPrepare", onPrepare.get(), scope);
            Object value = scope.result();
            data.put(key, value);
            return value;
        }

        private Object getValue(String key) {
            Object value = data.get(key);

            // A key whose prepared value is null is not remembered, so it is prepared again on
            // every lookup.
            if (value == null) value = prepare(key);

            if(debug()) debug("getValue key="+key+", returning "+value);


            return value;
        }

        public String getClassName() {
            return "Cache";
        }

        public Object get(String s, Scriptable scriptable) {
            return getValue(s);
        }

        public Object get(int i, Scriptable scriptable) {
            return getValue(""+i);
        }

        /**
         * No ids are listed, so enumerating the object shows nothing even after values are cached.
         */
        public Object[] getIds() {
            return new Object[0];
        }

        public boolean hasInstance(Scriptable scriptable) {
            return scriptable instanceof TheCache;
        }

        public void delete(int i) {

        }

        public void delete(String s) {

        }

        public Object getDefaultValue(Class<?> aClass) {
            return null;
        }

        public Scriptable getParentScope() {
            return null;
        }

        public Scriptable getPrototype() {
            return null;
        }

        public boolean has(int i, Scriptable scriptable) {
            // Every key, by index or by name, is reported present.
            return true;
        }

        public boolean has(String s, Scriptable scriptable) {
            return true;
        }

        public void put(int i, Scriptable scriptable, Object o) {

        }

        public void put(String s, Scriptable scriptable, Object o) {

        }

        public void setParentScope(Scriptable scriptable) {

        }

        public void setPrototype(Scriptable scriptable) {

        }
    }
}
