package com.norteren.app.remote_views;

import android.widget.RemoteViews;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

/** Sets the progress of a progress bar within the given remote views.
<h3>Fields</h3>
<table>
<tr><td valign=top><code>value</code></td>
    <td>The progress to set.</td></tr>
<tr><td><code>max</code></td>
    <td>The max possible progress.</td></tr>
</table>

Inherits fields from:
{@link Update}, {@link Operation}
*/
public class SetProgress extends Update {

//ignore//

    /** The value of the progress to set.
        The value can be between 0 and max.
        Default is 0. */
    private Action value;

    /** The maximum progress allowed.
        When the actual progress is equal to max,
        the progress bar is full.
        Default is 100. */
    private Action max;

//ignore off//

    @Override
    public void updateViews(RemoteViews remoteViews, Scope scope, int id, String method) {
        // Defaults of 0 and 100 give an empty bar, and the value is not clamped here; for example,
        // value 25 with max 50 fills half the bar.
        int value = this.evalToInteger(this.value, 0, scope);
        int max = this.evalToInteger(this.max, 100, scope);
        // The method name from Update is not used; setProgressBar sets max, progress and
        // determinate mode directly.
        remoteViews.setProgressBar(id, max, value, false);
        if (debug()) debug("execute max=" + max
                + ", value=" + value
                + ", id=" + id);
    }
}
