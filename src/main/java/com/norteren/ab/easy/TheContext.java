/*
 * A Rhino Context that also carries an ExecutionStack and the scope of standard objects. The
 * constructor selects interpreted mode (optimization level -1) and turns off wrapping of Java
 * primitives such as String, so scripts receive them as plain JS values. newGlobal builds on the
 * scope stored by init, which stays null until init runs.
 */
package com.norteren.ab.easy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

public class TheContext extends Context {

    private final ExecutionStack stack;
    private Scriptable standard;

    TheContext(ContextFactory factory) {
        super(factory);
        stack = new ExecutionStack();
        setApplicationClassLoader(getClass().getClassLoader());
        setOptimizationLevel(-1);
        getWrapFactory().setJavaPrimitiveWrap(false);

    }

    public void init() {
        // Repeated calls keep the first standard scope.
        if(standard == null) standard = initStandardObjects();
    }

    public ExecutionStack getStack() {
        return stack;
    }

    public Scriptable getStandardScope() {
        return standard;
    }

    public Scriptable newGlobal() {
        Scriptable global = newObject(standard);
        global.put("_global_", global, global);
        return global;
    }

    public static TheContext cx() {
        TheContext cx = (TheContext) TheContext.getCurrentContext();
        // Returns the context already bound to the current thread, or enters a new one. The cast
        // requires the factory to produce TheContext instances.
        if(cx == null) cx = (TheContext) TheContext.enter();
        return cx;
    }
}
