/*
 * Looks up a named argument on a Fragment and returns it as the scope result. If the fragment has
 * no arguments or none by that name, it uses an evaluated default value, or null.
 */
package com.norteren.app.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

public class Argument extends AppObject implements Action {
    private Action fragment, defaultValue;
    private StringValue name;

    @Override
    public Object execute(Scope scope) {
        Fragment frag;
        if (fragment != null) {
            frag = evalToTypeOrThrow(fragment, Fragment.class, scope);
        } else {
            // Without an explicit fragment action, the scope's "_fragment_" entry is tried first,
            // then the fragment found from "_ThisView_". If neither yields a fragment, execution
            // fails.
            if (scope.has("_fragment_")) frag = (Fragment) scope.get("_fragment_");
            else if (scope.has("_ThisView_"))
                frag = com.norteren.app.Fragment.getFragment((View) scope.get("_ThisView_"));
            else frag = null;

            if (frag == null) throw new AppError("Cannot obtain the Fragment object");
        }

        Bundle arguments = frag.getArguments();
        if (arguments != null) {
            String name = this.name.getString();
            // A key that is present with a null value returns null here, not the default.
            if (arguments.containsKey(name)) {
                Object v = arguments.get(name);
                scope.putResult(v);
                return scope.result();
            }
        }
        // Both a null Bundle and a missing key fall through to this branch.
        if (defaultValue != null) {
            Object v = executeIfAction(defaultValue, scope);
            scope.putResult(v);
        } else {
            scope.putResult(null);
        }
        return scope.result();
    }
}
