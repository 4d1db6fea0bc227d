/*
 * Drives an Android activity from its declared nodes. setup stores this node on the easy handle,
 * indexes named features, then setupFeatures runs every action feature against the global scope.
 * Unless the activity is finishing, setupFeatures then resolves the toolbar, navigation, menu and
 * content view, inflates the content layout if nothing has set it yet, hooks the menu into
 * activity events and installs the toolbar as the action bar. Per-activity flags live in a State
 * object fetched from stateHolder for easy.activity, and both setContentView overloads coordinate
 * through those flags.
 */
package com.norteren.app;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.InstanceCreator;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.Named;
import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.WeakStateHolder;
import com.norteren.app.activity.Features;
import com.norteren.app.activity.FullScreen;
import com.norteren.app.activity.KeepScreenOn;
import com.norteren.app.activity.Navigation;
import com.norteren.app.activity.ShowWhenLocked;
import com.norteren.app.activity.SplashScreen;

import java.util.HashMap;

public class Activity extends BaseActivity {
	private LazyField<LayoutSource> contentView;
	private LazyField<SplashScreen> splashScreen;
	private LazyField<Toolbar> toolbar;
	private LazyField<MenuSource> menu;
	private Features features;
	private LazyField<Navigation> navigation;
	private FullScreen fullScreen;
	private ShowWhenLocked showWhenLocked;
	private KeepScreenOn keepScreenOn;
	private LazyField<BooleanValue> swipeToDismiss;
	private LazyField<BooleanValue> pauseWebViews;
	private LazyField<BooleanValue> translucent;
	private LazyField<BooleanValue> translucentStatusBar;
	private LazyField<BooleanValue> translucentNavigationBar;
	/**
	 * Holds one State per android.app.Activity; the creator returns a fresh State with every flag
	 * false.
	 */
	private final WeakStateHolder<android.app.Activity, State> stateHolder = new WeakStateHolder<>(
			new InstanceCreator() {
				public Object createInstance() {
					return new State();
				}
			});

	public void postInit() {
		super.postInit();
	}

	public void setup(Easy easy) {
		// The easy handle points at this node before the superclass setup runs.
		easy.easyActivity = this;
		super.setup(easy);
		if (features != null)
			features.visitItems(new List.ListItemVisitor() {
				public boolean visit(Object item, int index, List list) {
					// Every feature item is cast to CommonNode. Only Named nodes with a non-null
					// name are indexed, and a later feature with the same name replaces the
					// earlier entry.
					CommonNode node = (CommonNode)item;
					if (node instanceof Named) {
						String name = ((Named)node).getName();
						if (name != null)
							nameToFeature.put(name, node);
					}
					return false;
				}
			});
		setupFeatures();
	}

	private void setupFeatures() {
		// The state is read before the features run. If a feature marks the content view as set,
		// for example through setContentView, the default layout step further down is skipped.
		State state = stateHolder.getState(easy.activity);
		final Scope scope = easy.getGlobal();
		if (features != null)
			features.visitItems(new List.ListItemVisitor() {
				public boolean visit(Object item, int index, List list) {
					CommonNode feature = (CommonNode)item;
					if (feature instanceof Action) {
						Action actionFeature = (Action)feature;
						executeBoxed("Activity.features", actionFeature, scope);
					}
					return false;
				}
			});
		else
			Log.i("Activity", "No features");

		// skip the rest when the activity is finishing
		if (!easy.activity.isFinishing()) {
			// Calling get() forces each lazy field to resolve before the layout is inflated and
			// before the menu and toolbar are wired.
			if (toolbar != null)
				toolbar.get();
			if (navigation != null)
				navigation.get();
			if (menu != null)
				menu.get();
			if (contentView != null)
				contentView.get();
			if (!state.contentViewSet)
				setContentView(scope);
			if (menu != null)
				setupMenu();
			if (toolbar != null)
				setupToolbar();
		}
	}

	private void setupMenu() {
		if (debug())
			debug("Setting up options menu");
		Log.i("Activity", "setupMenu");
		// The invalidator lets the menu listener ask the activity to rebuild its options menu.
		final MenuEventListener listener = menu.get()
				.setupMenu(makeNewScope(), new MenuInvalidator() {
					public void invalidate(Menu menu) {
						easy.activity.invalidateOptionsMenu();
					}
				});

		if (listener == null)
			throw new Error("MenuEventListener is null");

		// These handlers are registered on easy.events, so they are called only when the activity
		// fires these event names. In each handler args[0] must be a Menu, or a MenuItem for
		// selection. The create and prepare handlers always return true, while selection returns
		// whatever the listener reports.
		easy.events.addHandler("onCreateOptionsMenu", new Events.Handler() {
			@Override
			public Object onEvent(String eventName, Object... args) {
				Log.i("Menu", "onCreateOptionMenu");
				Menu menu = (Menu)args[0];
				listener.onCreate(menu);
				return true;
			}
		});
		easy.events.addHandler("onMenuItemSelected", new Events.Handler() {
			@Override
			public Object onEvent(String eventName, Object... args) {
				MenuItem m = (MenuItem)args[0];
				return listener.onItemSelected(m);
			}
		});
		easy.events.addHandler("onPrepareOptionsMenu", new Events.Handler() {
			@Override
			public Object onEvent(String eventName, Object... args) {
				Menu menu = (Menu)args[0];
				listener.onPrepare(menu);
				return true;
			}
		});
	}

	private void setupToolbar() {
		if (debug())
			debug("Setting up toolbar");
		Log.i("Activity", "setupToolbar");
		toolbar.get().setupAsActionBar();
	}

	public void setContentView(Scope scope) {
		State state = stateHolder.getState(easy.activity);
		state.contentViewSet = true;
		// The generated layout is tried first. For a node named "Main", the reference is
		// "@layout/_gen_activity_main". The contentView attribute is the fallback when that id
		// does not resolve to a positive value.
		String layoutRef = "@layout/_gen_activity_" + getName().toLowerCase();
		int intRef = easy.getIntRef(layoutRef, "layout");
		if (intRef <= 0) {
			layoutRef = contentView.get().getAttributeValue();
			intRef = easy.getIntRef(layoutRef, "layout");
		}
		intRef = easy.getIntRef(layoutRef, "layout");
		// If neither reference resolves to a positive id, an AppError is thrown and the activity
		// content is left unchanged.
		if (intRef <= 0)
			throw new CommonNode.AppError(
					"Cannot resolve layout reference: " + layoutRef);
		easy.activity.setContentView(intRef);
		// decorSet records that the full layout is inflated. The view tree under
		// android.R.id.content is then set up with this scope.
		state.decorSet = true;
		android.view.View decorView = easy.activity.findViewById(android.R.id.content);
		View.tryToSetupView(decorView, easy, scope, true);
	}

	public void setContentView(android.view.View view, Scope scope,
	                           boolean resolve) {
		State state = stateHolder.getState(easy.activity);
		// The flag is set even when view is null, which stops setupFeatures from inflating the
		// default layout later.
		state.contentViewSet = true;
		if (view == null)
			return;
		// With resolve true, the view becomes the whole activity content. Otherwise the generated
		// layout is inflated first if needed, and the view replaces the children of the
		// FrameLayout named "contentHolder". If there is no such holder, the view is set directly
		// as the activity content.
		if (resolve)
			easy.activity.setContentView(view);
		else {
			if (!state.decorSet)
				setContentView(scope);
			android.widget.FrameLayout holder = (android.widget.FrameLayout)easy.activity.findViewByName(
					"contentHolder");
			if (holder != null) {
				holder.removeAllViews();
				holder.addView(view);
			} else {
				Log.i("Activity", "The content holder not found");
				easy.activity.setContentView(view);
			}
		}
	}

	private final HashMap<String, CommonNode> nameToFeature =
			new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T findFeature(String name, Class<? extends T> clas) {
		CommonNode result = nameToFeature.get(name);
		// && binds before ||, so the type check runs only when clas is non-null. A null clas
		// accepts any feature found under the name.
		if (result == null || clas != null && !clas.isAssignableFrom(result.getClass()))
			return null;
		return (T)result;
	}

	public CommonNode findFeature(String name) {
		return nameToFeature.get(name);
	}

	public Toolbar getToolbar() {
		// Returns null when no toolbar is declared.
		return toolbar != null ? toolbar.get() : null;
	}

	public SplashScreen getSplashScreen() {
		return splashScreen.get();
	}

	private static class State {
		private boolean contentViewSet;
		private boolean decorSet;
		private boolean contentViewFieldSetup;
	}
}
