/*
 * Builds the JavaScript interface object for this node by loading a class whose name is made from
 * the app package and the node id. It passes this node to the class's constructor. Calls through
 * that object are then routed back to execute(int, Scope) by method index.
 */
package com.norteren.app.web_view;

import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.TheContext;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.List;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;

public class InterfaceObject extends AppObject implements Action
{
    private List methods;

    public Object execute(Scope scope)
    {
        // The interface class is generated per node in the app package
        String name = easy.context.getPackageName() + ".WebViewInterface_" + getNodeId();
        try {
            Class<?> theClass = Class.forName(name);
            Constructor[] constructors = theClass.getConstructors();
            // Takes the first public constructor and passes this node as its only argument. Any
            // reflection failure is rethrown as AppError.
            Constructor theConstructor = constructors[0];
            Object instance = theConstructor.newInstance(this);
            scope.putResult(instance);
        } catch (ClassNotFoundException e) {
            throw new AppError(e);
        } catch (InvocationTargetException e) {
            throw new AppError(e);
        } catch (IllegalAccessException e) {
            throw new AppError(e);
        } catch (InstantiationException e) {
            throw new AppError(e);
        }
        return scope.result();
    }

    /**
     * The index selects an entry in `methods`, which must be an InterfaceMethod.
     */
    public void execute(int i, Scope scope)
    {
        InterfaceMethod method = (InterfaceMethod)methods.get(i);
        method.execute(scope);
    }

    /**
     * Enters a Rhino context only when the calling thread has none, so script work can run on a
     * thread that has not entered one yet.
     */
    public void initContext() {
        Context cx = Context.getCurrentContext();
        if (cx == null) {
            TheContext.enter();
        }
    }
}
