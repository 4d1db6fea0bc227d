/*
 * Redraws every placed instance of a named app widget. It resolves the layout reference to a
 * resource id and finds the widget ids for the provider class in the app package. For each id it
 * builds fresh RemoteViews from that layout, runs every Operation in updates against them, then
 * pushes them to the AppWidgetManager.
 */
package com.norteren.app.app_widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.remote_views.Operation;

public class Update extends AppObject implements Action {
  private Action appWidget;
  private Action layout;
  private com.norteren.app.List updates;

  @Override
  public Object execute(Scope scope) {
    String appWidgetName = evalToString(appWidget, null, scope);
    if (appWidgetName == null || appWidgetName.length() == 0)
      throw new CommonNode.AppError("The widget name is null or empty", "appWidget");

    String layoutRef = evalToResourceReference(layout, null, scope);
    if (layoutRef == null)
      throw new CommonNode.AppError("The layout reference is null", "layout");
    // A resource id of 0 is taken as not found, so the update stops before any widget is touched.
    int layoutId = easy.getIntRef(layoutRef, "layout");
    if (layoutId == 0)
      throw new CommonNode.AppError("The resource not found: " + layoutRef, "layout");

    AppWidgetManager mgr = AppWidgetManager.getInstance(easy.context);
    String packageName = easy.context.getPackageName();
    String widgetClassName = packageName + "." + appWidgetName;
    ComponentName cn = new ComponentName(packageName, widgetClassName);
    int ids[] = mgr.getAppWidgetIds(cn);
    if (ids != null && ids.length != 0)
      for (int i = 0; i < ids.length; i++)
        updateWidget(mgr, ids[i], scope, layoutId);

    // Returns null and leaves the scope result unset.
    return null;
  }

  private void updateWidget(AppWidgetManager mgr, int id, Scope scope, int layoutId) {
    // each widget gets its own scope carrying its id
    scope = makeNewScope(scope);
    scope.put("id", id);
    RemoteViews views = new RemoteViews(easy.context.getPackageName(), layoutId);
    // Operations run in list order on the same views, so a later one can override a setting made
    // by an earlier one; updates must be non-null.
    int cnt = updates.size();
    for (int i = 0; i < cnt; i++)
      ((Operation) updates.get(i)).doOperation(scope, views);
    if (debug())
      debug("Updating widget " + id + ", views: " + views.toString());
    mgr.updateAppWidget(id, views);
  }
}
