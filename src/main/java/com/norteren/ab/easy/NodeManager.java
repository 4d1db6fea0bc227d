/*
 * Caches nodes by integer object id, so each id resolves to one CommonNode for the lifetime of
 * this manager. Each lookup checks the cache first. Only on a miss is a node built, either by the
 * AppRuntime or by reflection on a type name, and it is stored before it is returned. The
 * constructor creates the cache before the runtime is handed this manager in instantiateApp, so
 * the cache already exists during that call.
 */
package com.norteren.ab.easy;

import com.norteren.app.App;
import com.norteren.app.CommonNode;
import com.norteren.app.app.Feature;

import java.util.HashMap;
import java.util.Map;

public class NodeManager implements NodeFactory {
    public final Easy easy;
    public final AppRuntime runtime;
    public final App app;
    private final Map<Integer,CommonNode> idToNode;

    public NodeManager(AppRuntime runtime, Easy easy) {
        idToNode = new HashMap<>();
        this.runtime = runtime;
        this.easy = easy;
        this.app = runtime.instantiateApp(this);
    }

    public CommonNode getNode( int objectId ) {
        CommonNode node = idToNode.get( objectId );
        if ( node != null )
            return node;
        node = runtime.createObjectForId( objectId, this );
        idToNode.put( objectId, node );
        return node;
    }

    /**
     * Same as getNode(int), except that a miss builds the node from the reference's offset and
     * caches it under the reference's id.
     */
    public CommonNode getNode( AppRuntime.ObjectRef ref ) {
        CommonNode node = idToNode.get( ref.id );
        if (node != null)
            return node;
        node = runtime.createObjectForOffset(ref.offset, this);
        idToNode.put( ref.id, node );
        return node;
    }

    public CommonNode getExistingNode( int objectId ) {
        return idToNode.get( objectId );
    }

    /**
     * Returns the cached node when the id is known, ignoring type. Otherwise it resolves type to a
     * class and instantiates it through its no-argument constructor, wrapping any lookup or
     * construction failure in RuntimeException.
     */
    public CommonNode createNode( String type, int objectId ) {
        CommonNode node = idToNode.get( objectId );
        if ( node != null )
            return node;
        Class nodeClass;
        try {
            nodeClass = CommonNode.typeToClass( type );
        } catch( ClassNotFoundException ex ) {
            throw new RuntimeException( ex );
        }
        try {
            node = (CommonNode) nodeClass.newInstance();
        } catch ( IllegalAccessException ex ) {
            throw new RuntimeException( ex );
        } catch ( InstantiationException ex ) {
            throw new RuntimeException( ex );
        }
        // The node is cached before init, so a lookup of this id during init finds this node
        // instead of creating another.
        idToNode.put( objectId, node );
        node.init( this, objectId );
        return node;
    }

    /**
     * Finishes a node by calling its setup with the Easy instance.
     */
    public void nodeIsReady( CommonNode node ) {
        node.setup( easy );
    }

    public Feature findFeature(String name, Class type) {
        return runtime.findFeature(name, type, this);
    }

    public int getNodeCount() {
        return idToNode.size();
    }

}
