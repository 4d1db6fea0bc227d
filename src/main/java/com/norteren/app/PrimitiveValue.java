package com.norteren.app;

/**
 * A literal value node. Each subclass keeps its value in a field named value_ and yields it when
 * executed.
 */
public abstract class PrimitiveValue extends AppObject implements Action {
}
