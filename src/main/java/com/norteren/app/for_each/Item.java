/*
 * Reads the current data item stored in the scope under "_item_" and returns it as the scope
 * result. If the item is not defined, it fails with an AppError.
 */
package com.norteren.app.for_each;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

/**
 * Gets the value of the current data item.
 */
public class Item extends AppObject implements Action {

    @Override
    public Object execute(Scope scope) {
        Object item = scope.get("_item_");
        if (!isDefined(item)) throw new AppError("The item is undefined");
        if (debug()) debug("item=" + item);
        scope.putResult(item);
        return scope.result();
    }
}
