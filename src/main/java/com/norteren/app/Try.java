package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ReturnException;
import com.norteren.ab.easy.Scope;

public class Try extends AppObject implements Action {
    
    // Code that may potentially throw an error.
    private LazyField<Action> body;
    // Code to be run if an error is raised; the error is available as "error".
    private LazyField<Action> onError;
    
    // Code to be run after running the body and the error handler
    private LazyField<Action> onDone;

    @Override
    public Object execute(Scope scope) {
        try {
            if (body != null) {
                if (debug()) debug("Executing the body");
                executeBoxed("body", body.get(), scope);
                if (debug()) debug("The body execution finished, result=" + scope.result());
            } else {
                if (debug()) debug("The body is null");
            }
        } catch (Throwable e) {
            // Return signals pass straight through, so return works inside body and onError never
            // sees them; onDone still runs.
            if (e instanceof ReturnException) throw (ReturnException)e;

            if (debug()) debug("Caught: " + e.toString());
            if (onError != null) {
                if (debug()) debug("Executing onError");
                // The error goes into the same scope, so "error" stays visible after the try.
                scope.put("error", e);
                executeBoxed("onError", onError.get(), scope);
                if (debug()) debug("onError execution finished, result=" + scope.result());
            } else {
                if (debug()) debug("onError is null, throwing the exception");
                // With no handler the error is rethrown, after onDone has run.
                throw e;
            }
        } finally {
            if (onDone != null) {
                if (debug()) debug("Executing onDone");
                executeBoxed("onDone", onDone.get(), scope);
                if (debug()) debug("onDone execution finished, result=" + scope.result());
            }
        }
        
        // The result is whatever the last part left in scope, so onDone can override it.
        return scope.result();
    }
}
