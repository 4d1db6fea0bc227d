/*
 * Looks up the ids of every placed instance of one app widget provider and returns them as a
 * script array through the scope result.
 */
package com.norteren.app.app_widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import org.mozilla.javascript.Scriptable;

public class List extends AppObject implements Action {
  private Action appWidget;

  @Override
  public Object execute(Scope scope) {
    String appWidgetName = evalToString(appWidget, null, scope);
    if (appWidgetName == null || appWidgetName.length() == 0)
      throw new CommonNode.AppError("The widget name is null or empty", "appWidget");
    AppWidgetManager mgr = AppWidgetManager.getInstance(easy.context);
    String packageName = easy.context.getPackageName();
    // The provider class is looked up directly in the app package: package a.b and name Clock give
    // a.b.Clock.
    String widgetClassName = packageName + "." + appWidgetName;
    ComponentName cn = new ComponentName(packageName, widgetClassName);
    int ids[] = mgr.getAppWidgetIds(cn);
    Scriptable result = easy.newArray();
    // No placed instances yields an empty array rather than null.
    if (ids != null && ids.length != 0)
      for (int i = 0; i < ids.length; i++)
        result.put(i, result, ids[i]);
    if (debug())
      debug("number of ids: " + (ids == null ? 0 : ids.length));
    scope.putResult(result);
    return scope.result();
  }

}
