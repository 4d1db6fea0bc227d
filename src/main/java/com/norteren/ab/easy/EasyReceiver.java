/*
 * One subclass exists per Receiver node. onReceive builds an Easy, sets it up for this broadcast
 * and queues its shutdown. The pending broadcast is finished only once that shutdown has run.
 */
package com.norteren.ab.easy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Base of the app's broadcast receivers. Every Receiver node needs a class
 * &lt;package&gt;.&lt;node name&gt; extending this one; the node is found by the class's simple name.
 * Each broadcast gets its own Easy. The Receiver node posts its onReceive action to the main
 * thread while it is set up, so the Easy is shut down by a task posted after it, and the
 * broadcast is kept pending (goAsync) until then.
 */
public class EasyReceiver extends BroadcastReceiver {

    protected Easy easy;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("EasyReceiver", "onReceive " + getClass().getSimpleName()
                + ", intent=" + (intent == null ? "null" : intent.toUri(0)));
        final Easy easy = new Easy();
        // Kept in the field so that subclasses can reach the Easy of the current broadcast.
        this.easy = easy;
        easy.setupForReceiver(this, context, intent);
        if (easy.events == null) {
            // setup stopped before the runtime was initialised (failed check); nothing to shut down
            return;
        }
        // goAsync is only available while the system dispatches the broadcast; it is null when
        // onReceive is called directly.
        PendingResult pending = null;
        try {
            pending = goAsync();
        } catch (Throwable t) {
            // Any failure is handled like the direct-call case: shutdown still runs, but there is
            // no pending result to finish.
            pending = null;
        }
        final PendingResult result = pending;
        easy.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    easy.shutDown();
                } catch (Throwable t) {
                    // The error is caught and logged so that the finally block still finishes the
                    // pending broadcast, which would otherwise stay open.
                    Log.e("EasyReceiver", "shutDown failed", t);
                } finally {
                    if (result != null)
                        result.finish();
                }
            }
        });
    }
}
