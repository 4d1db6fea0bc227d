/*
 * Base for event handlers that run one stored action through executeBoxed, under a given name and
 * in the caller's scope.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public abstract class EventHandler extends AppObject {
    private LazyField<Action> action;

    public void runAction(String name, Scope scope) {
        executeBoxed(name, action.get(), scope);
    }

}
