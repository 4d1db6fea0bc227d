/*
 * Exposes the platform AppWidgetManager for the app context by storing it as the scope result and
 * returning that result.
 */
package com.norteren.app.app_widget;

import android.appwidget.AppWidgetManager;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Manager extends AppObject implements Action {
  public Object execute(Scope scope) {
    scope.putResult(AppWidgetManager.getInstance(easy.context));
    return scope.result();
  }
}
