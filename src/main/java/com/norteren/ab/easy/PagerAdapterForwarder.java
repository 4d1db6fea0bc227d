/*
 * Implements an Android PagerAdapter by forwarding each callback to the method of the same name on
 * a script object, so a pager's pages can come from JavaScript. Arguments are passed as Java
 * values, and results are cast to the types the adapter API expects.
 */
package com.norteren.ab.easy;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import org.mozilla.javascript.ScriptableObject;

public class PagerAdapterForwarder extends PagerAdapter {

    final public ScriptableObject object;
    /**
     * Reused for every call that takes no arguments.
     */
    final private Object[] emptyArgs = new Object[0];

    public PagerAdapterForwarder(ScriptableObject obj ) {
        this.object = obj;
    }

    @Override
    public int getCount() {
        Object ret = ScriptableObject.callMethod( object, "getCount", emptyArgs );
        // The script result is read as a Number, so any numeric JavaScript value works and
        // intValue drops any fractional part.
        return ( (Number)ret ).intValue();
    }

    @Override
    public boolean isViewFromObject( @NonNull View view, @NonNull Object obj ) {
        Object ret = ScriptableObject.callMethod( object, "isViewFromObject", new Object[] { view, obj } );
        // The script must return a boolean; the result is cast directly.
        return (Boolean) ret;
    }

    /**
     * Reference equality, static so it can be called without an instance.
     */
    static public boolean same( Object a, Object b ) {
        return a == b;
    }

    @NonNull
    @Override
    public Object instantiateItem( @NonNull ViewGroup container, int position ) {
        return ScriptableObject.callMethod( object, "instantiateItem",
                new Object[] { container, position } );
    }

    @Override
    public void destroyItem( @NonNull ViewGroup container, int position, @NonNull Object object ) {
        // this.object is needed because the parameter named object shadows the field.
        ScriptableObject.callMethod( this.object, "destroyItem",
                new Object[] { container, position, object } );
    }

    @Nullable
    @Override
    public CharSequence getPageTitle( int position ) {
        Object ret = ScriptableObject.callMethod( object, "getPageTitle",
                new Object[] { position } );
        // Any returned value but null is turned into text with toString.
        return ret == null ? null : ret.toString();
    }

}
