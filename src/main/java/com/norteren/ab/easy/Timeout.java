/*
 * Runs a script function once after a delay. A single java.util.Timer fires a Task on its own
 * background thread, and the task passes the function to easy.runOnMainThread instead of calling
 * it on that thread.
 */
package com.norteren.ab.easy;

import java.util.Timer;
import java.util.TimerTask;

import org.mozilla.javascript.Function;

public class Timeout {
    private final Easy easy;

    Timeout(Easy easy) {
        this.easy = easy;
    }

    private final Timer timer = new Timer();

    private class Task extends TimerTask {
        final Function function;

        Task(Function function) {
            this.function = function;
        }

        @Override
        public void run() {
            easy.runOnMainThread(function);
        }
    }

    public void setTimeout(Function function, long ms) {
        Task task = new Task(function);
        timer.schedule(task, ms);
    }
}
