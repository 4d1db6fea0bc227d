/*
 * Stops a service of this app by joining the package name and the configured service name into the
 * intent's explicit class name, on top of the intent that Stop builds.
 */
package com.norteren.app.service;

import android.content.Intent;

import com.norteren.ab.easy.Scope;
import com.norteren.app.CommonNode;
import com.norteren.app.StringValue;

public class StopOwn extends Stop {
    private StringValue service;

    @Override
    public Intent getIntent(Scope scope) {
        Intent intent = super.getIntent(scope);

        String packageName = easy.context.getPackageName();
        String className = evalToString(service, null, scope);

        // With package "a.b" and service "Worker", the target is "a.b.Worker". A missing name
        // throws, and Stop.execute routes that to onError like any other failure.
        if (className != null && className.length() > 0 ) {
            intent.setClassName(easy.context,
                    packageName + "." + className);
        } else
            throw new CommonNode.AppError(
                    "The service name is null or empty");
        return intent;
    }

}
