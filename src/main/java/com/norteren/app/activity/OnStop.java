/*
 * Registers an onStop handler that logs when debugging, runs the configured action in a fresh
 * scope and returns that scope's result to the event dispatcher.
 */
package com.norteren.app.activity;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;

public class OnStop extends EventHandler {

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        easy.events.addHandler("onStop", new Events.Handler() {
            @Override
            public Object onEvent(String event, Object... args) {
                if (debug()) {
                    debug("onStop");
                };
                Scope scope = makeNewScope();
                runAction("Activity.OnStop", scope);
                return scope.result();
            }
        });
    }

}
