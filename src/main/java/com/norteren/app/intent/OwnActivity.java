/*
 * Builds an intent aimed at an activity of this app. The base intent is built first, then the
 * activity name is evaluated and set as the class, and the package is set to the app's own
 * package.
 */
package com.norteren.app.intent;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.Intent;

public class OwnActivity extends Intent
{
    private Action activity;
    
    @Override
    public android.content.Intent getIntent(Scope scope)
    {
        android.content.Intent intent = super.getIntent(scope);
        // overwrite any data provided
        String activity = evalToString(this.activity, null, scope);
        if (activity == null)
            throw new AppError("No activity provided");
        // A bare name such as Main becomes packageName.Main; a name with a dot is used unchanged.
        if (!activity.contains("."))
            activity = easy.context.getPackageName() + "." + activity;

        intent.setClassName(easy.context.getPackageName(), activity);
        intent.setPackage(easy.context.getPackageName());
        return intent;
    }
}
