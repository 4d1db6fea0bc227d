/*
 * Provides the same lazy per-key state creation as StateHolder, but keys are held weakly, so an
 * entry can be dropped once its container is no longer strongly reachable elsewhere.
 */
package com.norteren.ab.easy;

import java.util.WeakHashMap;

public class WeakStateHolder<I, S> {

    private final WeakHashMap<I, S> map = new WeakHashMap<>();
    private final InstanceCreator<S> creator;

    public WeakStateHolder(InstanceCreator cre) {
        creator = cre;
    }

    public S getState(I container) {
        S instance = map.get(container);
        if(instance == null) {
            instance = creator.createInstance();
            map.put(container, instance);
        }
        return instance;
    }
}
