package com.norteren.app.notification;

import android.app.Notification;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

/** Determinate progress bar; the maximum defaults to 100. */
public class PercentProgress extends Progress {
// ignore on //

    private Action progress, max;

// ignore off //

    public void updateBuilder(
            Notification.Builder builder, Scope scope) {
        // The bar is determinate; max defaults to 100 and progress to 0, so an unset progress
        // shows an empty bar.
        builder.setProgress(
                evalToInteger(max, 100, scope),
                evalToInteger(progress, 0, scope),
                false);
    }
}
