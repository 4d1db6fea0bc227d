/*
 * Registers this widget's lifecycle handlers on the easy event bus. The update event is always
 * registered under "widget.onUpdate." followed by the widget name. The disabled, enabled, deleted
 * and restored events are registered only when their actions are declared, and their names do not
 * include the widget name. Each handler runs its action in a fresh scope with the event arguments
 * bound by name, and returns null.
 */
package com.norteren.app;

import android.util.Log;
import android.widget.RemoteViews;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Component;
import com.norteren.app.app_widget.ResizeMode;

public class AppWidget extends Component {
	private DimensionSource minHeight;
	private DimensionSource minWidth;
	private LayoutSource layout;
	private DrawableAttributeSource previewImage;
	private Action onDeleted;
	private Action onUpdate;
	private Action onEnabled;
	private Action onDisabled;
	private Action onRestored;
	private DoubleValue updatePeriod;
	private StringValue configActivity;
	private ResizeMode resizeMode;

	public void setup(final Easy easy) {
		super.setup(easy);
		easy.events.addHandler("widget.onUpdate." + getName(),
				new Events.Handler() {
					public Object onEvent(String eventName, Object... args) {
						// args[0] is exposed as "manager" and args[1] as "id".
						Object manager = args[0];
						Object id = args[1];
						Log.i("AppWidget", "layout=" + layout);
						// The layout is checked when the event fires, not during setup.
						if (layout == null)
							throw new AppError("The layout is null", "layout");
						if (debug())
							debug("layout: " + layout.getAttributeValue());
						int layoutId = easy.getIntRef(layout.getAttributeValue(),
								"layout");
						// The RemoteViews are built even when onUpdate is absent, but then they
						// are not used.
						RemoteViews views = new RemoteViews(easy.context.getPackageName(),
								layoutId);
						if (onUpdate != null) {
							Scope scope = makeNewScope();
							scope.put("manager", manager);
							scope.put("id", id);
							scope.put("views", views);
							easy.execute(onUpdate, scope);
						}
						return null;
					}
				});
		if (onDisabled != null)
			easy.events.addHandler("widget.onDisabled",
					new Events.Handler() {
						public Object onEvent(String eventName, Object... args) {
							Scope scope = makeNewScope();
							easy.execute(onDisabled, scope);
							return null;
						}
					});
		if (onEnabled != null)
			easy.events.addHandler("widget.onEnabled",
					new Events.Handler() {
						public Object onEvent(String eventName, Object... args) {
							Scope scope = makeNewScope();
							easy.execute(onEnabled, scope);
							return null;
						}
					});
		if (onDeleted != null)
			easy.events.addHandler("widget.onDeleted",
					new Events.Handler() {
						public Object onEvent(String eventName, Object... args) {
							Scope scope = makeNewScope();
							Object ids = args[0];
							scope.put("ids", ids);
							easy.execute(onDeleted, scope);
							return null;
						}
					});
		if (onRestored != null)
			easy.events.addHandler("widget.onRestored",
					new Events.Handler() {
						public Object onEvent(String eventName, Object... args) {
							Scope scope = makeNewScope();
							Object oldIds = args[0];
							Object newIds = args[1];
							scope.put("oldIds", oldIds);
							scope.put("newIds", newIds);
							easy.execute(onRestored, scope);
							return null;
						}
					});
	}
}
