/*
 * Schedules an action on the main thread after an evaluated delay in milliseconds, with an
 * optional repeat. execute posts the runnable and returns the clamped delay as its result. Each
 * run executes the action in a fresh scope, and when repeat evaluates true the runnable posts
 * itself again with a delay that is evaluated anew.
 */
package com.norteren.app;

import android.os.Handler;
import android.os.Looper;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class ExecuteLater extends AppObject implements Action {
    private LazyField<Action> delay;
    private LazyField<Action> single;
    private LazyField<Action> repeat;
    private LazyField<Action> action;

    @Override
    public Object execute(Scope scope) {
        postDelayed(scope);
        return scope.result();
    }

    private void postDelayed(Scope scope) {
        if (debug()) debug("Scheduling");
        // With single true, pending runs of this object's runnable are cancelled first, so only
        // the new one stays scheduled.
        if (evalToBoolean(single, false, scope))
            handler.removeCallbacks(runnable);

        long delay = calcDelay(scope);
        handler.postDelayed(runnable, delay);

        scope.putResult(delay);
    }

    private long evalDelay(Scope scope) {
        return evalToInteger(delay, 0, scope);
    }

    private long calcDelay(Scope scope) {
        long delay = evalDelay(scope);
        // Negative delays are clamped, so -500 is scheduled with a delay of 0.
        if (delay < 0) delay = 0;
        return delay;
    }

    /**
     * Shared by all instances, while removeCallbacks removes only this instance's runnable, so
     * runs posted by other instances are left untouched.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once the activity is destroyed a run does nothing and schedules no repeat.
            if (easy.activity != null && easy.activity.isDestroyed()) return;
            if (debug()) debug("Executing the action");
            Scope scope = makeNewScope();
            executeBoxed("action", action.get(), scope);
            // repeat and the next delay are evaluated after each run, so their values may differ
            // from one run to the next.
            if (evalToBoolean(repeat, false, scope)) {
                if (debug()) debug("Scheduling a repeat");
                handler.postDelayed(this, calcDelay(scope));
            }
        }
    };
}
