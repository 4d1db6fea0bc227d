package com.norteren.app;

/**
 * A node whose fields may hold other nodes.
 */
public abstract class ParentNode extends CommonNode {
}
