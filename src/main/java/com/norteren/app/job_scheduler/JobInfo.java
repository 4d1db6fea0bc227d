package com.norteren.app.job_scheduler;

import android.content.ComponentName;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.List;
import com.norteren.app.StringValue;

public class JobInfo extends AppObject
{
    private StringValue service;
    private Action id;
    private Action persisted;
    private Action requiresNetwork;
    private Action requiresBatteryNotLow;
    private Action requiresCharging;
    private Action requiresDeviceIdle;
    private Action requiresStorageNotLow;
    private Action interval;
    private Action flex;
    private List extras;

    public android.app.job.JobInfo build(Scope scope)
    {
        // Without an id, job id 1 is used.
        int id = evalToInteger(this.id, 1, scope);

        String serviceName = evalToString(service, null, scope);
        if (serviceName == null || serviceName.length() == 0)
            throw new AppError("The service is null or empty", "service");

        String packageName = easy.context.getPackageName();
        // Bare class names are resolved in the app's own package.
        if (serviceName.indexOf('.') < 0)
            serviceName = packageName + "." + serviceName;

        if (debug()) debug("id=" + id + ", class=" + serviceName);

        Boolean persisted = evalToBoolean(this.persisted, null, scope);
        Integer interval = evalToInteger(this.interval, null, scope);
        Integer flex = evalToInteger(this.flex, null, scope);
        // evaluated for their side effects only
        evalToString(this.requiresNetwork, null, scope);
        evalToBoolean(this.requiresBatteryNotLow, null, scope);
        evalToBoolean(this.requiresCharging, null, scope);
        evalToBoolean(this.requiresDeviceIdle, null, scope);
        evalToBoolean(this.requiresStorageNotLow, null, scope);

        android.app.job.JobInfo.Builder builder
                = new android.app.job.JobInfo.Builder(id, new ComponentName(packageName, serviceName));

        // Interval and flex are given in seconds and multiplied into milliseconds, so 900 becomes
        // 900000. Values above 2147483 seconds overflow int in the multiplication.
        if (interval != null) {
            // Flex is applied only on API 24 and later. On older platforms it is ignored and only
            // the interval is set.
            if (flex != null && easy.androidSdk >= 24) {
                if (debug()) debug("Setting interval=" + interval + " and flex=" + flex);
                builder.setPeriodic(interval * 1000, flex * 1000);
            } else {
                if (debug()) debug("Setting interval=" + interval);
                builder.setPeriodic(interval * 1000);
            }
        }

        // Persistence stays at the builder default unless a value is given.
        if (persisted != null) {
            if (debug()) debug("Setting persisted=" + persisted);
            builder.setPersisted(persisted);
        }
        
        return builder.build();
    }
}
