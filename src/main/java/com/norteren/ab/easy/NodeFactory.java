/*
 * Contract for looking up, creating and finishing setup of nodes keyed by integer object id.
 */
package com.norteren.ab.easy;

import com.norteren.app.CommonNode;

public interface NodeFactory {
    public CommonNode getExistingNode( int objectId );
    public CommonNode createNode( String type, int objectId );
    public void nodeIsReady( CommonNode node );
}
