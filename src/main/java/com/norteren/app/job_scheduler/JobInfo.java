/*
 * Translates declarative job settings into an android.app.job.JobInfo. build evaluates every
 * setting in the scope and resolves the service class name against the app package. It applies
 * only the settings that evaluated to non-null, so the others keep the Builder defaults. Schedule
 * calls build and hands the result to the JobScheduler.
 */
package com.norteren.app.job_scheduler;

import android.content.ComponentName;
import android.os.PersistableBundle;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.KeyValue;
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
    /**
     * interval and flex are in seconds; build multiplies them by 1000 for the millisecond builder
     * API.
     */
    private Action interval;
    private Action flex;
    private List extras;

    public android.app.job.JobInfo build(Scope scope)
    {
        // Without an id setting the job id is 1, and the scheduler treats jobs with the same id as
        // the same job.
        int id = evalToInteger(this.id, 1, scope);

        String serviceName = evalToString(service, null, scope);
        if (serviceName == null || serviceName.length() == 0)
            throw new AppError("The service is null or empty", "service");

        String packageName = easy.context.getPackageName();
        // A bare name such as SyncService gets the package prefix. The ComponentName always uses
        // the app's own package.
        if (serviceName.indexOf('.') < 0)
            serviceName = packageName + "." + serviceName;

        if (debug()) debug("id=" + id + ", class=" + serviceName);

        Boolean persisted = evalToBoolean(this.persisted, null, scope);
        Integer interval = evalToInteger(this.interval, null, scope);
        Integer flex = evalToInteger(this.flex, null, scope);
        // requiresNetwork is read as a string, not a boolean, because it is resolved as a constant
        // name further down.
        String requiresNetwork = evalToString(this.requiresNetwork, null, scope);
        Boolean requiresBatteryNotLow = evalToBoolean(this.requiresBatteryNotLow, null, scope);
        Boolean requiresCharging = evalToBoolean(this.requiresCharging, null, scope);
        Boolean requiresDeviceIdle = evalToBoolean(this.requiresDeviceIdle, null, scope);
        Boolean requiresStorageNotLow = evalToBoolean(this.requiresStorageNotLow, null, scope);

        android.app.job.JobInfo.Builder builder
                = new android.app.job.JobInfo.Builder(id, new ComponentName(packageName, serviceName));

        // requiresNetwork names a JobInfo NETWORK_TYPE_ constant, read by reflection; an unknown
        // name raises an AppError. Each requirement stays at the builder default unless given.
        if (requiresNetwork != null) {
            try {
                builder.setRequiredNetworkType(android.app.job.JobInfo.class.getField(requiresNetwork).getInt(null));
            } catch (Exception ex) {
                throw new AppError("Invalid requiresNetwork value: " + requiresNetwork, "requiresNetwork");
            }
        }
        if (requiresBatteryNotLow != null)
            builder.setRequiresBatteryNotLow(requiresBatteryNotLow);
        if (requiresCharging != null)
            builder.setRequiresCharging(requiresCharging);
        if (requiresDeviceIdle != null)
            builder.setRequiresDeviceIdle(requiresDeviceIdle);
        if (requiresStorageNotLow != null)
            builder.setRequiresStorageNotLow(requiresStorageNotLow);
        // Each extra is a KeyValue whose value is a string, number or boolean.
        if (extras != null) {
            PersistableBundle bundle = new PersistableBundle();
            for (int i = 0; i < extras.size(); i++) {
                KeyValue keyValue = (KeyValue) extras.get(i);
                String key = keyValue.getKey(scope);
                Object value = keyValue.getValue(scope);
                // Null and text go in as strings, and Integer and Long keep their types. Any other
                // Number, such as a Float 1.5, is stored as the double 1.5, and a Boolean uses
                // putBoolean.
                if (value == null || value instanceof CharSequence)
                    bundle.putString(key, value == null ? null : value.toString());
                else if (value instanceof Integer)
                    bundle.putInt(key, (Integer) value);
                else if (value instanceof Long)
                    bundle.putLong(key, (Long) value);
                else if (value instanceof Number)
                    bundle.putDouble(key, ((Number) value).doubleValue());
                else if (value instanceof Boolean)
                    bundle.putBoolean(key, (Boolean) value);
                else
                    throw new AppError("Cannot put value into extras, type=" + value.getClass().getName(), key);
            }
            builder.setExtras(bundle);
        }

        if (interval != null) {
            // The flex form is used only when flex is set and the SDK is 24 or later; otherwise
            // flex is ignored. For example, interval 900 with flex 300 gives a 900000 ms period
            // with a 300000 ms flex window.
            if (flex != null && easy.androidSdk >= 24) {
                if (debug()) debug("Setting interval=" + interval + " and flex=" + flex);
                builder.setPeriodic(interval * 1000, flex * 1000);
            } else {
                if (debug()) debug("Setting interval=" + interval);
                builder.setPeriodic(interval * 1000);
            }
        }

        if (persisted != null) {
            if (debug()) debug("Setting persisted=" + persisted);
            builder.setPersisted(persisted);
        }
        
        return builder.build();
    }
}
