/*
 * Runs an action repeatedly on the main thread at a fixed period in milliseconds, each run aligned
 * to a wall-clock multiple of the period. When whenVisible is true the schedule runs between
 * onStart and onStop; otherwise it starts right at setup and stops on onDestroy. One Runner owns
 * the handler, the scope reused by every run and the pending callback.
 */
package com.norteren.app.activity;

import android.os.Handler;
import android.os.Looper;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.BooleanValue;

public class PeriodicAction extends EventHandler {

    private Action period; // milliseconds
    private Action action;

    private BooleanValue whenVisible;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        // A missing whenVisible counts as false.
        boolean isVisible = whenVisible != null && whenVisible.getBoolean();
        Runner runner = new Runner();
        if (isVisible) {
            easy.events.addHandler(
                    "onStart",
                    new Events.Handler() {
                        @Override
                        public Object onEvent(String event, Object... args) {
                            runner.start();
                            return null;
                        }});
            easy.events.addHandler(
                    "onStop",
                    new Events.Handler() {
                        @Override
                        public Object onEvent(String event, Object... args) {
                            runner.stop();
                            return null;
                        }});
        } else {
            easy.events.addHandler("onDestroy", new Events.Handler() {
                        @Override
                        public Object onEvent(String event, Object... args) {
                            runner.stop();
                            return null;
                        }
                    });
            runner.start();
        }
    }

    private void start(Runner runner) {
        Handler handler = runner.handler;
    }

    private void stop(Runner runner) {

    }

    private class Runner {
        long periodMills;
        Handler handler = new Handler(Looper.getMainLooper());
        Scope scope = makeNewScope();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                executeBoxed("action", action, scope);
                schedule();
            }
        };

        Runner() {
            // The period is evaluated once, when the runner is built; a non-numeric result raises
            // AppError, and zero or negative values are raised to 1 ms so the modulo below never
            // divides by zero.
            Long ms = evalToLong(period, null, scope);
            if (ms == null) throw new AppError("Wrong type of period value");
            periodMills = ms;
            if (periodMills <= 0) periodMills = 1;
            if (debug()) {
                debug("period=" + periodMills + " ms");
            };
        }

        void start() {
            // Removing any pending callback first stops repeated start calls from stacking several
            // scheduled runs.
            handler.removeCallbacks(runnable);
            schedule();
        }

        void stop() {
            handler.removeCallbacks(runnable);
        }

        // aligns the next run to a multiple of the period
        void schedule() {
            long currentTime = System.currentTimeMillis();
            // With period 1000 and current time 12345, delay is 1000 - 345 = 655, so the next run
            // lands at 13000; at an exact multiple the delay is a full period.
            long delay = periodMills - (currentTime % periodMills);
            handler.postDelayed(runnable, delay);
            if (debug()) {
                debug("time=" + currentTime + ", period=" + periodMills + ", delay=" + delay);
            };
        }
    }

}
