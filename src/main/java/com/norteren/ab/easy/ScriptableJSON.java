/*
 * Exposes an org.json JSONObject or JSONArray to Rhino as a read-only Scriptable. Only a named
 * lookup on a wrapped object reads data: an index lookup returns null, and a named lookup on an
 * array wrapper returns NOT_FOUND. has is false, writes and deletes do nothing, there is no
 * prototype or parent, and there are no ids.
 */
package com.norteren.ab.easy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

@SuppressWarnings("unused")
public class ScriptableJSON implements Scriptable {

    private Object data;
    private JSONObject object;
    private org.json.JSONArray array;

    public ScriptableJSON(Object data) {
        this.data = data;
        // Any other type throws an Error, so callers must pass one of the two JSON types.
        if(data instanceof JSONObject) object = (JSONObject) data;
        else if(data instanceof JSONArray) array = (JSONArray) data;
        else throw new Error("Expected JSONObject or JSONArray");

    }

    @Override public String getClassName() {
        return "JSONData";
    }

    @Override
    public Object get(String id, Scriptable scriptable) {
        if(object != null) {
            try {
                // has is checked first because JSONObject.get throws on a missing key; NOT_FOUND
                // tells Rhino that the property is absent. Nested JSON values are returned
                // unwrapped.
                if(object.has(id))
                    return object.get(id);
                else
                    return NOT_FOUND;
            } catch (JSONException e) {
                // JSONException is rethrown as an unchecked Error.
                throw new Error(e);
            }
        }
        else return NOT_FOUND;
    }

    @Override
    public Object get(int i, Scriptable scriptable) {
        return null;
    }

    @Override
    public boolean has(String s, Scriptable scriptable) {
        // Reports no property regardless of the wrapped contents.
        return false;
    }

    @Override
    public boolean has(int i, Scriptable scriptable) {
        return false;
    }

    @Override
    public void put(String s, Scriptable scriptable, Object o) {

    }

    @Override
    public void put(int i, Scriptable scriptable, Object o) {

    }

    @Override
    public void delete(String s) {

    }

    @Override
    public void delete(int i) {

    }

    @Override
    public Scriptable getPrototype() {
        return null;
    }

    @Override
    public void setPrototype(Scriptable scriptable) {

    }

    @Override
    public Scriptable getParentScope() {
        return null;
    }

    @Override
    public void setParentScope(Scriptable scriptable) {

    }

    @Override
    public Object[] getIds() {
        // An empty id list means script enumeration yields nothing.
        return new Object[0];
    }

    @Override
    public Object getDefaultValue(Class<?> aClass) {
        return null;
    }

    @Override
    public boolean hasInstance(Scriptable scriptable) {
        return false;
    }
}
