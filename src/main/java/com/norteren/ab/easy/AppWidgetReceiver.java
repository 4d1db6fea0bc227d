/*
 * Forwards app widget broadcasts to the app as named events. Each broadcast gets a new Easy, set
 * up before super.onReceive calls the callbacks below and shut down afterwards, so the callbacks
 * use easy only during that call.
 */
package com.norteren.ab.easy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class AppWidgetReceiver extends AppWidgetProvider {

    private Easy easy;

    @Override
    public void onReceive(Context context, Intent intent) {
        easy = new Easy();
        easy.setupForWidget(this, context, intent);
        super.onReceive(context, intent);
        easy.shutDown();
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One event is sent per widget id, and its name ends with the concrete receiver's simple
        // class name, so each subclass has its own update event.
        for(int i = 0; i < appWidgetIds.length; i++) {
            easy.events.dispatchEvent("widget.onUpdate."+getClass().getSimpleName(), appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The whole id array goes as a single argument.
        easy.events.dispatchEvent("widget.onDeleted", (Object) appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        easy.events.dispatchEvent("widget.onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        easy.events.dispatchEvent("widget.onDisabled");
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        easy.events.dispatchEvent("widget.onRestored", oldWidgetIds, newWidgetIds);
    }
}
