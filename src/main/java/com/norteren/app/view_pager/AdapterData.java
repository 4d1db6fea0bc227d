/*
 * An action that returns the current pager item, which the adapter stores under DATA in each page
 * scope. It also forwards observer registration to that item when the item is Observable.
 */
package com.norteren.app.view_pager;

import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Observer;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class AdapterData extends AppObject implements Action {

    public static String DATA = "_vpDataItem_";

    @Override
    public Object execute(Scope scope) {
        Object dataItem = scope.get(DATA);
        if (debug()) debug("type: " + typeOf(dataItem) +
                ", value: " + dataItem);
        // An undefined item is normalised to a null result instead of being passed through.
        if (!isDefined(dataItem)) {
            if (debug()) debug("setting result to null");
            dataItem = null;
        }
        scope.putResult(dataItem);
        return scope.result();
    }

    @Override
    public void observe(Observer observer, Scope scope) {
        Object dataItem = scope.get(DATA);
        // Items that are not Observable are silently skipped, so observing a plain item has no
        // effect.
        if (dataItem instanceof Observable)
        ((Observable) dataItem).observe(observer, scope);
    }

    @Override
    public void unobserve(Observer observer, Scope scope) {
        Object dataItem = scope.get(DATA);
        if (dataItem instanceof Observable)
            ((Observable) dataItem).unobserve(observer, scope);
    }
}
