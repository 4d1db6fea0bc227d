/*
 * Exposes a string-keyed HashMap to Rhino scripts through Scriptable, so reads, writes and deletes
 * from script reach the same entries as Java calls. Writes and removals go through put or remove,
 * which detach the map's observers from the old value, attach them to the new one, and then notify
 * each observer that the map changed. observe and unobserve pass an observer down to each current
 * value that is itself Observable, so a change in a nested map reaches observers registered at the
 * top. persistToString and restoreFromString round-trip the contents as JSON using the Easy
 * instance's context and global scope.
 */
package com.norteren.ab.easy;

import android.util.Log;

import com.norteren.app.AppObject;
import com.norteren.app.Debug;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * Map object contains observers logic.
 * Adding observers will add observers to all existing sub objects.
 * Adding new sub objects will add existing observers too.
 */
public class MapObject extends HashMap<String, Object> implements Scriptable, Observable, Persistable {

    /**
     * Supplies the Rhino context and global scope used for JSON conversion.
     */
    private final Easy easy;
    /**
     * Scope used when observers are attached to or detached from values stored through put, and
     * whose scriptable form is returned as the parent scope.
     */
    private final Scope defaultScope;

    public MapObject( Scope defaultScope, Easy easy ) {
        this.easy = easy;
        this.defaultScope = defaultScope;
    }

    public MapObject( Map<String, Object> map, Scope defaultScope, Easy easy ) {
        super( map );
        this.easy = easy;
        this.defaultScope = defaultScope;
    }

    /**
     * Optional debug sink; while it is null, no trace messages are written.
     */
    private Debug debug;
    private AppObject debugSrc;

    public void setDebug( Debug debug, AppObject src ) {
        this.debug = debug;
        this.debugSrc = src;
    }

    @Override
    public String getClassName() {
        return "MapObject";
    }

    @Override
    public Object getDefaultValue( Class<?> aClass ) {
        return null;
    }

    @Override
    public boolean hasInstance( Scriptable scriptable ) {
        return scriptable instanceof MapObject;
    }

    @Override
    public Object get( String s, Scriptable scriptable ) {
        return get( s );
    }

    @Override
    public Object get( int i, Scriptable scriptable ) {
        // Numeric indexes are stored under their decimal string, so index 3 and key "3" are the
        // same entry.
        return get( "" + i );
    }

    @Override
    public boolean has( String s, Scriptable scriptable ) {
        return containsKey( s );
    }

    @Override
    public boolean has( int i, Scriptable scriptable ) {
        return containsKey( "" + i );
    }

    @Override
    public Object put(String s, Object o ) {
        // Rhino-wrapped Java objects are unwrapped first, so the map stores and observes the
        // underlying Java object.
        if ( o instanceof NativeJavaObject ) {
            o = ( (NativeJavaObject) o ).unwrap();
        }
        Object oldObject = super.get( s );
        // The value being replaced loses this map's observers first, so its later changes no
        // longer reach them.
        if ( oldObject != null ) {
            removeObservers( oldObject );
        }
        if ( debug != null ) {
            debug.out( debugSrc, "Set " + s + ", old value: " + oldObject + ", new value: " + o );
        }
        // Store first, then pass the observers to the new value, then notify, so observers only
        // see the map once both the entry and its observer links are in place.
        Object ret = super.put( s, o );
        addObservers( o );
        notifyObservers();
        return ret;
    }

    @Override
    public void clear() {
        // Observers are notified once, after all entries are gone.
        super.clear();
        notifyObservers();
    }

    @Override
    public Object remove( Object key ) {
        // The removed value, or null when the key was absent, is detached from the observers; null
        // fails the Observable test in removeObservers and is skipped.
        Object ret = super.remove( key );
        removeObservers( ret );
        notifyObservers();
        return ret;
    }

    @Override
    public boolean remove( Object key, Object value ) {
        // Observers are detached from the given value before the conditional removal, and
        // notification happens whether or not an entry matched.
        removeObservers( value );
        boolean ret = super.remove( key, value );
        notifyObservers();
        return ret;
    }

    @Override
    public void setParentScope( Scriptable scriptable ) {
        // Only logs; the given scope is not stored.
        Log.i("MapObject", "setParentScope called, scriptable=" + scriptable );
    }

    @Override
    public Scriptable getParentScope() {
        Log.i("MapObject", "getParentScope called");
        // actually, we have to find a scope this object is bound to
        // just use default
        return defaultScope.toScriptable();
    }

    @Override
    public void setPrototype( Scriptable scriptable ) {

    }

    @Override
    public Scriptable getPrototype() {
        return null;
    }

    @Override
    public void put(String s, Scriptable scriptable, Object o ) {
        put( s, o );
    }

    @Override
    public void put( int i, Scriptable scriptable, Object o ) {
        put( "" + i, o );
    }

    @Override
    public void delete( String s ) {
        remove( s );
    }

    @Override
    public void delete( int i ) {
        remove( "" + i );
    }

    @Override
    public Object[] getIds() {
        // Keys come out in HashMap iteration order, which is unspecified.
        return keySet().toArray();
    }

    /**
     * Created on the first observe; null means no observer was ever added, which the helpers below
     * treat as nothing to do.
     */
    private Set<Observer> observers;

    @Override
    public synchronized void observe( Observer observer, Scope scope ) {
        if ( observers == null )
            observers = new HashSet<>();
        observers.add( observer );
        Iterator<Object> it = values().iterator();
        if ( debug != null ) {
            debug.out( debugSrc, "Adding an observer, have " + values().size() + " values" );
        }
        while ( it.hasNext() ) {
            Object o = it.next();
            if ( o instanceof Observable )
                ( (Observable)o ).observe( observer, scope );
        }
    }

    @Override
    public synchronized void unobserve( Observer observer, Scope scope ) {
        if ( observers != null )
            observers.remove( observer );
        Iterator<Object> it = values().iterator();
        while ( it.hasNext() ) {
            Object o = it.next();
            if ( o instanceof Observable )
                ( (Observable)o ).unobserve( observer, scope );
        }
    }

    /**
     * Attaches each of this map's observers to a newly stored value using the default scope; a
     * non-Observable value or an empty observer set only produces debug output.
     */
    private void addObservers( Object newObject ) {
        if ( observers != null && observers.size() != 0 ) {
            if ( newObject instanceof Observable ) {
                Observable observable = (Observable)newObject;
                for ( Observer observer: observers ) {
                    observable.observe( observer, defaultScope );
                }
            } else {
                if ( debug != null )
                    debug.out( debugSrc, "The value is not observable, type=" + AppObject.typeOf( newObject ) );
            }
        } else
            if ( debug != null )
                debug.out( debugSrc, "No observers to pass to a new value" );
    }

    /**
     * Detaches each current observer from a value that is being replaced or removed; null and
     * non-Observable values fail the instanceof test and are skipped.
     */
    private void removeObservers( Object oldObject ) {
        if ( oldObject instanceof Observable ) {
            if ( observers != null ) {
                Observable observable = (Observable)oldObject;
                for ( Observer observer: observers ) {
                    observable.unobserve( observer, defaultScope );
                }
            }
        }
    }

    private synchronized void notifyObservers() {
        if ( observers != null ) {
            if ( debug != null )
                debug.out( debugSrc, "Notifying " + observers.size() + " observers" );
            // The set is copied to an array before calling out, so an observer that observes or
            // unobserves during objectChanged does not disturb the loop.
            Object[] tempObservers = observers.toArray();
            for ( int i = 0; i < tempObservers.length; i++ ) {
                ( (Observer)tempObservers[ i ] ).objectChanged( this );
            }
        } else {
            if ( debug != null )
                debug.out( debugSrc, "No observers to notify" );
        }
    }

    @Override
    public String persistToString() {
        // Serializes this map with Rhino's JSON.stringify in the global scope, with no replacer or
        // indentation.
        return NativeJSON.stringify(
                easy.cx(),
                easy.getGlobal().toScriptable(),
                this,
                null,
                null
        ).toString();
    }

    @Override
    public void restoreFromString( String data ) {
        // The reviver returns its second argument, the parsed value, so every value is kept
        // exactly as parsed.
        Scriptable result = (Scriptable)NativeJSON.parse(
                easy.cx(),
                easy.getGlobal().toScriptable(),
                data,
                new Callable() {
                    @Override
                    public Object call( Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
                        return args[ 1 ];
                    }
                }
        );
        // Each top-level parsed key goes through put, so it overwrites any matching entry and
        // notifies observers once per key; existing keys absent from the data are kept.
        Object[] ids = result.getIds();
        if ( ids != null ) {
            for ( int i = 0; i < ids.length; i++ ) {
                String key = ids[ i ].toString();
                // An integer-like key is parsed as an index
                put( key, ids[ i ] instanceof Integer ? result.get( (Integer) ids[ i ], result ) : result.get( key, result ) );
            }
        }
    }
}
