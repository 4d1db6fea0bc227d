/*
 * Places a Fragment into a FragmentContainerView by running a replace transaction on the
 * activity's support FragmentManager. The container and fragment are evaluated and type-checked
 * first. Optional arguments, given as a JavaScript object or a Bundle, are attached to the
 * fragment before the transaction. The transaction is skipped when the activity is finishing or
 * destroyed.
 */
package com.norteren.app.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

import org.mozilla.javascript.ScriptableObject;

public class Set extends AppObject implements Action {
    private Action container, fragment, arguments;

    @Override
    public Object execute(Scope scope) {
        if (debug()) debug("executing");
        ensureInActivity();
        Object cont = evalToView(container, scope);
        if (!(cont instanceof FragmentContainerView))
            throw new AppError("Expected FragmentContainerView, got " + typeOf(cont));
        FragmentContainerView container = (FragmentContainerView) cont;
        Fragment fragment = evalToFragment(this.fragment, scope);
        if (fragment == null) throw new AppError("The fragment evaluated to null or wrong type");
        Object arguments = executeIfAction(this.arguments, scope);
        // A Rhino object is copied into a new Bundle one string-keyed property at a time. Only
        // String, Integer, Long, Double, Short and byte[] values are kept; others are dropped and
        // logged in debug mode.
        if (arguments instanceof ScriptableObject) {
            ScriptableObject obj = (ScriptableObject) arguments;
            Bundle bundle = new Bundle();
            Object[] ids = obj.getIds();
            if (ids != null) {
                for (Object k : ids) {
                    if (k instanceof String) {
                        String name = (String) k;
                        Object val = obj.get(name);
                        if (val instanceof String) bundle.putString(name, (String) val);
                        else if (val instanceof Integer) bundle.putInt(name, (int) val);
                        else if (val instanceof Long) bundle.putLong(name, (long) val);
                        else if (val instanceof Double) bundle.putDouble(name, (double) val);
                        else if (val instanceof Short) bundle.putShort(name, (short) val);
                        else if (val instanceof byte[]) bundle.putByteArray(name, (byte[]) val);
                        else if (debug())
                            debug("Ignored value for name " + name +
                                " because cannot handle this type: " + typeOf(val));
                    }
                }
            }
            // After conversion the value is a Bundle, so the next check attaches it to the
            // fragment. Any other non-Bundle value is ignored.
            arguments = bundle;
        }
        if (arguments instanceof Bundle) {
            Bundle b = (Bundle) arguments;
            if (debug()) debug("Arguments: " + b);
            fragment.setArguments(b);
        }
        if (debug()) debug("container=" + container + ", fragment=" + this.fragment);
        if (!easy.activity.isDestroyed() && !easy.activity.isFinishing()) {
            try {
                // commitAllowingStateLoss lets the replace run even after the activity state has
                // been saved, at the risk of losing this change on restore. The replace targets
                // the container by its view id.
                easy.activity.getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitAllowingStateLoss();
                if (debug()) debug("Fragment set: " + fragment);
            } catch (IllegalStateException e) {
                if (debug()) debug("Could not set the fragment: " + e.getMessage());
            }
        } else {
            if (debug()) debug("Could not set the fragment because the activity is finishing or destroyed");
        }
        return scope.result();
    }
}
