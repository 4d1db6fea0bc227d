/*
 * Turns a set of optional boolean fields into an int of Intent flags. getFlags reflects over the
 * fields declared on the runtime class. For each FLAG_ field that evaluates to true, it reads the
 * public static int of the same name on android.content.Intent and ORs it in. Field names must
 * therefore match Intent constant names exactly. execute returns the combined int and also stores
 * it as the scope result.
 */
package com.norteren.app.intent;

import android.content.Intent;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;

import java.lang.reflect.Field;

public class Flags extends AppObject implements Action
{
    /**
     * Each field is named after an Intent constant; a field that is null counts as false.
     */
    private BooleanValue FLAG_ACTIVITY_CLEAR_TASK;
    private BooleanValue FLAG_ACTIVITY_CLEAR_TOP;
    private BooleanValue FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
    private BooleanValue FLAG_ACTIVITY_FORWARD_RESULT;
    private BooleanValue FLAG_ACTIVITY_LAUNCH_ADJACENT;
    private BooleanValue FLAG_ACTIVITY_MULTIPLE_TASK;
    private BooleanValue FLAG_ACTIVITY_NEW_DOCUMENT;
    private BooleanValue FLAG_ACTIVITY_NEW_TASK;
    private BooleanValue FLAG_ACTIVITY_NO_ANIMATION;
    private BooleanValue FLAG_ACTIVITY_NO_HISTORY;
    private BooleanValue FLAG_ACTIVITY_NO_USER_ACTION;
    private BooleanValue FLAG_ACTIVITY_PREVIOUS_IS_TOP;
    private BooleanValue FLAG_ACTIVITY_REORDER_TO_FRONT;
    private BooleanValue FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
    private BooleanValue FLAG_ACTIVITY_RETAIN_IN_RECENTS;
    private BooleanValue FLAG_ACTIVITY_SINGLE_TOP;
    private BooleanValue FLAG_ACTIVITY_TASK_ON_HOME;
    private BooleanValue FLAG_EXCLUDE_STOPPED_PACKAGES;
    private BooleanValue FLAG_FROM_BACKGROUND;
    private BooleanValue FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    private BooleanValue FLAG_GRANT_PREFIX_URI_PERMISSION;
    private BooleanValue FLAG_GRANT_READ_URI_PERMISSION;
    private BooleanValue FLAG_GRANT_WRITE_URI_PERMISSION;
    private BooleanValue FLAG_INCLUDE_STOPPED_PACKAGES;
    private BooleanValue FLAG_RECEIVER_VISIBLE_TO_INSTANT_APPS;
    private BooleanValue FLAG_RECEIVER_FOREGROUND;
    private BooleanValue FLAG_RECEIVER_NO_ABORT;
    private BooleanValue FLAG_RECEIVER_REGISTERED_ONLY;
    private BooleanValue FLAG_RECEIVER_REPLACE_PENDING;
    private BooleanValue FLAG_DEBUG_LOG_RESOLUTION;    

    public int getFlags(final Scope scope)
    {
        int flags = 0;
        // getDeclaredFields includes private fields but only those of the runtime class itself,
        // not of its superclasses.
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            String key = field.getName();
            if (key.startsWith("FLAG_")) {
                BooleanValue booleanField;
                try {
                    // The fields are private, so reflection must make them accessible before
                    // reading them.
                    field.setAccessible(true);
                    Object value = field.get(this);
                    booleanField = (BooleanValue) value;
                } catch (IllegalAccessException e) {
                    throw new Error(e);
                }

                boolean setFlag
                        = booleanField != null ? booleanField.getBoolean() : false;
                
                if (setFlag) {
                    try {
                        // getField finds public fields only. A name with no matching constant on
                        // the running platform throws, and that failure is turned into an AppError
                        // for the key.
                        Field intentField = Intent.class.getField(key);
                        int flagValue = intentField.getInt(null);
                        // For example, if FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP are
                        // both true, flags becomes the bitwise OR of those two constants. False or
                        // null fields add nothing, so all-unset gives 0.
                        flags |= flagValue;
                        
                        if (debug()) debug("Flag " + key + " set");
                    } catch (Throwable e) {
                        throw new AppError("Cannot get flag field value for key=" + key, key);
                    }
                }
            }
        }
        
        scope.putResult(flags);
        
        if (debug()) debug("flags=" + flags);
        return flags;
    }
    
    @Override
    public Object execute(final Scope scope)
    {
        int flags = getFlags(scope);
        scope.putResult(flags);
        return scope.result();
    }
}
