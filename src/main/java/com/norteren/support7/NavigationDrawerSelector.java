/*
 * A ViewSelector that, while attached to a window, listens for a broadcast whose action is the
 * hosting activity's class name plus ".NavigationDrawer.selectionChanged". When one arrives, it
 * switches to the position given in an "index" extra or, if there is none, to the view id given in
 * an "id" extra. Both registration and unregistration happen only when the context resolves to an
 * Activity.
 */
package com.norteren.support7;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;

import com.norteren.ab.Utils;
import com.norteren.ab.ViewSelector;

public class NavigationDrawerSelector extends ViewSelector {
    public NavigationDrawerSelector(Context context) {
        super(context);
    }

    public NavigationDrawerSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawerSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A new receiver is created on each attach and unregistered on detach.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("Nav..DrawerSelector", "Received notification");
                // "index" takes precedence over "id". An id of 0 or less is ignored.
                if (intent.hasExtra("index")) {
                    int pos = intent.getIntExtra("index", 0);
                    Log.i("Nav..DrawerSelector", "pos="+pos);
                    switchToPosition(pos);
                } else if (intent.hasExtra("id")) {
                    int id = intent.getIntExtra("id", 0);
                    Log.i("Nav..DrawerSelector", "id="+id);
                    if (id > 0)
                        switchTo(id);
                }
            }
        };
        Activity activity = Utils.toActivity(getContext());
        if (activity != null) {
            IntentFilter filter = new IntentFilter();
            // The action includes the activity's class name, so selectors in different activities
            // only react to broadcasts aimed at their own activity.
            filter.addAction(activity.getClass().getName()+".NavigationDrawer.selectionChanged");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Uses the same condition as registration, so unregister is only attempted when a receiver
        // was registered.
        if (Utils.toActivity(getContext()) != null)
            getContext().unregisterReceiver(receiver);
    }
}
