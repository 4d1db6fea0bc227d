/*
 * Applies system UI visibility flags to an activity's decor view and reapplies them after a delay
 * each time the navigation bar reappears.
 */
package com.norteren.app.activity;

import android.app.Activity;
import android.view.View;

import com.norteren.app.AppObject;

public class HideNavigation extends AppObject {

    public static void setDecorViewFlags (Activity activity, int flags) {
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static void onActivityCreate (Activity activity, int flags, int delay) {
        setDecorViewFlags(activity, flags);
        View decorView = activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            // The listener fires on every visibility change, but only a cleared hide-navigation
            // bit posts the flags again after delay milliseconds.
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                decorView.postDelayed(
                        () ->  setDecorViewFlags(activity, flags),
                        delay);
            }
        });
    }
}
