/*
 * Connects an androidx Fragment's lifecycle callbacks to configured script actions. Each callback
 * first checks that easy is present. If its action field is set, it builds a new scope holding the
 * fragment under both _fragment_ and "fragment", plus that callback's arguments, and runs the
 * action. onCreateView can also inflate a named layout and tag its root with the fragment, and its
 * action may swap in a different view. getFragment uses that tag to find the fragment from any
 * view beneath it.
 */
package com.norteren.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewParent;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Feature;

public class Fragment extends Feature {
    /**
     * The fragment argument is ignored; the only check is that easy is set, so every callback
     * fails right away with an Error instead of failing later on a null field.
     */
    private void setup(androidx.fragment.app.Fragment f) {
        if (easy == null) throw new Error("easy is null");
    }

    public static final String THIS_FRAGMENT = "_fragment_";
    private LazyField<LayoutSource> layout;

    private LazyField<Action> onCreateView;
    private LazyField<Action> onViewCreated;
    private LazyField<Action> onCreate;
    private LazyField<Action> onDestroy;
    private LazyField<Action> onDestroyView;
    private LazyField<Action> onPause;
    private LazyField<Action> onResume;

    private LazyField<StringValue> baseClass;

    public void onCreate(final androidx.fragment.app.Fragment f, final Bundle savedInstanceState) {
        setup(f);
        if (debug()) debug("onCreate " + f);

        if (onCreate != null) {
            if (debug()) debug("Executing onCreate");
            final Scope scope = makeNewScope();
            scope.put(THIS_FRAGMENT, f);
            scope.put("fragment", f);
            scope.put("savedState", savedInstanceState);
            executeBoxed("onCreate", onCreate.get(), scope);
        }
    }

    public android.view.View onCreateView(androidx.fragment.app.Fragment f, android.view.View view, LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        setup(f);
        if (debug()) debug("onCreateView " + f);

        // The scope is created before any inflation because tryToSetupView receives it, and the
        // onCreateView action then runs in that same scope.
        final Scope scope = makeNewScope();
        scope.put(THIS_FRAGMENT, f);


        if (layout != null) {
            if (debug()) debug("Inflating the layout");
            String layoutString = layout.get().getAttributeValue();
            // The layout name is resolved to a resource id in the activity's package;
            // getIdentifier returns 0 for an unknown name, so a missing layout raises an AppError
            // that names it instead of inflating an invalid id.
            final int layoutId = easy.resources.getIdentifier(layoutString, "layout", easy.activity.getPackageName());
            if (layoutId <= 0)
                throw new CommonNode.AppError("Could not resolve " + layoutString);
            // Passing false for attachToRoot uses the container only for layout parameters; the
            // fragment manager attaches the returned view itself.
            view = inflater.inflate(layoutId, container, false);
            // Tagging the root view with the fragment is what lets getFragment find it later from
            // any descendant.
            View.setMapValue(view, THIS_FRAGMENT, f);
            View.tryToSetupView(view, easy, scope, true);
        }

        if (onCreateView != null) {
            if (debug()) debug("Executing onCreateView");
            // This is the freshly inflated view when a layout is configured, otherwise the view
            // the caller passed in.
            scope.put("view", view);
            scope.put("fragment", f);
            scope.put("inflater", inflater);
            scope.put("container", container);
            scope.put("savedState", savedInstanceState);
            executeBoxed("onCreateView", onCreateView.get(), scope);
            Object v = scope.result();
            // Only a View result replaces the view; null or any other kind of value keeps the
            // current one.
            if (v instanceof android.view.View) view = (android.view.View) v;
        }
        return view;
    }

    public void onViewCreated(androidx.fragment.app.Fragment f, android.view.View view, Bundle savedInstanceState) {
        setup(f);
        if (debug()) debug("onViewCreated " + f);
        if (onViewCreated != null) {
            if (debug()) debug("Executing onViewCreated");
            Scope scope = makeNewScope();
            scope.put(THIS_FRAGMENT, f);
            scope.put("fragment", f);
            scope.put("view", view);
            scope.put("savedState", savedInstanceState);
            executeBoxed("onViewCreated", onViewCreated.get(), scope);
        }
    }

    public void onDestroy(androidx.fragment.app.Fragment f) {
        setup(f);
        if (debug()) debug("onDestroy " + f);
        if (onDestroy != null) {
            if (debug()) debug("Executing onDestroy");
            Scope scope = makeNewScope();
            scope.put(THIS_FRAGMENT, f);
            scope.put("fragment", f);
            executeBoxed("onDestroy", onDestroy.get(), scope);
        }
    }

    public void onDestroyView(androidx.fragment.app.Fragment f) {
        setup(f);
        if (debug()) debug("onDestroyView " + f);
        if (onDestroyView != null) {
            if (debug()) debug("Executing onDestroyView");
            Scope scope = makeNewScope();
            scope.put(THIS_FRAGMENT, f);
            scope.put("fragment", f);
            executeBoxed("onDestroyView", onDestroyView.get(), scope);
        }
    }

    public void onPause(androidx.fragment.app.Fragment f) {
        setup(f);
        if (debug()) debug("onPause " + f);
        if (onPause != null) {
            if (debug()) debug("Executing onPause");
            Scope scope = makeNewScope();
            scope.put(THIS_FRAGMENT, f);
            scope.put("fragment", f);
            executeBoxed("onPause", onPause.get(), scope);
        }
    }

    public void onResume(androidx.fragment.app.Fragment f) {
        setup(f);
        if (debug()) debug("onResume " + f);
        if (onResume != null) {
            if (debug()) debug("Executing onResume");
            Scope scope = makeNewScope();
            scope.put(THIS_FRAGMENT, f);
            scope.put("fragment", f);
            executeBoxed("onResume", onResume.get(), scope);
        }
    }

    /**
     * Starts at the given view and climbs its parents. For a button inside a fragment's inflated
     * root, the button has no tag, but its parent root does, so that fragment is returned. The
     * walk ends with null once a parent is not a View, as at the top of a window.
     */
    public static androidx.fragment.app.Fragment getFragment(android.view.View view) {
        while (true) {
            if (view == null) return null;
            Object maybeFragment = View.getMapValue(view, THIS_FRAGMENT);
            if (maybeFragment instanceof androidx.fragment.app.Fragment)
                return (androidx.fragment.app.Fragment) maybeFragment;
            final ViewParent parent = view.getParent();
            if (parent instanceof android.view.View) {
                view = (android.view.View) parent;
            } else {
                view = null;
            }
        }
    }
}
