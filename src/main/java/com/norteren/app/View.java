/*
 * Binds declarative view nodes to inflated Android views. execute inflates a generated layout, and
 * tryToSetupView walks the tree, matching each view to its node through the _eview_ tag or a
 * numeric String tag. A view's first match gets the full setupView and later matches get
 * reuseView. setupView installs listeners that run script actions in fresh scopes, and setupValues
 * binds four value properties through valueSetup. valueSetup re-applies a value on the main thread
 * when it changes and unobserves on detach, using runnables queued per view under tag keys.
 * setupRemoteView instead routes onClick for a RemoteViews through a broadcast receiver.
 */
package com.norteren.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RemoteViews;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.MapObject;
import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Observer;
import com.norteren.ab.easy.RemoteRevivable;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.State;
import com.norteren.easy.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

public class View extends LayoutElement implements RemoteRevivable {
	/**
	 * Each LazyField below is null when the node does not declare that property; setupView and
	 * setupValues test for null before installing the matching listener or binding.
	 */
	private LazyField<Action> enabledValue;
	private LazyField<Action> visibilityValue;
	private LazyField<Persist> persist;
	private LazyField<Action> onUpdate;
	private LazyField<Action> onPopulate;
	private LazyField<Action> backgroundColorValue;
	private LazyField<Action> clickableValue;
	private LazyField<Action> onClick;
	private LazyField<Action> onLongClick;
	private LazyField<Action> onTouch;
	private LazyField<Action> onTouchDown;
	private LazyField<Action> onTouchUp;
	private LazyField<Action> onTouchMove;
	private LazyField<Action> onLayoutChange;
	private LazyField<Action> onAttachedToWindow;
	private LazyField<Action> onDetachedFromWindow;
	private LazyField<Action> onFocusChange;
	private LazyField<Action> onFocusLoss;
	private LazyField<Action> onFocusGain;
	private LazyField<Action> onInit;

	/**
	 * Scope key under which each handler installed by setupView receives the Android view, next to
	 * the plain 'view' key.
	 */
	public static final String THIS_VIEW = "_ThisView_";
	private LazyField<BooleanValue> requestFocus;

	/**
	 * Finds the node for an Android view. It first uses the node stored under _eview_ by
	 * setupView, then a String tag parsed as a node id and looked up in easy. A non-numeric tag, a
	 * null easy, or a node that is not a View gives null.
	 */
	public static View getEasyView(android.view.View view, Easy easy) {
		View easyView = (View) view.getTag(R.id._eview_);
		if (easyView != null)
			return easyView;

		Object tag = view.getTag();
		if (tag instanceof String && easy != null) try {
			int id = Integer.parseInt(tag.toString());
			CommonNode node = easy.findNode(id);
			if (node instanceof View)
				return (View) node;
		} catch (NumberFormatException  nfe) {
		}
		return null;
	}

	
	@Override
	public Object execute(Scope scope) {
		// The layout resource is named "_gen" followed by this node's int id, so each node has its
		// own generated layout.
		int id = easy.getIntRef("_gen" + getIntId(), "layout");
		LayoutInflater inflater = LayoutInflater.from(easy.context);
		android.view.View view = inflater.inflate(id, null);

		tryToSetupView(view, easy, scope, true);

		scope.putResult(view);
		return scope.result();
	}

	/**
	 * Reads per-view values kept in a MapObject under the _evmap_ tag; a null view or a view with
	 * no map yet gives null.
	 */
	public static Object getMapValue(android.view.View view, String n) {
		if (view == null) return null;
		MapObject map = (MapObject) view.getTag(R.id._evmap_);
		return map != null ? map.get(n) : null;
	}

	public static void setMapValue(android.view.View view, String n, Object v) {
		// The map is created on the first write, so reads made before any write return null rather
		// than failing.
		MapObject map = (MapObject) view.getTag(R.id._evmap_);
		if (map == null) {
			map = new MapObject(null, null);
			view.setTag(R.id._evmap_, map);
		}
		map.put(n, v);
	}

	/**
	 * Runs the queued runnables in insertion order and then empties the list, so each runs at most
	 * once per event. The size is read once, so a runnable added while the list runs is not run
	 * and is then cleared with the rest.
	 */
	public void executeRunnables(ArrayList<Runnable> d) {
		if (d == null)
			return;
		int c = d.size();
		for (int i=0; i<c; i++) {
			d.get(i).run();
		}
		d.clear();	
	}

	/**
	 * Resolves the string view id to its integer resource id through easy's 'id' lookup;
	 * setupRemoteView needs this id for the click target.
	 */
	public int getIntViewId() {
		String id = getViewId();
		return easy.getIntRef(id, "id");
	}

	/**
	 * A view already tagged with its node only has its values re-bound. Otherwise a String tag
	 * holding a node id selects the node, and that node's full setupView runs. Missing nodes and
	 * nodes that are not Views are only logged. With children true, the walk goes depth first
	 * through each ViewGroup.
	 */
	public static void tryToSetupView(android.view.View v, Easy easy,
			Scope scope, boolean children) {
		// The scope is replaced once here and passed down the recursion, so the whole tree shares
		// one scope.
		if (scope == null) 
			scope = easy.makeNewScope();
		Object tag = v.getTag();
		Log.i("View", "tryToSetupView tag=" + tag + ", view=" + v);
		View easyView = (View) v.getTag(R.id._eview_);
		if (easyView != null) {
			easyView.reuseView(v, scope);
		} else if (tag instanceof String) try {
			int id = Integer.parseInt(tag.toString());
			CommonNode node = easy.findNode(id);
			if (node instanceof View) {
				easyView = (View) node;
				try {
					easyView.setupView(v, scope);
				} catch (NumberFormatException nfe) {}
			} else if (node == null) {
				Log.i("View", "Node not found for id=" + id);
			} else {
				Log.i("View", "Node is not a View: " + node.getClass()
				.getName());

			}
		} catch (NumberFormatException nfe) {
		}
		if (children) {
			if (v instanceof android.view.ViewGroup) {
				android.view.ViewGroup vg = (android.view.ViewGroup) v;
				int count = vg.getChildCount();
				Log.i("View", "Setting up children of " + v + ", count="
						+ count);
				for (int i=0; i<count; i++) {
					android.view.View child = vg.getChildAt(i);
					tryToSetupView(child, easy, scope, children);
				}
				// easyView is non-null only if this container matched a node, and this runs after
				// every child has been set up.
				if (easyView != null && easyView instanceof ViewGroup)
					((ViewGroup) easyView).afterChildrenSetup(vg, scope);
			}
		}
	}

	/**
	 * Full first-time binding. It tags the view, installs listeners only for declared handlers,
	 * adds attach and detach handling, applies persistence, runs onInit and requestFocus, and ends
	 * with setupValues.
	 */
	protected void setupView(final android.view.View view, Scope scope) {
		if (scope == null)
			scope = makeNewScope();
		if (debug()) {
			debug("Setting up the view: " + view);
		}

		// Tagging first makes later tryToSetupView passes over this view take the reuseView path
		// instead of installing listeners again.
		view.setTag(R.id._eview_, this);
		if (onTouch != null || onTouchDown != null || onTouchUp != null ||
				onTouchMove != null) {
			view.setOnTouchListener(new android.view.View.OnTouchListener() {
				public boolean onTouch(android.view.View v, MotionEvent event) {
					// onTouch runs for every event, then at most one of onTouchDown, onTouchUp or
					// onTouchMove by action. All of them share this scope, so the last result
					// decides consumption.
					Scope scope = makeNewScope();
					scope.put(THIS_VIEW, v);
					scope.put("view", v);
					scope.put("viewEasy", View.this);
					scope.put("event", event);
					easy.execute(View.this.onTouch, scope);
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN :
						easy.execute(View.this.onTouchDown, scope);
						break;
					case MotionEvent.ACTION_UP :
						easy.execute(View.this.onTouchUp, scope);
						break;
					case MotionEvent.ACTION_MOVE :
						easy.execute(View.this.onTouchMove, scope);
						break;
					}
					// The event is consumed unless the result is exactly Boolean.FALSE; for
					// example a null result gives true, so a handler that sets nothing still
					// consumes touches.
					boolean r = !Boolean.FALSE.equals(scope.result());
					scope.putResult(r);
					return r;
				}
			});
		}
			
		if (onClick != null) {
			view.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View view) {
					Scope scope = makeNewScope();
					scope.put(THIS_VIEW, view);
					scope.put("view", view);
					scope.put("viewEasy", View.this);
					easy.execute(View.this.onClick, scope);
				}
			});
		}
		if (onLongClick != null) {
			view.setOnLongClickListener(new android.view.View.OnLongClickListener() {
				@Override
				public boolean onLongClick(android.view.View view) {
					Scope scope = makeNewScope();
					scope.put(THIS_VIEW, view);
					scope.put("view", view);
					scope.put("viewEasy", View.this);
					easy.execute(View.this.onLongClick, scope);
					// Whether the long click is consumed comes from the handler's boolean result.
					return scope.booleanResult();
				}
			});
		}

		Events.Handler updateHandler = new Events.Handler() {
			public Object onEvent(String eventName, Object ... params) {
				if (onUpdate != null) {
					Scope scope = makeNewScope();
					scope.put(THIS_VIEW, view);
					scope.put("view", view);
					scope.put("easyView", View.this);
					scope.put("params", params);
					scope.put("eventName", eventName);
					executeBoxed("onUpdate", onUpdate.get(), scope);
				}
				return null;
			}
		};

		// A listener added now is not called for an attachment that already happened, so
		// onAttachedToWindow and queued attach runnables wait for the next attach.
		if (view.isAttachedToWindow())
			Log.i("View", "The view is already attached to window");

		android.view.View.OnAttachStateChangeListener l =
				new android.view.View.OnAttachStateChangeListener() {

					@Override
					public void onViewAttachedToWindow(android.view.View v) {
						if (onAttachedToWindow != null) {
							Scope scope = makeNewScope();
							scope.put(THIS_VIEW, v);
							scope.put("view", v);
							scope.put("viewEasy", View.this);
							easy.execute(View.this.onAttachedToWindow, scope);
						}
						// Runnables queued through addOnAttach run after the script handler and
						// are then cleared.
						executeRunnables((ArrayList<Runnable>) v.getTag(R.id._onAttach_));
					}

					@Override
					public void onViewDetachedFromWindow(android.view.View v) {
						if (onDetachedFromWindow != null) {
							Scope scope = makeNewScope();
							scope.put(THIS_VIEW, v);
							scope.put("view", v);
							scope.put("viewEasy", View.this);
							easy.execute(View.this.onDetachedFromWindow,
									scope);
						}
						// The unobserve runnables queued by valueSetup run here, so observers stop
						// updating the view once it leaves the window.
						ArrayList<Runnable> d = (ArrayList<Runnable>) v.getTag(R.id._onDetach_);
						executeRunnables(d);
					}
				};
		view.addOnAttachStateChangeListener(l);

		if (onLayoutChange != null) {
			view.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(android.view.View v, int left,
						int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					Scope scope = makeNewScope();
					scope.put(THIS_VIEW, v);
					scope.put("view", v);
					scope.put("viewEasy", View.this);
					
					// New and old bounds reach the script as objects 'rect' and 'oldRect' with
					// left, right, top and bottom keys.
					Scriptable r1 = easy.newObject();
					r1.put("left", r1, left);
					r1.put("right", r1, right);
					r1.put("top", r1, top);
					r1.put("bottom", r1, bottom);
					scope.put("rect", r1);

					Scriptable r2 = easy.newObject();
					r2.put("left", r2, oldLeft);
					r2.put("right", r2, oldRight);
					r2.put("top", r2, oldTop);
					r2.put("bottom", r2, oldBottom);
					scope.put("oldRect", r2);

					easy.execute(View.this.onLayoutChange, scope);
				}
			});
		}

		if (onFocusChange != null || onFocusLoss != null ||
				onFocusGain != null) {
			view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(android.view.View v,
						boolean hasFocus) {
					Scope scope = makeNewScope();
					scope.put(THIS_VIEW, v);
					scope.put("view", v);
					scope.put("easyView", View.this);
					scope.put("hasFocus", hasFocus);
					
					// onFocusChange runs for either direction, then at most one of onFocusGain or
					// onFocusLoss according to hasFocus, all in the same scope.
					if (onFocusChange != null)
						executeBoxed("View.onFocusChange", onFocusChange.get(), scope);
					if (hasFocus && onFocusGain != null)
						executeBoxed("View.onFocusGain", onFocusGain.get(), scope);
					else if (!hasFocus && onFocusLoss != null)
						executeBoxed("View.onFocusLoss", onFocusLoss.get(), scope);
				}
			});
		}

		if (persist != null) {
			persist.get().setupView(this, view);
		}
		
		if (onInit != null) {
			// onInit runs in the setup scope itself, not a new one, so whatever it puts there is
			// visible to setupValues below and to the rest of the tree walk.
			scope.put(THIS_VIEW, view);
			scope.put("view", view);
			scope.put("viewEasy", View.this);
			easy.execute(onInit, scope);
		}
		
		// Focus is requested only when requestFocus is declared and evaluates to true.
		if (requestFocus != null && requestFocus.get().getBoolean())
			view.requestFocus();
		
		setupValues(view, scope);
	}

	/**
	 * Listeners and the tag from the first setup stay in place; only the value bindings are
	 * applied again.
	 */
	protected void reuseView(android.view.View v, Scope scope) {
		setupValues(v, scope);
	}

	/**
	 * Each declared value property gets an Updater that routes to its own update method;
	 * valueSetup applies it now and again on each change.
	 */
	protected void setupValues(final android.view.View v, Scope scope) {
		if (backgroundColorValue != null)
			valueSetup(v, backgroundColorValue.get(), new Updater() {
				@Override
				public void update(android.view.View view, Action value, Scope scope) {
					backgroundColorUpdate(view, value, scope);
				}
			}, scope);

		if (clickableValue != null)
			valueSetup(v, clickableValue.get(), new Updater() {
				@Override
				public void update(android.view.View view, Action value, Scope scope) {
					clickableUpdate(view, value, scope);
				}
			}, scope);
		
		if (enabledValue != null)
			valueSetup(v, enabledValue.get(), new Updater() {
				@Override
				public void update(android.view.View view, Action value, Scope scope) {
					enabledUpdate(view, value, scope);
				}
			}, scope);

		if (visibilityValue != null)
			valueSetup(v, visibilityValue.get(), new Updater() {
				@Override
				public void update(android.view.View view, Action value, Scope scope) {
					visibilityUpdate(view, value, scope);
				}
			}, scope);
	}

	/**
	 * Keeps a per-view list under the given tag key, created on first use, and returns the size
	 * after adding; for example, the first runnable gives 1.
	 */
	public int addRunnable(android.view.View view, Runnable run, int key) {
		ArrayList<Runnable> d = (ArrayList<Runnable>) view.getTag(key);
		if (d == null) {
			d = new ArrayList<Runnable>();
			view.setTag(key, d);
		}
		d.add(run);
		return d.size();
	}

	public void addOnDetach(android.view.View view, Runnable run) {
		addRunnable(view, run, R.id._onDetach_);
	}

	public void addOnAttach(android.view.View view, Runnable run) {
		addRunnable(view, run, R.id._onAttach_);
	}

	/**
	 * For an Observable value, registers an observer and queues its removal on detach, tying the
	 * observation to the view's window lifetime. Any value, observable or not, is then applied
	 * once synchronously.
	 */
	public void valueSetup(final android.view.View view, final Action value,
			final Updater updater, final Scope scope) {
		Observer observer = null;

		if (value instanceof Observable) {
			observer = new Observer() {
				@Override
				public void objectChanged(Object sender) {
					// The update is posted to the main thread whichever thread calls
					// objectChanged, since views are changed there.
					easy.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							updater.update(view, value, scope);
						}
					});
				}
			};
		}

		if (value instanceof Observable) {
			final Observer finalObserver = observer;
			((Observable) value).observe(observer, scope);
			addOnDetach(view, new Runnable() {
				public void run() {
					((Observable) value).unobserve(finalObserver, scope);
				}
			});
		} 

		updater.update(view, value, scope);
	}

	private void backgroundColorUpdate(android.view.View view,
			Action value, Scope scope) {
		// A colour reference (a state list, a colour resource) runs to its resource id, not a colour.
		Object v = value instanceof ResourceReferenceProvider ? value : executeIfAction(value, scope);
		populate_backgroundColor(view, v, scope);
	}

	private void clickableUpdate(android.view.View view,
			Action value, Scope scope) {
		Object v = executeIfAction(clickableValue, scope);
		populate_clickable(view, v, scope);
	}

	private void enabledUpdate(android.view.View view,
			Action value, Scope scope) {
		Object v = executeIfAction(enabledValue, scope);
		populate_enabled(view, v, scope);
	}

	private void visibilityUpdate(android.view.View view,
			Action value, Scope scope) {
		Object v = executeIfAction(visibilityValue, scope);
		populate_visibility(view, v, scope);
	}

	/**
	 * Sets a property by name through reflection. For example, p = "enabled" calls the public
	 * populate_enabled(View, Object, Scope), which getMethod also finds when it is declared on a
	 * subclass. An unknown name raises 'Invalid property', and an exception thrown inside the
	 * populate method is rethrown wrapping its original cause.
	 */
	public void populate(android.view.View view, String p, Object value, Scope scope) {
		if (debug()) {
			debug("populate property=" + p + ", value=" + value);
		}
		String prop = "populate_" + p;
		try {
			java.lang.reflect.Method m = getClass().getMethod(prop,
					android.view.View.class, Object.class, Scope.class);
			m.invoke(this, view, value, scope);
		} catch (NoSuchMethodException e) {
			if (debug()) {
				debug("Exception: " + e.toString());
			}
			throw new AppError("Invalid property: " + p);
		} catch (IllegalAccessException e) {
			if (debug()) {
				debug("Exception: " + e.toString());
			}
			throw new AppError(e);
		} catch (InvocationTargetException e) {
			if (debug()) {
				debug("Exception: " + e.toString());
			}
			throw new AppError(e.getTargetException());
		}
	}

	/**
	 * null clears the background entirely. A Number is a packed ARGB colour, read via longValue
	 * and then narrowed, so 0xFF00FF00L, above Integer.MAX_VALUE, keeps its bits as -16711936.
	 * Strings starting with '#' are parsed by Color.toIntColor; other strings are colour resource
	 * names.
	 */
	public void populate_backgroundColor(android.view.View view,
			Object value, Scope scope) {
		if (value == null) {
			view.setBackground(null);
			return;
		}

		if (value instanceof Number) {
			view.setBackgroundColor((int) ((Number) value).longValue());
		} else if (value instanceof Color) {
			view.setBackgroundColor(((Color) value)
					.getIntColor(scope));
		} else if (value instanceof ResourceReferenceProvider) {
			// A resource reference is resolved by name to a colour resource and then read from the
			// app resources.
			String name = ((ResourceReferenceProvider) value).getReference();
			view.setBackgroundColor(easy.resources.getColor(
					easy.getIntRef(name, "color")));
		} else if (value instanceof String) {
			String s = (String) value;
			if (s.startsWith("#")) {
				view.setBackgroundColor(Color.toIntColor(s, 1.0));
			} else {
				int id = easy.getIntRef(s, "color");
				// An id of 0 means the name did not resolve, which is reported here rather than
				// passed to the resource lookup.
				if (id == 0)
					throw new AppError("No color for name " + s);
				view.setBackgroundColor(easy.resources.getColor(id));
			}
		} else {
			throw new AppError("Wrong value type for color: " +
					typeOf(value));
		}
	}
	
	public void populate_clickable(android.view.View view,
			Object value, Scope scope) {
		if (value instanceof Boolean) {
			view.setClickable((Boolean) value);
		} else if (value == null) {
			// null leaves the clickable state unchanged
		} else {
			throw new AppError("Invalid type for clickable: " +
					typeOf(value));
		}
	}
	
	public void populate_enabled(android.view.View view,
			Object value, Scope scope) {
		// Unlike clickable, a null value is rejected here as a wrong type.
		if (value instanceof Boolean) {
			view.setEnabled((Boolean) value);
		} else {
			throw new AppError("Wrong value type for enabled: " +
					typeOf(value));
		}
	}

	public void populate_visibility(android.view.View view,
			Object value, Scope scope) {
		if (value instanceof Number) {
			// A number goes to setVisibility unchanged. A Boolean false maps to GONE, not
			// INVISIBLE.
			view.setVisibility(((Number) value).intValue());
		} else if (value instanceof Boolean) {
			view.setVisibility((Boolean) value ?
					android.view.View.VISIBLE :
					android.view.View.GONE);
		} else {
			throw new AppError("Wrong value type for visibility: " +
					typeOf(value));
		}
	}

	/**
	 * Applies an evaluated property to a view; valueSetup calls it once at setup and again after
	 * every observed change.
	 */
	public static interface Updater {
		public void update(android.view.View view, Action value,
				Scope scope);
	}

	/**
	 * Default persistence hooks: there is no state to save, and restoring does nothing.
	 */
	public String getStateForPersistence(android.view.View view) {
		return null;
	}

	public void restoreState(android.view.View view, String s) {
	}

	/**
	 * RemoteViews cannot hold listeners, so onClick goes through a broadcast whose action is
	 * "click." plus the view id, limited to this package. A receiver registered as not exported
	 * runs the action with the RemoteViews in scope. A null state is rejected since the receiver's
	 * clean-up is tied to it.
	 */
	@Override
	public void setupRemoteView(final RemoteViews remote, Scope scope,
			final State state) {
		if (debug()) {
			debug("Setup as a remote view");
		}

		if (onClick != null) {
			if (state == null) {
				throw new AppError("Cannot use onClick in this context",
						"onClick");
			}
			if (debug()) {
				debug("Setup onClick");
			}
			String action = "click." + getViewId();
			final android.content.Intent intent = new android.content.Intent(action);
			intent.setPackage(easy.context.getPackageName());

			int flags = PendingIntent.FLAG_IMMUTABLE;
			
			// All views share request code 1, but the action differs per view id, so each view
			// still gets its own PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					easy.appContext, 1, intent, flags);
			remote.setOnClickPendingIntent(getIntViewId(), pendingIntent);
			// newScope is made once and shared by every click, so values one click puts in it stay
			// visible to later clicks.
			final Scope newScope = makeNewScope(scope);
			final BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, android.content.Intent intent) {
					newScope.put("_remoteViews_", remote);
					executeBoxed("onClick", onClick.get(), newScope);
				}
			};
			state.addCleanUp(new Runnable() {
				@Override
				public void run() {
					// Errors from unregistering are ignored, so a receiver that is already
					// unregistered does not interrupt the other clean-up steps.
					try {
						easy.appContext.unregisterReceiver(receiver);
					} catch(Throwable e) {
					}
				}
			});
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			easy.appContext.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		}
	}
}
