package com.norteren.app.app;

/**
 * A feature that is an Android manifest component (activity, service, receiver, widget,
 * provider). The hosting component finds it by its Java simple class name.
 */
public abstract class Component extends Feature {
}
