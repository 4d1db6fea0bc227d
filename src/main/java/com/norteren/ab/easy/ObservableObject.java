/*
 * A Scriptable that holds a set of observers but exposes no properties: reads return null, has
 * returns false, writes and deletes are ignored, and it has no ids, prototype or parent scope.
 * observe and unobserve only add to or remove from the observer set. Nothing here ever notifies
 * the observers, and the scope argument is ignored.
 */
package com.norteren.ab.easy;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Scriptable;

public class ObservableObject implements Observable, Scriptable {

    /**
     * Created lazily on the first observe; an unobserve before that does nothing.
     */
    private Set<Observer> observers;

    @Override
    public void observe( Observer observer, Scope scope ) {
        if ( observers == null )
            observers = new HashSet<>();
        observers.add( observer );
    }

    @Override
    public void unobserve( Observer observer, Scope scope ) {
        if ( observers != null )
            observers.remove( observer );
    }

    @Override
    public String getClassName() {
        return "ObservableObject";
    }

    @Override
    public Object get( String s, Scriptable scriptable ) {
        return null;
    }

    @Override
    public Object get( int i, Scriptable scriptable ) {
        return null;
    }

    @Override
    public boolean has( String s, Scriptable scriptable ) {
        return false;
    }

    @Override
    public boolean has( int i, Scriptable scriptable ) {
        return false;
    }

    @Override
    public void put( String s, Scriptable scriptable, Object o ) {

    }

    @Override
    public void put( int i, Scriptable scriptable, Object o ) {

    }

    @Override
    public void delete( String s ) {

    }

    @Override
    public void delete( int i ) {

    }

    @Override
    public Scriptable getPrototype() {
        return null;
    }

    @Override
    public void setPrototype( Scriptable scriptable ) {

    }

    @Override
    public Scriptable getParentScope() {
        return null;
    }

    @Override
    public void setParentScope( Scriptable scriptable ) {

    }

    @Override
    public Object[] getIds() {
        return new Object[0];
    }

    @Override
    public Object getDefaultValue( Class<?> aClass ) {
        return null;
    }

    @Override
    public boolean hasInstance( Scriptable scriptable ) {
        return false;
    }

}
