package com.norteren.app.permissions;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.app.Permissions;

import org.mozilla.javascript.Scriptable;

/** Check if permissions have been granted.

<h3>Context</h3>
{@code denied} - an array of strings - A list of denied permissions.
<br> {@code granted} - an array of strings - A list of granted permissions.

<h3>Result</h3>
A scoped object with properties {@code denied}, {@code granted} -
lists of permissions. One of them is always an empty list.

<h3>Fields</h3>
<table>
<tr><td valign=top><code>permissions</code></td>
    <td>The permissions to check.
        If absent, this attribute defaults to all the permissions
        specified in the manifest.</td></tr>
<tr><td><code>onGranted</code></td>
    <td>An action, executed when all the permissions have been granted.
        It receives a scope with the context as in this node, except that
        {@code denied} is an empty list.</td></tr>
<tr><td><code>onDenied</code></td>
    <td>An action, executed when at least one of the permissions
        has not been granted.
        It receives a scope with the context as in this node, except that
        {@code granted} is an empty list.</td></tr>
</table>

*/
public class Check extends AppObject implements Action {

//ignore//

    private Permissions permissions;
    private Action onGranted, onDenied;

//ignore off//

    @Override
    public Object execute(Scope scope) {
        Scriptable result;
        // Without a permissions node, every permission declared in the manifest is checked.
        if (permissions != null)
            result = easy.permissions.check(permissions.getList());
        else result = easy.permissions.check();
        // The result is stored before any callback runs, so the callbacks see it as the scope
        // result.
        scope.putResult(result);
        Scriptable denied = (Scriptable) result.get("denied", result);
        // denied is read as a script array whose length comes back as a Number.
        int deniedLength = ((Number) denied.get("length", denied)).intValue();
        // At most one callback runs: onDenied if anything is denied, onGranted otherwise. An empty
        // list counts as granted, and a missing callback is skipped.
        if (deniedLength != 0 && onDenied != null)
            easy.execute(onDenied, scope);
        else if (deniedLength == 0 && onGranted != null)
            easy.execute(onGranted, scope);
        return scope.result();
    }
}
