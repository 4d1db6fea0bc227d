/*
 * Registers an onNewIntent handler that puts the first event argument into a fresh scope as
 * intent, runs the OnNewIntent action and returns null.
 */
package com.norteren.app.activity;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;

public class OnNewIntent extends EventHandler {

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        easy.events.addHandler("onNewIntent", new Events.Handler() {
            @Override
            public Object onEvent(String event, Object... args) {
                Scope scope = makeNewScope();
                scope.put("intent", args[0]);
                runAction("OnNewIntent", scope);
                return null;
            }
        });
    }

}
