/*
 * Sends a named event with its data, either inside the app through easy.events or as a broadcast
 * limited to this package.
 */
package com.norteren.app;

import android.content.Intent;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.NativeArray;

public class DispatchEvent extends AppObject implements Action {
    private LazyField<Action> name;
    private LazyField<Action> data;
    private LazyField<BooleanValue> appWide;

    @Override
    public Object execute(Scope scope) {
        String name = evalToString(this.name, null, scope);
        if (name == null || name.length() == 0)
            throw new AppError("The name is null or empty", "name");

        Object event = executeIfAction(data, scope);
        Object[] data;
        // A script array is spread into one data element per entry, any other non-null value
        // becomes a single element, and null gives none. Example: [1, 'a'] gives two elements,
        // while 5 gives one.
        if (event instanceof NativeArray) {
            NativeArray nArray = (NativeArray) event;
            int l = (int) nArray.getLength();
            data = new Object[l];
            for (int i = 0; i < l; i++) {
                data[i] = nArray.get(i, nArray);
            }
        } else if (event != null) {
            data = new Object[] {event};
        } else
            data = new Object[0];

        // Defaults to false, in which case the event goes to easy.events and that call's return
        // becomes the result.
        boolean appWide = evalToBoolean(this.appWide, false, scope);
        if (debug()) debug("Dispatching event '" + name + "', data=" + event +
                ", appWide=" + appWide);
        if (appWide) {
            Intent intent = new Intent(Easy.ACTION_EVENT_BROADCAST);
            intent.putExtra("name", name);
            String[] ss = new String[data.length];
            // Broadcast data is sent as strings, so each element is converted by string
            // concatenation and null becomes the text null.
            for (int i = 0; i < data.length; i++)
                ss[i] = "" + data[i];
            intent.putExtra("data", ss);
            // Limiting the broadcast to this package keeps other apps from receiving it.
            intent.setPackage(easy.appContext.getPackageName());
            easy.context.sendBroadcast(intent);
            scope.putResult(true);
        } else
            scope.putResult(easy.events.onEvent(name, data));

        return scope.result();
    }
}
