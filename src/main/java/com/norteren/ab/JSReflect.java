/*
 * Exposes Java reflection to JavaScript in the WebView: scripts refer to Java objects by string
 * ids and use them to read or write public fields, list members, call methods and construct
 * objects. The objects map holds these ids. get resolves an id to its stored object; an unknown id
 * that does not start with "~" is instead loaded as a class name. Results go back as JSON through
 * makeValue: primitives and strings are sent by value, and other objects are stored under fresh
 * ids. valueToObject turns such JSON back into Java values. Entries not marked keep expire fifteen
 * minutes after their last use, and a cleanup task posted to the WebView removes them. invoke runs
 * the chosen method on the UI thread and blocks its caller until the method finishes.
 */
package com.norteren.ab;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSReflect {

    /**
     * Used to post cleanup, forget and forgetAll work to the WebView's thread.
     */
    private final WebView webView;

    /**
     * Supplies the class loader for getClassForName and the UI thread that invoke runs methods on.
     */
    private final Activity activity;

    /**
     * Concurrent map because JavascriptInterface calls arrive on a WebView background thread while
     * posted tasks run on the UI thread.
     */
    private final ConcurrentHashMap<String, Info> objects = new ConcurrentHashMap<>();

    /**
     * Starts at 1, so the first generated id is "~1:<class name>".
     */
    private int idCount = 1;

    /**
     * Entry for a stored object: its id, the object, whether it is exempt from expiry, and the
     * time after which cleanup may drop it.
     */
    private static class Info {

        static final long timeout = 15 * 60 * 1000; // 15 minutes

        String id;

        Object object;

        /**
         * When true, doCleanup and forgetAll skip the entry; forget removes it regardless.
         */
        boolean keep;

        /**
         * Epoch milliseconds; refreshed by touch on creation and on every get of this entry.
         */
        long expireAt;

        Info(String id, Object o, boolean keep) {
            this.id = id;
            object = o;
            this.keep = keep;
            touch();
        }

        /**
         * An entry touched at time T becomes removable from T + 900000 ms.
         */
        void touch() {
            expireAt = System.currentTimeMillis() + timeout;
        }

    }

    /**
     * Registers the WebView, its activity and Class itself under fixed ids with keep set, so
     * scripts can start from "webView", "activity" or "Class", and these entries never expire.
     */
    public JSReflect(WebView webView) {
        this.webView = webView;

        this.activity = Utils.toActivity(webView.getContext());

        createInfo("webView", webView, true);
        createInfo("activity", activity, true);
        createInfo("Class", Class.class, true);
    }

    /**
     * Zero when no cleanup is pending, else the time the pending cleanup runs. It is read and
     * written only inside tasks posted to the WebView, which keeps more than one cleanup from
     * being queued.
     */
    private long nextCleanupTime;

    /**
     * Removes every non-kept entry whose expireAt has passed. It iterates a copy of the keys so
     * the map can change meanwhile, and skips keys that are already gone when read. Errors are
     * logged, not thrown.
     */
    private void doCleanup() {
        try {
            long now = System.currentTimeMillis();
            // keySet() is called through AbstractMap so that it returns a plain Set
            Set<String> keys = new HashSet<>(((AbstractMap<String, Info>) objects).keySet());
            for (String key : keys) {
                Info i = objects.get(key);
                if (i == null)
                    continue;
                if ( i.keep )
                    continue;
                if ( i.expireAt <= now ) {
                    objects.remove(key);
                }
            }
        } catch ( Throwable t) {
            Log.e("JSReflect", "error", t);
        }
    }

    /**
     * If a cleanup is already pending this does nothing; otherwise it queues doCleanup one timeout
     * later. Entries still live at that run are checked again only after a later non-kept
     * putObject schedules another run.
     */
    private void scheduleCleanup() {
        webView.post( () -> {
            if ( nextCleanupTime != 0 )
                return;
            nextCleanupTime = System.currentTimeMillis() + Info.timeout;
            webView.postDelayed( () -> {
                nextCleanupTime = 0;
                doCleanup();
            }, Info.timeout);
        });
    }

    /**
     * Stores or replaces the entry for id; only entries subject to expiry schedule a cleanup.
     */
    private void putObject(String id, Info i) {
        objects.put(id, i );
        if ( i != null && ! i.keep )
            scheduleCleanup();
    }

    /**
     * A second call with the same id replaces the earlier entry.
     */
    private Info createInfo(String id, Object obj, boolean  keep) {
        Info i = new Info(id, obj, keep);
        putObject(id, i);
        return i;
    }

    /**
     * Ids look like "~7:java.util.ArrayList". The "~" prefix is what makes get treat an unknown id
     * as an error rather than a class name. Entries made here start without keep.
     */
    private Info createInfo(Object obj) {
        String id = "~" + (idCount++)  + ":" +  obj.getClass().getName();
        Info i = new Info(id, obj, false);
        putObject(id, i);
        return i;
    }

    /**
     * Class.forName does not resolve primitive keywords such as "int", so they are looked up in
     * this table first.
     */
    private static final Map<String,Class> primitiveClasses = new HashMap<>();

    static {
        primitiveClasses.put("int", Integer.TYPE);
        primitiveClasses.put("long", Long.TYPE);
        primitiveClasses.put("short", Short.TYPE);
        primitiveClasses.put("byte", Byte.TYPE);
        primitiveClasses.put("double", Double.TYPE);
        primitiveClasses.put("float", Float.TYPE);
        primitiveClasses.put("boolean", Boolean.TYPE);
        primitiveClasses.put("char", Character.TYPE);
    }

    /**
     * Returns null for a null name or an unknown class. Other classes are loaded and initialized
     * through the activity's class loader.
     */
    private Class getClassForName(String name) {
        if ( name == null )
            return null;
        Class clazz = primitiveClasses.get(name);
        if ( clazz != null )
            return clazz;
        try {			
            clazz = Class.forName(name, true, activity.getClassLoader());
            return clazz;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A found entry is touched, so each use extends its life. An unknown "~" id means the object
     * expired or was forgotten, and throws. Any other unknown id is taken as a class name, so
     * "java.lang.String" yields String.class, or null if no such class exists.
     */
    private Object get(String id) {
        Info i = objects.get(id);
        if ( i == null ) {
            if ( id.startsWith("~") )
                throw new Error("No object for id=" + id);
            return getClassForName(id);
        }
        i.touch();
        return i.object;
    }

    /**
     * Converts a Java result for JavaScript. null becomes {"value":null}. A Class becomes
     * {"id":<class name>}, which get later resolves back through getClassForName. Boxed primitives
     * and strings are sent by value, and any other object is stored under a new generated id.
     */
    private JSONObject makeValue(Object value) {
        try {
            JSONObject ret = new JSONObject();
            if ( value == null )
                ret.put("value", JSONObject.NULL);
            else if ( value instanceof Class  )
                ret.put("id", ((Class) value).getName());
            else {
                Class cls = value.getClass();
                // Each primitive is unboxed before put, so JSONObject's numeric overloads apply:
                // short and byte go out as ints, float as a double, and a char as its numeric
                // code, so 'A' becomes 65.
                if ( cls == String.class )
                    ret.put("value", (String) value);
                else if ( cls == Integer.class )
                    ret.put("value", ((Integer) value).intValue());
                else if ( cls == Long.class )
                    ret.put("value", ((Long) value).longValue());
                else if ( cls == Short.class )
                    ret.put("value", ((Short) value).shortValue());
                else if ( cls == Character.class )
                    ret.put("value", ((Character) value).charValue());
                else if ( cls == Byte.class )
                    ret.put("value", ((Byte) value).byteValue());
                else if ( cls == Double.class )
                    ret.put("value", ((Double) value).doubleValue());
                else if ( cls == Float.class )
                    ret.put("value", ((Float) value).floatValue());
                else if ( cls == Boolean.class )
                    ret.put("value", ((Boolean) value).booleanValue());
                else
                    ret.put("id", createInfo(value).id);
            }
            return ret;

        } catch ( JSONException e ) {
            // JSONException is checked, so it is rethrown wrapped in an unchecked Error.
            throw new Error(e);
        }
    }

    /**
     * Reverses makeValue. A param with "id" is resolved through get; otherwise "value" is returned
     * as org.json parsed it, with JSON null becoming Java null. A param lacking both keys throws
     * an Error.
     */
    private Object valueToObject( JSONObject o) {
        try {
            String id = null;
            if ( o.has("id") ) {
                id = o.getString("id");
                return get(id);
            }

            Object v = o.get("value");

            if ( v == JSONObject.NULL )
                return null;
            
            // Applies to numbers org.json reads as Double. 1.5 becomes 1.5f. 1e20 stays a Double
            // because its float differs by about 2e12. convertParams widens such floats back when
            // a double parameter needs one.
            if ( v instanceof Double ) {
                double d = (Double) v;
                float f = (float) d;
                double df = d - f; // difference between double and float
                try {
                    // a value that fits a float closely enough is returned as a float
                    if (Math.abs(df) < 0.000001 ) 
                        return f;
                } catch ( Throwable e ) {}
            }
            
            return v;

        } catch ( JSONException e ) {
            throw new Error(e);
        }
    }

    /**
     * Sets or clears the expiry exemption of a stored entry; unknown ids are ignored.
     */
    @JavascriptInterface
    public void keep(String id, boolean keep) {
        Info i = objects.get(id);
        if ( i != null )
            i.keep = keep;
    }

    /**
     * Same as keep(id, false).
     */
    @JavascriptInterface
    public void doNotKeep(String id) {
        Info i = objects.get(id);
        if ( i != null )
            i.keep = false;
    }

    /**
     * Removes the entry whether kept or not. The removal is posted, so it takes effect after this
     * call returns; afterwards, a get on a generated id throws.
     */
    @JavascriptInterface
    public void forget(String id) {
        webView.post( ()-> {
            objects.remove(id);
        });
    }

    /**
     * Drops every entry without keep, leaving the three constructor entries and any that script
     * marked kept; runs on the WebView's thread like forget.
     */
    @JavascriptInterface
    public void forgetAll() {
        webView.post( ()-> {
            List<String> keys = new ArrayList<>(((AbstractMap<String, Info>) objects).keySet());
            for (String key : keys) {
                Info i = objects.get(key);
                if (i != null && !i.keep)
                    objects.remove(key);
            }
        });
    }

    /**
     * Returns the runtime class of the resolved object, so for a Class id this is
     * "java.lang.Class", not the named class.
     */
    @JavascriptInterface
    public String getClassName(String id) {
        Object o = get(id);
        if ( o == null ) {
            Log.i("JSReflect", "getClassName(id) returns null for id=" + id);
            return null;
        }
        return o.getClass().getName();
    }

    @JavascriptInterface
    public String getPackageName() {
        return webView.getContext().getPackageName();
    }

    /**
     * For a Class id this reads a public static field; for anything else it reads a public field
     * of the runtime class, inherited ones included. The value is returned as makeValue JSON, so
     * object values get new ids. Reflection failures are thrown as Error.
     */
    @JavascriptInterface
    public String getField(String id, String name) {
        Object o = get(id);
        try {
            Object ret;
            if (o instanceof Class) {
                Class clazz = (Class) o;
                ret = clazz.getField(name).get(null);
            } else {
                ret = o.getClass().getField(name).get(o);
            }
            JSONObject json = makeValue(ret);
            return json.toString();
        } catch ( Exception e) {
            throw new Error(e);
        }
    }

    /**
     * For a Class id only public static fields count; for an instance any public field does,
     * static or not. Ids that resolve to nothing give false.
     */
    @JavascriptInterface
    public boolean isField(String id, String name) {
        Object o = get(id);
        if ( o == null )
            return false;
        Class<?> clazz;
        if ( o instanceof Class )
            clazz = (Class)o;
        else 
            clazz = o.getClass();
        try {
            Field f = clazz.getField(name);
            if ( o instanceof Class )
                return java.lang.reflect.Modifier.isStatic(f.getModifiers());
            else
                return true;
            
        } catch ( NoSuchFieldException ex) {
            return false;
        }
    }

    /**
     * v is one param in valueToObject form, such as {"value":3} or
     * {"id":"~2:java.util.ArrayList"}. Field.set applies only unboxing and widening, so
     * {"value":3} fits an int or long field.
     */
    @JavascriptInterface
    public void setField(String id, String name, String v) {
        Object o = get(id);
        try {
            Object oo = valueToObject( new JSONObject(v));
            if ( o instanceof Class ) {
                Class clazz = (Class) o;
                clazz.getField(name).set(null, oo);
            }
            else {
                o.getClass().getField(name).set(o, oo);
            }
        } catch ( Exception e) {
            throw new Error(e);
        }
    }
    
    /**
     * Takes a class name, not an id, and lists every field the class itself declares, of any
     * visibility and excluding inherited ones. An unknown name leaves cls null; the resulting
     * exception, like any other, is returned as {"error": ...} instead of thrown.
     */
    @JavascriptInterface
    public String getClassDeclaredFields(String className) {
        JSONObject result = new JSONObject();
        try {
            Class cls = getClassForName(className);
            
            JSONArray list = new JSONArray();
            Field[] fields = cls.getDeclaredFields();
            for ( int i=0;i<fields.length; i++ ) {
                list.put(i, fields[i].getName());
            }

            result.put("list", list);
        } catch (Exception e) {            
            try {
                result.put("error", e.toString());
            } catch (Throwable ee) {}
        }
        return result.toString();
    }

    /**
     * Matches by name only, ignoring parameters. For a Class id only public static methods count;
     * for an instance any public method does, inherited or static.
     */
    @JavascriptInterface
    public boolean isMethod(String id, String name) {
        Object o = get(id);
        if ( o == null )
            return false;
        if ( o instanceof Class ) {
            Class clazz = (Class) o;
            Method[] methods = clazz.getMethods();
            for ( Method method: methods ) {
                if ( ! method.getName().equals(name ) )
                    continue;
                if ( ! java.lang.reflect.Modifier.isStatic(method.getModifiers()))
                    continue;
                return true;
            }
            return false;
        }
        else {
            Method[] methods = o.getClass().getMethods();
            for ( Method method: methods ) {
                if ( ! method.getName().equals(name ) )
                    continue;
                
                return true;
            }
            return false;
        }
    }

    /**
     * For a Class id only public static fields are listed. Names are put at the field's own index,
     * so skipped fields leave null slots: instance field a followed by static field b gives
     * [null,"b"].
     */
    @JavascriptInterface
    public String getFieldNames(String id) {
        Object o = get(id);
        try {
            JSONArray array = new JSONArray();

            if ( o instanceof Class ) {
                Class clazz = (Class) o;
                Field[] fields = clazz.getFields();
                for ( int i=0; i<fields.length; i++ ) {
                    Field f = fields[i];
                    if ( ! java.lang.reflect.Modifier.isStatic( f.getModifiers()))
                        continue;
                    array.put( i,  f.getName());
                }
            } else {
                Field[] fields = o.getClass().getFields();
                for ( int i=0; i<fields.length; i++)
                    array.put( i,  fields[i].getName());
            }
            return array.toString();
        } catch ( Exception e) {
            throw new Error(e);
        }
    }
    
    /**
     * Same indexing as getFieldNames. Each overload is its own Method, so a name repeats once per
     * overload.
     */
    @JavascriptInterface
    public String getMethodNames(String id) {
        Object o = get(id);
        try {
            JSONArray array = new JSONArray();
            
            if ( o instanceof Class ) {
                Class clazz = (Class) o;
                Method[] methods = clazz.getMethods();
                for ( int i=0; i<methods.length; i++ ) {
                    Method f = methods[i];
                    if ( ! java.lang.reflect.Modifier.isStatic( f.getModifiers()))
                        continue;
                    array.put( i,  f.getName());
                }
            }
            else {
                Method[] methods = o.getClass().getMethods();
                for ( int i=0;i<methods.length; i++ ) {
                    array.put(i, methods[i].getName());
                }
            }
            return array.toString();
        } catch ( Exception e) {
            throw new Error(e);
        }
    }
    
    /**
     * Extends Class.isAssignableFrom so a primitive target also accepts its exact wrapper: int
     * accepts Integer but not Long, which goes on to the conversions in convertParams.
     */
    private boolean isAssignableFrom(Class targetType, Class actualType) {
        if ( targetType == actualType )
            return true;
        if (targetType.isAssignableFrom(actualType))
            return true;
        if ( (targetType == Integer.TYPE) && (actualType == Integer.class))
            return true;
        if ( (targetType == Long.TYPE) && (actualType == Long.class))
            return true;
        
        if ( (targetType == Boolean.TYPE) && (actualType == Boolean.class))
            return true;
        
        if ( (targetType == Byte.TYPE) && (actualType == Byte.class))
            return true;
        
        if ( (targetType == Short.TYPE) && (actualType == Short.class))
            return true; 
        
        if ( (targetType == Float.TYPE) && (actualType == Float.class))
            return true;
        
        if ( (targetType == Double.TYPE) && (actualType == Double.class))
            return true;
        
        return false;
    }

    /**
     * Checks only positions where the caller supplied a "type"; null slots match anything.
     * Equality is exact, so a declared "int" matches an int parameter but not Integer or long.
     * Both arrays must have equal length, which callers ensure by filtering on parameter count
     * first.
     */
    private boolean compareTypes(Class[] types, Class[] valueTypes) {
        for ( int i=0; i<types.length; i++) {
            Class valueType  = valueTypes[i];
            if ( valueType == null )
                continue;
            if (! types[i].equals(valueType))
                return false;
        }
        return true;
    }
    
    /**
     * Adapts parsed values to one candidate's parameter types, or returns null to reject that
     * candidate so the search moves on. Null is accepted for reference parameters only.
     */
    private Object[] convertParams(Object[] values, Class[] types ) {
        Object[] values2 = new Object[values.length];
        for ( int i=0; i<values.length; i++) {
            Object value = values[i];
            Class type = types[i];
            if ( value == null ) {
                if (type.isPrimitive())
                    return null;
            } else if ( ! isAssignableFrom(type, value.getClass() ) ) {
                // Integer 2 for a float parameter becomes 2.0f, and a Double is narrowed with a
                // cast.
                if ( type == Float.TYPE ) {
                    if ( value instanceof Integer )
                        value = (float) ((Integer)value).intValue();
                    else if ( value instanceof Long )
                        value = (float) ((Long)value).longValue();
                    else if ( value instanceof Double )
                        value = (float) ((Double)value).doubleValue();
                } else if ( type == Double.TYPE || type == Double.class ) {
                    if ( value instanceof Integer )
                        value = (double) ((Integer)value).intValue();
                    else if ( value instanceof Long )
                        value = (double) ((Long)value).longValue();
                    else if ( value instanceof Float )
                        // the decimal of the float gives back the value that valueToObject narrowed
                        value = Double.valueOf(value.toString());
                    else
                        return null;
                } else if ( type == Long.TYPE ) {
                    // Only an Integer is widened for long; anything else rejects the candidate.
                    if ( value instanceof Integer )
                        value = (long) ((Integer)value).intValue();
                    else
                        return null;
                } else if ( type == Integer.TYPE ) {
                    // intValue keeps the low 32 bits, so 4294967297 becomes 1.
                    if ( value instanceof Long )
                        value = ((Long)value).intValue();
                    else
                        return null;
                } else if ( type == Byte.TYPE ) {
                    // The cast keeps the low eight bits, so 300 becomes 44.
                    if ( value instanceof Integer )
                        value = (byte) ((Integer)value).intValue();
                    else
                        return null;
                } else if ( type == Character.TYPE ) {
                    // A one-character string or an Integer code both work: "A" and 65 each give
                    // 'A'. Strings of any other length reject the candidate.
                    if ( value instanceof String ) {
                        String vs = (String)value;
                        if ( vs.length() != 1 )
                            return null;
                        value = vs.charAt(0);
                    }
                    else if ( value instanceof Integer )
                        value = (char) ((Integer)value).intValue();
                    else
                        return null;
                } else {
                    // Only arrays of Object, String or CharSequence are built, always as a
                    // String[] filled through optString, so numbers become their text. The
                    // do/while(false) lets break jump to storing the value.
                    do {
                        if ( ! type.isArray() || ! (value instanceof JSONArray ) )
                            return null;
                        JSONArray jv = (JSONArray)value;
                        Class componentType = type.getComponentType();
                        int length = jv.length();
                        if ( (componentType ==  Object.class ) 
                            || (componentType ==  String.class ) 
                            || (componentType ==  CharSequence.class ) ) {
                            String[] ar = new String[length];
                            for(int j=0; j<length; j++) {
                                ar[j] = jv.optString(j);
                            }
                            value = ar;
                            break;
                        }
                        Log.i("JSReflect", "Cannot convert JSONArray to array of " + componentType.getName() );
                        return null;
                    } while (false);
                }
            }
            values2[i] = value;
        }
        return values2;
    }
    
    /**
     * If put fails, the empty object {} is returned.
     */
    private String makeErrorResult(String err) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("error", err);
        } catch ( Throwable t) {}
        return ret.toString();
    }

    /**
     * Reports the innermost cause, so an InvocationTargetException from reflection shows the
     * exception thrown inside the called method.
     */
    private String makeErrorResult(Throwable err) {
        JSONObject ret = new JSONObject();
        while ( err.getCause() != null ) {
            err = err.getCause();
        }
        try {
            ret.put("error", err.toString());
        } catch ( Throwable t) {}
        return ret.toString();
    }

    /**
     * Hand-off with invoke's UI-thread task. invoke first stores a fresh sentinel object, and the
     * task overwrites it with the result, or null on error, which ends the wait.
     */
    private Object invocationResult;
    private Throwable invocationError;

    /**
     * paramsValue is a JSON array of params like {"value":2} or
     * {"id":"~3:java.lang.Object","type":"int"}, where "type" optionally pins a parameter class
     * for compareTypes. The first method passing the name, count, type and conversion checks is
     * called. getMethods has no fixed order, so when two overloads both accept the arguments,
     * which one runs is not fixed. No match is returned as an error result, not thrown.
     */
    @JavascriptInterface
    public String invoke(String id, String mName, String paramsValue) {
        // the method is looked up by name and argument count, so
        // the programmer does not need to know exact parameter types;
        // errors are reported with their root cause

        Log.i("JSReflect", "invoke id=" + id + ", name=" + mName + ", args=" + paramsValue);

        Object o = get(id);
        try {
            JSONArray paramValues = new JSONArray(paramsValue);
            int length = paramValues.length();

            Object[] values = new Object[length];
            Class[] valueTypes = new Class[length];

            for ( int i=0; i<length; i++) {
                JSONObject param = paramValues.getJSONObject(i);
                String type = param.optString("type", null);
                // An unknown type name leaves the slot null, so that slot constrains nothing.
                if ( type != null ) {
                    Class clazz = getClassForName(type);
                    valueTypes[i] = clazz;
                }
                Object value = valueToObject(param);
                values[i] = value;
            }

            Method method = null;
            Object params2[] = null;

            if (o instanceof Class) {
                Class c = (Class) o;

                // find the suitable method
                for ( Method m: c.getMethods() ) {
                    if ( ! java.lang.reflect.Modifier.isStatic( m.getModifiers()))
                        continue;
                    if ( ! m.getName().equals(mName ) )
                        continue;
                    if ( m.getParameterTypes().length != length )
                        continue;
                    Class[] types = m.getParameterTypes();

                    if ( ! compareTypes(types, valueTypes ) )
                        continue;

                    Object[] values2 = convertParams(values, types);
                    if (values2 == null)
                        continue;
                    
                    method = m;
                    params2 = values2;
                    break;
                }

                o = null; // static

            } else {
                // find the suitable method
                for ( Method m: o.getClass().getMethods() ) {
                    if ( ! m.getName().equals(mName ) )
                        continue;
                    if ( m.getParameterTypes().length != length )
                        continue;
                    Class[] types = m.getParameterTypes();

                    if ( ! compareTypes(types, valueTypes ) )
                        continue;
                    
                    Object[] values2 = convertParams(values, types);
                    if (values2 == null)
                        continue;

                    method = m;
                    params2 = values2;
                    break;
                }

            }
            if (method == null) {
                return makeErrorResult( new NoSuchMethodException(mName));
            }

            final Method finalMethod = method;
            final Object finalObj = o;
            final Object[] finalParams = params2;
            

            // Each call gets its own sentinel. The wait loop below ends only once the task
            // replaces it, so a stray notify or spurious wakeup cannot end it early.
            Object ret = invocationResult = new Object();
            invocationError = null;
            activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            invocationResult = finalMethod.invoke(finalObj, finalParams);
                        } catch ( Throwable e) {
                            invocationResult = null;
                            invocationError = e;
                        } finally {
                            synchronized (JSReflect.this) {
                                JSReflect.this.notifyAll();
                            }
                        }
                    }
                } );
            // Waiting and the task's notifyAll use the same monitor, so the result written before
            // notifyAll is visible here after waking.
            synchronized (this) {
                while ( invocationResult == ret ) {
                    try {
                        wait();
                    } catch ( InterruptedException e) {}
                }
            }

            // Exceptions thrown inside the method become {"error": ...} results rather than
            // exceptions in JavaScript.
            if ( invocationError != null ) {
                return makeErrorResult( invocationError );
            }

            ret = invocationResult;

            // A void method makes Method.invoke return null, which makeValue sends as
            // {"value":null}.
            JSONObject json = makeValue(ret);
            return json.toString();

        } catch ( Exception ex) {
            // Failures such as unparsable paramsValue JSON are rethrown as Error.
            throw new Error(ex);
        }
    }

    /**
     * Set only by newInstance failures; invoke errors are not recorded here.
     */
    private Throwable lastError;

    /**
     * Searches public constructors with the same count, type and conversion checks that invoke
     * uses, and returns the object as makeValue JSON, normally a fresh "~" id. Unlike invoke, it
     * runs on the calling thread and catches every Throwable, returning {"error": ...} and saving
     * the Throwable for getLastError.
     */
    @JavascriptInterface
    public String newInstance(String clsName, String paramsValue) {

        // the constructor is looked up by argument count and values,
        // so the programmer does not need to know parameter types

        try {

            Log.i("JSReflect", "newInstance class=" + clsName + ", params=" + paramsValue);

            Class cls = getClassForName(clsName); 
            if ( cls == null )
                return makeErrorResult("Class not found: " + clsName );
            
            // parse parameters json

            JSONArray params = new JSONArray(paramsValue);

            int length = params.length();

            Object[] values = new Object[length];
            Class[] valueTypes = new Class[length];

            for ( int i=0; i<length; i++) {
                JSONObject param = params.getJSONObject(i);
                String type = param.optString("type", null);
                if ( type != null ) {
                    Class clazz = getClassForName(type);
                    valueTypes[i] = clazz;
                }
                Object value = valueToObject(param);
                values[i] = value;
            }

            Class[] types = new Class[length];
            for ( int i=0;i < length; i++) {
                types[i] = values[i] == null ? null : values[i].getClass();
            }

            // find the suitable constructor

            Constructor suitableCtor = null;
            Object[] params2 = null;

            for ( Constructor ctor: cls.getConstructors() ) {
                Class[] ctorParamTypes = ctor.getParameterTypes();
                if ( ctorParamTypes.length != length )
                    continue;
                if ( ! compareTypes(ctorParamTypes, valueTypes ) )
                    continue;

                Object[] values2 = convertParams(values, ctorParamTypes );

                if ( values2 == null )
                    continue;

                suitableCtor = ctor;
                params2 = values2;
                break;
            }

            if ( suitableCtor == null )
                return makeErrorResult("No constructor found for given parameters, class=" + clsName);

            // invoke the ctor
            Object obj = suitableCtor.newInstance(params2);

            // return it
            JSONObject ret = makeValue(obj);
            Log.i("JSReflect", "newInstance result=" + ret.toString());
            return ret.toString();
        } catch ( Throwable  ex ) {
            Log.i("JSReflect", "newInstance error=" + ex.toString());
            lastError = ex;
            return makeErrorResult(ex);
        }
    }

    /**
     * Returns the last newInstance failure's text, or null if none has occurred; a later success
     * does not clear it.
     */
    @JavascriptInterface
    public String getLastError() {
        return lastError == null ? null : lastError.toString();
    }

}
