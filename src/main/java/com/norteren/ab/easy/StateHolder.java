/*
 * Keeps one lazily created state per container key in a HashMap, built by the creator on first
 * request and returned unchanged afterwards.
 */
package com.norteren.ab.easy;

import java.util.HashMap;

public class StateHolder<I, S> {

    private final HashMap<I, S> map = new HashMap<>();
    private final InstanceCreator<S> creator;

    public StateHolder(InstanceCreator cre) {
        creator = cre;
    }

    public S getState(I container) {
        S instance = map.get(container);
        // A null from the creator is not remembered, so the creator runs again on the next call.
        if(instance == null) {
            instance = creator.createInstance();
            map.put(container, instance);
        }
        return instance;
    }
}
