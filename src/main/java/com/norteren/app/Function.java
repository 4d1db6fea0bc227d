/*
 * Registers a named script function in the global scope during setup. When script calls it, the
 * body sequence runs in a new Scope built from the call's Rhino scope, with the call's arguments
 * under "arguments" and its this object under "thisObj". Each call pushes a stack entry shown as
 * name() and pops it in a finally block. A ReturnException from the body ends the call early and
 * makes its value the result; otherwise the call returns whatever result the body left in its
 * scope. The function object is a minimal Scriptable: it exposes only a "name" property, ignores
 * writes and deletes, and cannot be constructed.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ReturnException;
import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.ActivityFeature;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class Function extends AppObject implements ActivityFeature {
    private StringValue name;
    private LazyField<Sequence> body;
    private TheFunction theFunction;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        theFunction = new TheFunction();
        // The function only becomes callable from script under name.getString() once setup has
        // run.
        easy.getGlobalScope().put(name.getString(), theFunction);
    }

    private class CallEntry {
        final org.mozilla.javascript.Scriptable thisObj;
        final Object[] args;

        CallEntry(org.mozilla.javascript.Scriptable thisObj, Object[] args) {
            this.thisObj = thisObj;
            this.args = args;
        }

        @Override
        public java.lang.String toString() {
            // A function named load shows up as load() in the stack.
            return name.getString() + "()";
        }
    }

    private class TheFunction implements org.mozilla.javascript.Function {
        @Override
        public Object call(org.mozilla.javascript.Context cx, org.mozilla.javascript.Scriptable scope, org.mozilla.javascript.Scriptable thisObj, Object[] args) {

            final Scope functionScope = new Scope(easy, scope);
            if (debug()) debug(name + " started");
            functionScope.put("arguments", args);
            functionScope.put("thisObj", thisObj);
            final CallEntry entry = new CallEntry(thisObj, args);

            // The push happens before the try so that the pop in finally always matches it.
            easy.getStack().push(null, functionScope, entry);
            try {
                try {
                    easy.execute(body.get(), functionScope);
                } catch (ReturnException e) {
                    functionScope.putResult(e.getValue());
                    if (debug()) debug(name + " returns result: " + functionScope.result());
                    // Returning from inside the catch still runs the outer finally, so the stack
                    // is popped and "ended" is logged on this path as well.
                    return functionScope.result();
                }
            } finally {
                if (debug()) debug(name + " ended");
                easy.getStack().pop();
            }

            return functionScope.result();
        }

        @Override
        public Object get(String name, Scriptable start) {
            // The StringValue object itself is returned, not its string.
            if ("name".equals(name)) return Function.this.name;
            else return NOT_FOUND;
        }

        @Override
        public Object get(int index, Scriptable start) {
            return NOT_FOUND;
        }

        @Override
        public Scriptable getPrototype() {
            // The global Function prototype is looked up on every call rather than stored, because
            // setPrototype ignores its argument.
            final Scriptable global = easy.getGlobalScope().toScriptable();
            return (Scriptable) global.get("Function", global);
        }

        @Override
        public Scriptable getParentScope() {
            return easy.getGlobalScope().toScriptable();
        }

        @Override
        public boolean has(int index, Scriptable start) {
            return false;
        }

        @Override
        public boolean has(String name, Scriptable start) {
            if ("name".equals(name)) return true;
            else return false;
        }

        /**
         * This write, like the other put and delete overrides, is silently ignored, so script
         * cannot add properties to the function.
         */
        @Override
        public void put(int index, Scriptable start, Object value) {

        }

        @Override
        public void put(String name, Scriptable start, Object value) {

        }

        @Override
        public void delete(int index) {

        }

        @Override
        public void delete(String name) {

        }

        @Override
        public Object[] getIds() {
            return new Object[0];
        }

        @Override
        public Object getDefaultValue(Class<?> hint) {
            return null;
        }

        @Override
        public boolean hasInstance(Scriptable instance) {
            // Only other TheFunction instances count as instances, whichever Function they belong
            // to.
            return instance instanceof TheFunction;
        }

        @Override
        public String getClassName() {
            return "Function";
        }

        @Override
        public void setParentScope(Scriptable parent) {

        }

        @Override
        public void setPrototype(Scriptable prototype) {

        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            // Returning null means a script that uses new on this function gets no object.
            return null;
        }
    }
}
