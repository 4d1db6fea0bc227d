/*
 * Reads the current key stored in the scope under "_key_" and returns it as the scope result. It
 * fails when the key is undefined.
 */
package com.norteren.app.for_each;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Key extends AppObject implements Action {

    @Override
    public Object execute(Scope scope) {
        Object key = scope.get("_key_");
        if (!isDefined(key)) throw new AppError("The key is undefined");
        if (debug()) debug("key=" + key);
        scope.putResult(key);
        return scope.result();
    }
}
