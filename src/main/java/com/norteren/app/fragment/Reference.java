/*
 * Resolves a class name to a Class object that must be a Fragment subclass, and returns that class
 * itself, not an instance, as the scope result.
 */
package com.norteren.app.fragment;

import androidx.fragment.app.Fragment;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

public class Reference extends AppObject implements Action {
    private StringValue name;

    @Override
    public Object execute(Scope scope) {
        scope.putResult(getFragmentClass());
        return scope.result();
    }

    private Class getFragmentClass() {
        String className = name.getString();
        // A bare name such as "HomeFragment" becomes "<application package>.HomeFragment". Names
        // containing a dot are used as given.
        if (!className.contains(".")) className = easy.appContext.getPackageName() + "." + className;

        try {
            Class<?> fragmentClass = Class.forName(className);
            if (!Fragment.class.isAssignableFrom(fragmentClass)) {
                throw new AppError("The class " + className + " is not a subclass of android.app.Fragment");
            }
            if (debug()) debug("Evaluated to class " + fragmentClass.getName());
            return fragmentClass;
        } catch (Throwable e) {
            throw new AppError(e);
        }
    }
}
