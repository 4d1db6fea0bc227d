/*
 * Presents an activity's views to scripts as a Scriptable whose property names are resource id
 * names. A name is resolved with Resources.getIdentifier under the "id" type in the app's package
 * and then looked up with findViewById; integer indices are used directly as view ids. Writes and
 * deletes are ignored and getIds is empty, so scripts can fetch views by name but cannot list
 * them. The prototype and parent scope are plain fields that Rhino sets and reads.
 */
package com.norteren.ab.easy;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import org.mozilla.javascript.Scriptable;

public class Views implements Scriptable {
    private final Easy easy;
    private final Activity activity;
    private final Resources resources;
    private final String packageName;

    Views(Easy easy, Activity activity) {
        this.easy = easy;
        this.activity = activity;
        resources = activity.getResources();
        packageName = activity.getPackageName();
    }

    private int toId(String name) {
        // getIdentifier returns 0 for an unknown name, which is why callers test for id > 0.
        return resources.getIdentifier(name, "id", packageName);
    }

    @Override
    public String getClassName() {
        return "Storage";
    }

    @Override
    public Object get(String name, Scriptable mainScope) {
        int id = toId(name);
        if(id > 0) {
            View view = activity.findViewById(id);
            if(view == null) {
                Log.i("Easy.Views", "No view for name " + name);
            }
            else {
                Log.i("Easy.Views", "view found: " + name);
            }
            // May be null when the id exists but its view is not in the current layout; callers
            // get a Java null, not NOT_FOUND.
            return view;
        }
        else {
            Log.i("Easy.Views", "No id for name " + name);
            return null;
        }
    }

    public View getView(String name) {
        // Returns null in the same cases as get.
        return (View) get(name, this);
    }

    @Override
    public Object get(int index, Scriptable mainScope) {
        // The index is treated as a raw view id; findViewById gives null when nothing matches.
        return activity.findViewById(index);
    }

    @Override
    public boolean has(String name, Scriptable mainScope) {
        // True only when the name has an id and that view is in the current hierarchy.
        Boolean result;
        int id = toId(name);
        if(id > 0) {
            View view = activity.findViewById(id);
            if (view == null) result = false;
            else result = true;
        }
        else result = false;
        return result;
    }

    @Override
    public boolean has(int index, Scriptable start) {
        View view = activity.findViewById(index);
        if(view == null) return false;
        else return true;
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

    private Scriptable prototype;

    @Override
    public Scriptable getPrototype() {
        return prototype;
    }

    @Override
    public void setPrototype(final Scriptable scriptable) {
        prototype = scriptable;
    }

    private Scriptable parentScope;

    @Override public Scriptable getParentScope() {
        return parentScope;
    }

    @Override public void setParentScope(final Scriptable scope) {
        parentScope = scope;
    }

    /**
     * One shared empty array serves every getIds call.
     */
    private static final Object[] emptyArray = new Object[0];


    @Override public Object[] getIds() {
        return emptyArray;
    }

    @Override public Object getDefaultValue(final Class<?> typeHint) {
        return null;
    }

    @Override public boolean hasInstance(final Scriptable instance) {
        // True for any Views instance.
        return instance instanceof Views;
    }
}
