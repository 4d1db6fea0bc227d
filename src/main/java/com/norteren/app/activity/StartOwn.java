/*
 * Start variant that targets an activity in this app, naming the class as the package name plus
 * the evaluated activity name.
 */
package com.norteren.app.activity;

import android.content.Intent;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class StartOwn extends Start {
    private LazyField<Action> activity;

    @Override
    public Intent getIntent(Scope scope) {
        Intent intent = super.getIntent(scope);
        String appName = easy.context.getPackageName();
        String activityName = evalToString(activity, null, scope);
        // For package com.example and activity Main the class name is com.example.Main; a null or
        // empty name raises AppError.
        if (activityName != null && activityName.length() != 0) {
            intent.setClassName(
                    easy.context,
                    appName + "." + activityName);
        } else throw new AppError("The activity name is null or empty");
        return intent;
    }
}
