/*
 * Persists named values in a SharedPreferences file as JSON strings, with an in-memory cache in
 * front. set puts the value in the cache and writes it immediately. getJava reads the cache, or
 * else parses the stored string and caches the outcome, with the NULL marker standing for a null
 * or missing value. Each stored string is an object with a single "value" key; stringify builds it
 * from Rhino arrays and objects, and parse reads it back through easy's JSON parser. On every
 * preference change the class drops the cached entry, rereads it, and passes the new value to that
 * key's observers.
 */
package com.norteren.ab.easy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.json.JsonParser;

public class Storage implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Sentinel that lets the cache tell a known null apart from an uncached name, since
     * HashMap.get returns null for both.
     */
    private static final Object NULL = new Object();
    private HashMap<String, Set<Observer>> observers = new HashMap<>();
    private HashMap<String, Object> data = new HashMap<>();
    private Context context;
    private String spName;
    private Scriptable prototype;
    private Scriptable parentScope;
    private Easy easy;

    Storage(Context context, String spName, Easy easy) {
        this.context = context;
        this.easy = easy;
        this.spName = spName;
        sp().registerOnSharedPreferenceChangeListener(this);
    }

    private SharedPreferences sp() {
        return context.getSharedPreferences(spName, Context.MODE_MULTI_PROCESS);
    }

    private Scriptable toScriptable(org.json.JSONObject object) throws JSONException {
        Scriptable scriptable = easy.newObject();
        Iterator<String> it = object.keys();
        while(it.hasNext()) {
            String name = it.next();
            Object value = object.get(name);
            if(value instanceof org.json.JSONObject) value = toScriptable((org.json.JSONObject) value);
            else if(value instanceof org.json.JSONArray) value = toScriptable((org.json.JSONArray) value);
            scriptable.put(name, scriptable, value);
        }
        return scriptable;
    }

    private Scriptable toScriptable(org.json.JSONArray array) throws JSONException{
        Scriptable scriptable = easy.newArray();
        int len = array.length();
        for(int i=0; i < len; i++) {
            Object value = array.get(i);
            if(value instanceof org.json.JSONObject) value = toScriptable((org.json.JSONObject) value);
            else if(value instanceof org.json.JSONArray) value = toScriptable((org.json.JSONArray) value);
            scriptable.put(i, scriptable, value);
        }
        return scriptable;
    }

    private Object parse(String value) {
        Log.i("Storage", "parsing " + value);
        // A null string means the key is absent from preferences.
        if(value == null) return null;
        try {
            // For example, the stored text {"value":[1,2]} parses to an object whose "value" is
            // the array [1,2]; a parse error is logged and gives null.
            Scriptable scriptable = (Scriptable) easy.parseJson(value);
            Object result = scriptable.get("value", scriptable);
            // null is saved as {}, which has no "value"
            return result == Scriptable.NOT_FOUND ? null : result;
        } catch (JsonParser.ParseException e) {
            Log.e("Storage", "Cannot parse saved data", e);
            return null;
        }
    }


    private Object toJsonData(Object value) throws JSONException {
        Log.i("Storage", "class=" + (value == null ? "null" : value.getClass().getName()));
        // NativeArray is tested before Scriptable because it is one too. Arrays become a JSONArray
        // of elements 0..length-1, other scriptables become a JSONObject keyed by their getIds,
        // and both convert recursively. Other values pass through unchanged.
        if(value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            JSONArray jsonArray = new JSONArray();
            // The length is truncated to int.
            int length = (int) array.getLength();
            for(int i = 0; i < length; i++) {
                Object elem = array.get(i);
                jsonArray.put(toJsonData(elem));
            }
            return jsonArray;
        }
        else if(value instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) value;
            JSONObject object = new JSONObject();
            Object[] elems = scriptable.getIds();
            if(elems != null) {
                for (int i = 0; i < elems.length; i++) {
                    String name = elems[i].toString();
                    Object sub = scriptable.get(name, scriptable);
                    object.put(name, toJsonData(sub));
                }
            }
            return object;
        }
        else return value;
    }

    private String stringify(Object value) {
        try {
            JSONObject jo = new JSONObject();
            // The NULL marker becomes a Java null, and org.json's put with a null value leaves the
            // key out, so the saved text is {}.
            if(value == NULL) value = null;
            else value = this.toJsonData(value);
            jo.put("value", value);
            String string = jo.toString();
            Log.i("Storage", "saving json: " + string);
            return string;
        } catch (JSONException e) {
            // JSONException, for example from a non-finite number, is rethrown as an Error.
            throw new Error(e);
        }
    }

    public Object getJava(String name) {
        Object result = null;
        // A cached NULL is turned back into null for the caller.
        if(data.containsKey(name)) {
            result = data.get(name);
            if(result == NULL) result = null;
        }
        else {
            String value = sp().getString(name, null);
            result = parse(value);
            // An absent key and unparseable text are both cached as NULL, so later reads skip
            // preferences until a change event clears the entry.
            if(result == null) {
                data.put(name, NULL);
            }
            else {
                data.put(name, result);
            }
        }
        Log.i("Storage", "get " + name + ": " + result);
        return result;
    }

    public Object get(String name) {
        // Converts the cached Java value through easy.javaToJS before handing it to scripts.
        return easy.javaToJS(getJava(name));
    }

    public void set(String name, final Object value) {
        Log.i("Storage", "set " + name + ": " + value);
        Object forMap = value;
        // Storing NULL instead of null keeps the name in the cache, so getJava does not reload it
        // from preferences.
        if(value == null) forMap = NULL;
        data.put(name, forMap);
        save(name);
    }

    /**
     * A name cached as NULL, read once while missing or set to null, is looked up in preferences.
     */
    public boolean has(String name) {
        if(data.containsKey(name) && data.get(name) != NULL) return true;
        else return sp().contains(name);
    }

    public void delete(String name) {
        // Clears the cache entry and the stored string; apply commits to disk in the background.
        data.remove(name);
        sp().edit().remove(name).apply();
    }

    public void save() {
        // A copy, since a save whose string changed rereads its entry from the listener.
        for(String name: new HashSet<>(data.keySet())) {
            save(name);
        }

    }

    public void save(String name) {
        Object value = data.get(name);
        // Java objects wrapped for scripts are unwrapped so stringify sees the underlying value.
        if(value instanceof NativeJavaObject) value = ((NativeJavaObject) value).unwrap();
        sp().edit().putString(name, stringify(value)).apply();
    }

    public void observe(String name, Observer observer) {
        // Observers are kept per name in a set, so an observer registered twice is notified once
        // per change.
        Set<Observer> set = observers.get(name);
        if(set == null) {
            set = new HashSet<Observer>();
            observers.put(name, set);
        }
        set.add(observer);
    }

    public void unobserve(String name, Observer observer) {
        Set<Observer> set = observers.get(name);
        if(set != null) set.remove(observer);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The cached entry is dropped first so getJava rereads the new string. Each observer of
        // the key receives the parsed value, or null when the key was removed or cannot be parsed.
        // Changes made by this instance's own saves also reach observers.
        data.remove(key);
        Object value = getJava(key);
        Set<Observer> set = observers.get(key);
        if(set != null) {
            for(Observer observer: set) {
                observer.objectChanged(value);
            }
        }
    }
}
