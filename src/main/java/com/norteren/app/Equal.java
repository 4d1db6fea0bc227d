/*
 * An action that executes two child actions and yields whether their results are equal by equals.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class Equal extends AppObject implements Action {

    private LazyField<Action> a;
    private LazyField<Action> b;

    @Override
    public Object execute(Scope scope) {
        Object r1 = easy.execute(a, scope);
        Object r2 = easy.execute(b, scope);
        // Two null results count as equal; otherwise the equals of the non-null result decides.
        boolean equal = r1 == null? r2 == null || r2.equals(r1)
            : r1.equals(r2);
        scope.putResult(equal);
        return scope.result();
    }

}
