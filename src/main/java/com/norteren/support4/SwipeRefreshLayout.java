/*
 * A swipe-to-refresh container that reports each pull as a "SwipeRefresh" event to the JSActivity
 * of its hosting activity. This happens only when that activity is a JSActivityProvider; otherwise
 * the pull does nothing. The spinner is never stopped here.
 */
package com.norteren.support4;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.norteren.ab.JSActivity;
import com.norteren.ab.JSActivityProvider;
import com.norteren.ab.Utils;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
        init();
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                Activity activity = Utils.toActivity(getContext());
                if(activity instanceof JSActivityProvider) {
                    JSActivity jsa = (JSActivity)((JSActivityProvider)activity).getJSActivity();
                    int id = getId();
                    // A view with id 42 sends {"id":42}, and a view without a positive id sends
                    // {}.
                    String arg = id>0? ("{\"id\":"+id+"}") : "{}";
                    jsa.fireEvent("SwipeRefresh", arg);
                }
            }
        });
    }

}
