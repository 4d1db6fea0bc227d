package com.norteren.app.pending_intent;

import android.app.PendingIntent;
import android.content.Intent;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

/** Allows other applications to start an activity.

<h3>Result</h3>
A PendingIntent. A wrapper over an {@link android.content.Intent};

<h3>Fields</h3>
<table>
<tr><td valign=top><code>intent</code></td>
    <td>An {@link android.content.Intent};</td></tr>
<tr><td><code>requestCode</code></td>
    <td>An integer, identifies this request.</td></tr>
<tr><td><code>flags</code></td>
    <td>An integer combination of
        {@link android.app.PendingIntent};</td></tr>
</table>

 */
public class StartActivity extends AppObject implements Action {

    // ignore //

    private Action intent;
    private Action requestCode;
    private Action flags;

    // ignore off //

    @Override
    public Object execute(Scope scope) {
        Intent intent = this.evalToType(this.intent, Intent.class, scope);
        // requestCode and flags default to 0; intents that differ only in extras and share a
        // request code resolve to the same PendingIntent.
        int requestCode = this.evalToInteger(this.requestCode, 0, scope);
        int flags = this.evalToInteger(this.flags, 0, scope);

        // Android 12+ requires an explicit mutability flag; default to immutable
        if (easy.androidSdk >= 31)
            if ((flags & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) == 0)
                flags |= PendingIntent.FLAG_IMMUTABLE;

        // This logging runs after the mutability default, so it shows the flags actually passed;
        // for example, flags 0 are logged as FLAG_IMMUTABLE.
        if (debug())
            debug("intent=" + intent.toURI() +
                ", code=" + requestCode +
                ", flags=" + flags);
        // The PendingIntent is returned through the scope result.
        scope.putResult(PendingIntent.getActivity(
                easy.context, requestCode, intent, flags));

        return scope.result();
    }

}
