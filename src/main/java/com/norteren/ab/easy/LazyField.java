/*
 * Fetches a node from NodeManager by reference on the first get call and keeps it; later calls
 * return the stored value, even null, without fetching again.
 */
package com.norteren.ab.easy;

public class LazyField<T> {
    private final NodeManager nodeManager;
    private final AppRuntime.ObjectRef ref;
    private T value;
    private boolean loaded;

    public LazyField(NodeManager nodeManager, AppRuntime.ObjectRef ref) {
        this.nodeManager = nodeManager;
        this.ref = ref;
    }

    public T get() {
        if (!loaded) {
            value = (T) nodeManager.getNode(ref);
            loaded = true;
        }
        return value;
    }
}
