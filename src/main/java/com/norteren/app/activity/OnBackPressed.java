/*
 * Registers an onBackPressed handler that runs the configured action in a fresh scope and returns
 * that scope's result to the event dispatcher.
 */
package com.norteren.app.activity;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;

public class OnBackPressed extends EventHandler {

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        easy.events.addHandler("onBackPressed", new Events.Handler() {
            @Override
            public Object onEvent(String event, Object... args) {
                Scope scope = makeNewScope();
                runAction("Activity.OnBackPressed", scope);
                return scope.result();
            }
        });
    }
}
