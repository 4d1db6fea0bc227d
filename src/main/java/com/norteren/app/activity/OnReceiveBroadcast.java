/*
 * Registers a broadcast receiver during setup with an IntentFilter produced by the filter action,
 * and unregisters it when the onDestroy event fires. Each received intent goes into a new scope as
 * intent before the action runs.
 */
package com.norteren.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class OnReceiveBroadcast extends EventHandler {

    private Action filter;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        Scope scope = makeNewScope();
        // The filter is evaluated only once, in its own scope, at setup; later changes to what the
        // filter action yields are not picked up.
        IntentFilter filter = evalToTypeOrThrow(
                this.filter, IntentFilter.class, scope);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (debug()) {
                    debug("Received intent=" + intent.toString());
                };
                Scope scope = makeNewScope();
                scope.put("intent", intent);
                runAction("action", scope);
            }
        };
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver.
        easy.context.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_EXPORTED);
        if (debug()) {
            debug("Registered");
        };
        // Unregistering on onDestroy ties the receiver's lifetime to the event source.
        easy.events.addHandler("onDestroy", new Events.Handler() {
            @Override
            public Object onEvent(String event, Object... args) {
                easy.context.unregisterReceiver(receiver);
                if (debug()) {
                    debug("Unregistered");
                };
                return null;
            }
        });
    }
}
