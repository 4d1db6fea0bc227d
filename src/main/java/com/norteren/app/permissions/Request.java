package com.norteren.app.permissions;

import android.content.pm.PackageManager;

import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.app.Permissions;

/** Request from the user to grant permissions to this app.

<h3>Context</h3>
{@code checkResult} - the result of checking the permissions
before the request.

<h3>Result</h3>
The result of checking the permissions before the request.

<h3>Fields</h3>
<table>
<tr><td valign=top><code>permissions</code></td>
    <td>A {@link Permissions} node describing the permissions
        to request. Optional.
        By default, it will be the list of all permissions requested
        in the manifest.</td></tr>
<tr><td><code>onGranted</code></td>
    <td>An action, executed when all the permissions have been granted.</td></tr>
<tr><td><code>onDenied</code></td>
    <td>An action, executed when at least one of the permissions
        has not been granted.</td></tr>
<tr><td><code>onResult</code></td>
    <td>An action, always executed at the end. After a request to the user
        it gets the context from this node, plus 3 variables:
        <br><code>permissions, grantResults, requestCode</code></td></tr>
</table>

*/
public class Request extends AppObject implements Action {

//ignore//
    private Permissions permissions;
    private Action onGranted, onDenied, onResult;
//ignore off//

    @Override
    public Object execute(Scope outerScope) {
        com.norteren.ab.easy.Permissions.Result result = null;
        String[] perms = null;
        if (permissions != null) perms = permissions.getList();
        result = easy.permissions.checkInJava(perms);
        // checkResult is stored before the callback scope is made from outerScope.
        outerScope.put("checkResult", result);
        Scope callbackScope = makeNewScope(outerScope);

        // When nothing is denied, no request is made and the callbacks run at once in the outer
        // scope, without requestCode, permissions or grantResults.
        if (result.denied.size() == 0) {
            easy.execute(onGranted, outerScope);
            easy.execute(onResult, outerScope);
        } else {
            // Only the low 16 bits of the node id are kept, because permission request codes must
            // fit in 16 bits; for example, 0x12345 becomes 0x2345.
            final int code = this.getNodeId() & 0xFFFF;
            easy.events.addHandler("onRequestPermissionsResult",
                new Events.Handler() {
                    public Object onEvent(String event, Object... params) {
                        int requestCode = (int) params[0];
                        String[] permissions = (String[]) params[1];
                        int[] grantResults = (int[]) params[2];
                        // Results carrying another code are ignored and the handler stays
                        // registered, so several requests can wait at the same time.
                        if (requestCode != code) return null;
                        // The handler removes itself on the first matching result, so the
                        // callbacks run once per request.
                        easy.events.removeHandler("onRequestPermissionsResult", this);
                        callbackScope.put("requestCode", requestCode);
                        callbackScope.put("permissions", permissions);
                        callbackScope.put("grantResults", grantResults);
                        // An empty grantResults array means the request was cancelled, so it
                        // counts as denied.
                        boolean allGranted = grantResults.length > 0;
                        for (int i = 0; i < grantResults.length; ++i)
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        if (allGranted)
                            easy.execute(onGranted, callbackScope);
                        else
                            easy.execute(onDenied, callbackScope);
                        easy.execute(onResult, callbackScope);
                        return null;
                    }
                });
            // Only the permissions that were denied at check time are requested.
            String[] denied = new String[result.denied.size()];
            result.denied.toArray(denied);
            easy.activity.requestPermissions(denied, code);
        }

        // The result is the check made before the request, and it is set before the user answers.
        outerScope.putResult(result);
        return null;
    }
}
