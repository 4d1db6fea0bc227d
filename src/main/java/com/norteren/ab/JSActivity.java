/*
 * Connects one host Activity to the WebViews in its layout. The constructor reads per-activity
 * settings from manifest meta-data, and initActivity then builds the content view and applies the
 * window flags. The @JavascriptInterface methods let page scripts read the launching intent, start
 * activities, change the menu, views and title, and show native dialogs. Lifecycle callbacks
 * arrive through ActivityEventListener when the host is an ActivityEventProvider, and each becomes
 * a named event with a JSON payload. Every event goes through fireEvent, which moves to the UI
 * thread and hands the name and payload to WebViewHelper.fireEvent for each WebView under the
 * content view.
 */
package com.norteren.ab;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.SearchView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Activity for its whole life but is not an Activity itself. onCreateOptionsMenu,
 * onPrepareOptionsMenu, onOptionsItemSelected, onBackPressed and initActivity are plain methods,
 * so the host has to call them for those features to take effect.
 */
public class JSActivity
		implements Thread.UncaughtExceptionHandler, ActivityEventListener  {
	/**
	 * Page loaded into the fallback WebView when no layout is configured. Only the old-style
	 * meta-data sets it, so with new-style params it stays null and the bundled init.html is used.
	 */
	protected String theURL;
	/**
	 * Resource ids resolved by name in parseParams. 0 means nothing was found: initActivity then
	 * falls back to a single WebView, and onCreateOptionsMenu shows no menu.
	 */
	protected int layoutId;
	protected int menuId;
	protected boolean allowZoom;
	protected boolean hideTitle;
	protected boolean showWhenLocked;
	protected boolean hideNavigation;
	protected boolean keepScreenOn;
	/**
	 * When true, the pause and resume callbacks also call WebView.onPause and WebView.onResume on
	 * every WebView in the layout.
	 */
	protected boolean pauseWebViews;
	protected boolean requestPermissionsOnStart;
	protected JSONArray eventHandlers;
	protected JSONObject menuActions;
	/**
	 * Menu spec accumulated from script calls: a JSON object keyed by menu item id name, whose
	 * values are property objects. It is null until the first updateMenu call.
	 */
	String jsonMenu;
	/**
	 * Counter behind getNextId; the first id handed out is 1.
	 */
	private int idCounter = 0;
	public final int REQUEST_PERMISSIONS_RC = 31001;
	private Activity activity;
	
	/**
	 * Depth-first and pre-order: the handler sees v itself, then each group before its children,
	 * so every view in the subtree is visited once.
	 */
	public void walkViews(View v, ViewHandler handler) {
		handler.onView(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			int count = g.getChildCount();
			for (int i = 0; i < count; i++) {
				walkViews(g.getChildAt(i), handler);
			}
		}
	}

	/**
	 * Searches below parent without testing parent itself. Each child is checked before the search
	 * descends into it. Returns the first view whose class is t or a subclass of t, or null when
	 * none matches.
	 */
	public View findViewByType(ViewGroup parent, Class t) {
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = parent.getChildAt(i);
			if (t.isAssignableFrom(v.getClass())) {
				return v;
			} else if (v instanceof ViewGroup) {
				View r = findViewByType((ViewGroup) v, t);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/**
	 * Registration only happens when the Activity is an ActivityEventProvider; otherwise result,
	 * resume, pause, new-intent and configuration callbacks never reach this object. The manifest
	 * settings are read here, so they are ready before initActivity runs.
	 */
	public JSActivity(Activity activity) {
		this.activity = activity;
		if (activity instanceof ActivityEventProvider)
			((ActivityEventProvider)activity).addActivityEventListener(this);
		parseParams();
	}

	/**
	 * A WebView's context may wrap the Activity in several layers. Walking getBaseContext stops at
	 * the first context that implements JSActivityProvider, and returns null when no context in
	 * the chain does.
	 */
	public static JSActivity fromWebView(WebView webView) {
		// Unwrap until a provider or the innermost base context is reached
		Context c = webView.getContext();
		while (c instanceof ContextWrapper && !(c instanceof JSActivityProvider))
			c = ((ContextWrapper) c).getBaseContext();
		if (c instanceof JSActivityProvider)
			return (JSActivity)((JSActivityProvider)c).getJSActivity();
		return null;
	}
	
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Fallback when no layout resource is named: a single WebView fills the activity and loads
	 * defaultURL, or the bundled asset init.html when defaultURL is null.
	 */
	protected void setupDefaultLayout(String defaultURL) {
		WebView mainView = new WebView(activity);
		String url = defaultURL;
		if (url == null) url = "file:///android_asset/init.html";
		activity.setContentView(mainView);
		mainView.loadUrl(url);
	}

	/**
	 * Collects the manifest-declared permissions that are not yet granted and asks for all of them
	 * in one request. Nothing is requested when every permission is granted or none are declared.
	 * Any failure is logged and swallowed.
	 */
	private void requestPermissions() {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
				activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] permissions = info.requestedPermissions;
			if (permissions != null) {
				ArrayList<String> toRequest = new ArrayList<String>();
				Log.i("JSActivity", "permissions: " + permissions.length);
				for (int i = 0; i < permissions.length; i++) {
					String perm = permissions[i];
					if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
						toRequest.add(perm);
						Log.i("JSActivity", "Need to request: " + perm);
					} else {
						Log.i("JSActivity", "Already granted: " + perm);
					}
				}
				if (toRequest.size() != 0) {
					Log.i("JSActivity", "Requesting " + toRequest.size() + " permissions");
					activity.requestPermissions(toRequest.toArray(
						new String[toRequest.size()]), REQUEST_PERMISSIONS_RC);
				}
			} else {
				Log.i("JSActivity", "no permissions required");
			}
		} catch (Throwable e) {
			Log.e("JSActivity", "error", e);
		}
	}

	/**
	 * The content view is set first because the zoom walk needs the views to exist. The later
	 * steps only touch the window and action bar, so their order does not matter.
	 */
	public void initActivity() {
		if (layoutId == 0) setupDefaultLayout(theURL);
		else activity.setContentView(layoutId);
		if (allowZoom) {
			// Zoom controls are enabled only on WebViews present at this moment. Views added
			// later, for example by inflateView, are not changed.
			walkViews(
					activity.findViewById(android.R.id.content),
					new ViewHandler() {
						@Override
						public void onView(View view) {
							if (view instanceof WebView) {
								((WebView)view).getSettings().setBuiltInZoomControls(true);
							}
						}
					});
		}
		if (hideTitle) {
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null)
				actionBar.setDisplayShowTitleEnabled(false);
		}
		if (showWhenLocked) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		if (keepScreenOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (requestPermissionsOnStart) {
			requestPermissions();
		}
	}

	/**
	 * Maps a resource name of the given type in the app's own package to its id. A null name
	 * returns 0 at once, and getIdentifier also returns 0 for an unknown name; callers read 0 as
	 * "not configured".
	 */
	private int resolve(String id, String type) {
		if (id == null) return 0;
		int theId = activity.getResources().getIdentifier(id, type, activity.getPackageName());
		Log.i("JSActivity", "Resolved @" + type + "/" + id + " to " + theId);
		return theId;
	}

	/**
	 * Accepts two formats of the activity's manifest meta-data. New style is a "params" string
	 * holding a JSON object. Old style uses the separate keys layout, menu, URL, allowZoom and
	 * showTitle. When "params" is present the old keys are ignored. Malformed JSON throws before
	 * any field is assigned, so every setting keeps its default. A missing component is silently
	 * ignored.
	 */
	private void parseParams() {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(
					activity.getComponentName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				String params = info.metaData.getString("params");
				if (params != null) {
					// new-style
					Log.i("JSActivity", "got params: " + params);
					try {
						JSONObject j = new JSONObject(params);
						String layout = j.optString("layout", null);
						if (layout != null) {
							layoutId = resolve(layout, "layout");
						} else {
							Log.i("JSActivity", "No layout!");
						}
						String menu = j.optString("menu", null);
						if (menu != null) {
							menuId = resolve(menu, "menu");
						}
						// The new style has no key for allowZoom or URL, so with params those
						// settings stay false and null.
						hideTitle = j.optBoolean("hideTitle", false);
						showWhenLocked = j.optBoolean("showWhenLocked", false);
						keepScreenOn = j.optBoolean("keepScreenOn", false);
						hideNavigation = j.optBoolean("hideNavigation", false);
						pauseWebViews = j.optBoolean("pauseWebViews", false);
						requestPermissionsOnStart = j.optBoolean("requestPermissionsOnStart", false);
						eventHandlers = j.optJSONArray("eventHandlers");
						menuActions = j.optJSONObject("menuActions");
					} catch (JSONException e) {
						Log.e("JSActivity", "error", e);
					}
				} else {
					// old-style
					Log.i("JSActivity", "No params, using old-style");
					layoutId = resolve(info.metaData.getString("layout"), "layout");
					menuId = resolve(info.metaData.getString("menu"), "menu");
					theURL = info.metaData.getString("URL");
					// Exact string matches: allowZoom="yes" enables zoom, and any other value or a
					// missing key leaves it off. The title is hidden only when showTitle is
					// exactly "no".
					allowZoom = "yes".equals(info.metaData.getString("allowZoom"));
					hideTitle = "no".equals(info.metaData.getString("showTitle"));
				}
			}
		} catch (NameNotFoundException e) {
		}
	}

	public void setMenuId(int id) {
		menuId = id;
	}

	public String getJsonMenu() {
		return this.jsonMenu;
	}

	/**
	 * Shallow merge at the property level. Items found only in menuSpec2 are added whole. For
	 * items in both specs, each property from menuSpec2 overwrites the same property in menuSpec1,
	 * and the item's other properties are kept. Example: {a:{visible:false,title:'X'}} merged with
	 * {a:{visible:true}} gives {a:{visible:true,title:'X'}}. Invalid JSON in either spec returns
	 * null, which updateMenu stores, so the next update starts fresh.
	 */
	private String mergeMenuUpdates(String menuSpec1, String menuSpec2) {
		try {
			JSONObject menu1 = new JSONObject(menuSpec1);
			JSONObject menu2 = new JSONObject(menuSpec2);
			Iterator<String> keys = menu2.keys();
			while (keys.hasNext()) {
				String item = keys.next();
				JSONObject item1 = menu1.optJSONObject(item);
				// getJSONObject throws when a value in menuSpec2 is not an object, and then the
				// whole merge returns null.
				JSONObject item2 = menu2.getJSONObject(item);
				if (item1 == null) {
					menu1.put(item, item2);
				} else {
					Iterator<String> properties = item2.keys();
					while (properties.hasNext()) {
						String property = properties.next();
						if (item1.has(property))
							item1.remove(property);
						item1.put(property, item2.get(property));
					}
				}
			}
			return menu1.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	@JavascriptInterface
	public int getNextId() {
		idCounter++;
		return idCounter;
	}

	@JavascriptInterface
	public void updateMenu(String menuSpec) {
		if (this.jsonMenu != null) {
			this.jsonMenu = mergeMenuUpdates(this.jsonMenu, menuSpec);
		} else {
			this.jsonMenu = menuSpec;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.invalidateOptionsMenu();
			}
		});
	}

	@JavascriptInterface
	public void setTitle(final String title) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setTitle(title);
			}
		});
	}

	@JavascriptInterface
	public void finish() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	@JavascriptInterface
	public void finishActivity(final int requestCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finishActivity(requestCode);
			}
		});
	}

	@JavascriptInterface
	public void loadUrl(final String name, final String url) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				View view = findViewByName(name);
				if (view instanceof WebView) {
					((WebView) view).loadUrl(url);
				}
			};
		});
	}

	@JavascriptInterface
	public String getCallingActivity() {
		ComponentName cn = activity.getCallingActivity();
		if (cn == null) return null;
		return cn.flattenToString();
	}
	
	@JavascriptInterface
	public String getCallingPackage() {
		return activity.getCallingPackage();
	}

	@JavascriptInterface
	public String getComponentName() {
		return activity.getComponentName().flattenToString();
	}

	@JavascriptInterface
	public String getIntent() {
		try {
			return Utils.intentToJson(activity.getIntent());
		} catch (Throwable e) {
			Log.e("JSActivity", "getIntent", e);
			return null;
		}
	}

	@JavascriptInterface
	public String getIntentAction() {
		return activity.getIntent().getAction();
	}
	
	@JavascriptInterface
	public String getIntentData() {
		return activity.getIntent().getDataString();
	}

	@JavascriptInterface
	public String getIntentExtra(String extraName) {
		Bundle extras = activity.getIntent().getExtras();
		if (extraName == null) {
			if (extras == null) return "{}";
			JSONObject j = Utils.bundleToJSONObject(extras);
			return j.toString();
		} else {
			if (extras == null) return "";
			return extras.getString(extraName, "");
		}
	}

	@JavascriptInterface
	public String getIntentExtras() {
		return Utils.toJSON(activity.getIntent().getExtras()).toString();
	}

	@JavascriptInterface
	public int getIntentFlags() {
		return activity.getIntent().getFlags();
	}

	@JavascriptInterface
	public String getPackageName() {
		return activity.getPackageName();
	}

	@JavascriptInterface
	public String listRingtones() {
		RingtoneManager ringtoneMgr = new RingtoneManager(activity);
		ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor alarmsCursor = ringtoneMgr.getCursor();
		JSONObject r = new JSONObject();
		try {
			while (alarmsCursor.moveToNext()) {
				r.put(alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX),
						Uri.parse(alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX)
								+ "/" + alarmsCursor.getString(RingtoneManager.ID_COLUMN_INDEX)));
			}
		} catch (JSONException e) {
		}
		return r.toString();
	}

	@JavascriptInterface
	public void startActivityForResult(String intentAsJson, int requestCode, boolean useChooser) {
		try {
			Intent intent;
			try {
				intent = Utils.jsonToIntent(intentAsJson);
			} catch (JSONException e) {
				return;
			}
			if (useChooser) {
				// A chooser with a null title shows the system picker even when a default handler
				// exists.
				Intent chooser = Intent.createChooser(intent, null);
				activity.startActivityForResult(chooser, requestCode);
			} else {
				activity.startActivityForResult(intent, requestCode);
			}
		} catch (Throwable e) {
			Log.e("JSActivity", "startActivityForResult", e);
			throw new Error(e);
		}
	}

	@JavascriptInterface
	public void startActivity(String intentAsJson, boolean useChooser) {
		try {
			Intent intent;
			try {
				intent = Utils.jsonToIntent(intentAsJson);
			} catch (JSONException e) {
				return;
			}
			if (useChooser) {
				Intent chooser = Intent.createChooser(intent, null);
				activity.startActivity(chooser);
			} else {
				activity.startActivity(intent);
			}
		} catch (Throwable e) {
			Log.e("JSActivity", "startActivity", e);
			throw new Error(e);
		}
	}
	
	@JavascriptInterface
	public void startOwnActivity(String className, String paramsAsJson) {
		try {
			Intent i = new Intent(activity, Class.forName(activity.getPackageName() + "." + className));
			if (paramsAsJson != null) {
				i.putExtras(Utils.jsonToBundle(paramsAsJson));
			}
			i.setPackage(activity.getPackageName());
			activity.startActivity(i);
		} catch (Throwable e) {
			Log.e("JSActivity", "startActivity", e);
			throw new Error(e);
		}
	}
	
	/**
	 * Wraps msg as {"error": msg} and sends it as the "Activity.error" event.
	 */
	private void fireError(String msg) {
		JSONObject j = new JSONObject();
		try {
			j.put("error", msg);
		} catch (JSONException e) {
		}
		fireEvent("Activity.error", j.toString());
	}

	@JavascriptInterface
	public void fireEvent(final String name, final String dataAsJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = activity.findViewById(android.R.id.content);
				JSActivity.this.fireEvent(view, name, dataAsJson);
			}
		});
	}

	/**
	 * runOnUiThread runs the work at once when already on the UI thread and posts it otherwise.
	 * The event goes to view itself if it is a WebView, or to each WebView below it, through
	 * WebViewHelper.fireEvent.
	 */
	public void fireEvent(final View view, final String name, final String dataAsJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				visitWebViews(view, new WebViewVisitor() {
					@Override
					public void visit(WebView webView) {
						WebViewHelper.fireEvent(name, dataAsJson, webView);
					}
				});
			}
		});
	}

	/**
	 * Unlike walkViews, the visitor sees only WebViews. Recursion stops at a WebView, so nothing
	 * nested inside one is visited.
	 */
	public void visitWebViews(View v, WebViewVisitor visitor) {
		if (v instanceof WebView) {
			visitor.visit((WebView) v);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			int count = g.getChildCount();
			for (int i = 0; i < count; i++) {
				visitWebViews(g.getChildAt(i), visitor);
			}
		}
	}

	/**
	 * Walks from the content view on the UI thread, at once if already there, so from a background
	 * thread the visitor may run after this method returns.
	 */
	public void visitWebViews(final WebViewVisitor visitor) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSActivity.this.visitWebViews(
						activity.findViewById(android.R.id.content), visitor);
			}
		});
	}

	@JavascriptInterface
	public String getUriInfo(String uriAsString) {
		try {
			Uri uri = Uri.parse(uriAsString);
			Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null) return null;
			cursor.moveToFirst();

			int colCount = cursor.getColumnCount();
			JSONObject result = new JSONObject();
			try {
				for (int i = 0; i < colCount; i++) {
					String name = cursor.getColumnName(i);
					switch (cursor.getType(i)) {
						case Cursor.FIELD_TYPE_NULL:
							 result.put(name, JSONObject.NULL);
							 break;
						case Cursor.FIELD_TYPE_BLOB:
							 byte[] blob = cursor.getBlob(i);
							 result.put(name, Base64.encodeToString(blob, Base64.DEFAULT));
							 break;
						case Cursor.FIELD_TYPE_FLOAT:
							 result.put(name, cursor.getFloat(i));
							 break;
						case Cursor.FIELD_TYPE_INTEGER:
							 result.put(name, cursor.getInt(i));
							 break;
						case Cursor.FIELD_TYPE_STRING:
							 result.put(name, cursor.getString(i));
							 break;
					}
				}
				return result.toString();
			} catch (JSONException e) {
			}
			return null;
		} catch (Throwable e) {
			Log.e("JSActivity", "error", e);
			return null;
		}
	}

	/**
	 * Fills result for a returned content URI. The content is copied once into a temporary
	 * "ActRes" file, and its path is stored back in the intent under "JSActivity.file", so a later
	 * call with the same intent reuses the file instead of copying again. The resolver's MIME type
	 * and the provider's display name are then added when known. Any failure is logged and keeps
	 * the keys already set.
	 */
	public void copyStream(Intent data, Uri uri, JSONObject result) {
		try {
			String contentType = activity.getContentResolver().getType(uri);
			String fileName = data.getStringExtra("JSActivity.file");
			if (fileName == null) {
				File temp = File.createTempFile("ActRes", null);
				IOUtils.copyStream(
					activity.getContentResolver().openInputStream(data.getData()),
					new FileOutputStream(temp));
				fileName = temp.toString();
				
				data.putExtra("JSActivity.file", fileName);
			}
			result.put("file", fileName == null ? JSONObject.NULL : fileName);

			Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
			cursor.moveToFirst();
			String displayName = cursor.getString(
					cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			if (contentType != null)
				result.put("mimeType", contentType);
			if (displayName != null)
				result.put("fileName", displayName);
		} catch (Throwable e) {
			Log.e("OnActivityResult", "error", e);
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
	                             int resultCode, Intent data) {
		boolean ok = (resultCode == Activity.RESULT_OK);
		Uri uri = data == null ? null : data.getData();
		Log.i("OnActivityResult", "resultCode=" + resultCode + ", uri=" + uri);
		JSONObject result = new JSONObject();
		if (ok && uri != null) copyStream(data, uri, result);
		try {
			result.put("requestCode", requestCode);
			result.put("resultCode", resultCode);
			result.put("data", data == null ?
					JSONObject.NULL : JSIntent.intentToJSONObject(data));
		} catch (JSONException e) {
		}
		fireEvent("activityResult", result.toString());
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		JSONObject data = new JSONObject();
		try {
			data.put("orientation", newConfig.orientation);
			data.put("screenHeightDP", newConfig.screenHeightDp);
			data.put("screenWidthDP", newConfig.screenWidthDp);
			data.put("uiMode", newConfig.uiMode);
		} catch (JSONException e) {
		}
		fireEvent("configurationChanged", data.toString());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no menu, which happens when no menu resource was resolved.
		if (menuId == 0) return false;
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(menuId, menu);
		return true;
	}

	/**
	 * Returns the app's Linux uid, or 0 if the lookup fails.
	 */
	public int getUid() {
		int uid = 0;
		try {
			uid = activity.getPackageManager()
				.getApplicationInfo(activity.getPackageName(), 0).uid;
		} catch (Throwable ignore) { }
		return uid;
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {
		fireEvent("newIntent", Utils.intentToJson(intent));
	}
	
	/**
	 * Each SearchView action view gets a SearchEvents instance named "SearchView" and a
	 * suggestions adapter, and then the script's menu spec is applied. This runs on every menu
	 * preparation, so both are created again after each invalidateOptionsMenu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0, m = menu.size(); i < m; i++) {
			MenuItem item = menu.getItem(i);
			View view = item.getActionView();
			if (view instanceof SearchView) {
				SearchView sv = (SearchView)view;
				new SearchEvents(this, "SearchView", sv);
				sv.setSuggestionsAdapter(new SearchSuggestionAdapter(activity,
					android.R.layout.simple_list_item_1,
					android.R.id.text1));
			}
		}
		// Calls the private updateMenu(Menu) overload, not the script-facing updateMenu(String).
		updateMenu(menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items with an id of 0 or less are left to the host. The event id is the resource entry
		// name after the "/", so "pkg:id/save" becomes "save"; the payload is written as
		// {id:'save'}. An id with no resource entry throws, which is logged and returns false.
		if (item.getItemId() <= 0) return false;
		try {
			String thisName = activity.getResources().getResourceName(item.getItemId());
			if (thisName == null) {
				String itemName = item.getTitle().toString();
				fireEvent("optionsMenuItemClicked", "{id:'" + itemName + "'}");
			} else {
				String id = thisName.substring(thisName.indexOf('/') + 1);
				fireEvent("optionsMenuItemClicked", "{id:'" + id + "'}");
			}
			return true;
		} catch (Throwable e) {
			Log.e("JSActivity", "error", e);
			return false;
		}
	}

	/**
	 * Applies each entry of jsonMenu to the menu item whose id resource has that name. Names with
	 * no id resource, or with no item in this menu, are skipped. A JSON error stops the pass, and
	 * later entries are not applied.
	 */
	private void updateMenu(Menu m) {
		if (jsonMenu == null) return;
		try {
			JSONObject menuSpec = new JSONObject(jsonMenu);
			Iterator<String> keys = menuSpec.keys();
			String packageName = activity.getPackageName();
			while (keys.hasNext()) {
				String id = keys.next();
				JSONObject spec = menuSpec.getJSONObject(id);
				int theId = activity.getResources().getIdentifier(id, "id", packageName);
				if (theId == 0) continue;
				MenuItem item = m.findItem(theId);
				if (item != null)
					updateMenuItem(item, spec);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Only the properties present in spec are applied. icon names a drawable. With iconFilter, an
	 * ARGB int, the drawable is mutated first so the SRC_IN tint does not change other users of
	 * the same resource, and that mutated drawable becomes the icon.
	 */
	private void updateMenuItem(MenuItem item, JSONObject spec) throws JSONException {
		Log.i("JSActivity", "updateMenuItem: " + spec.toString());
		if (spec.has("enabled"))
			item.setEnabled(spec.getBoolean("enabled"));
		if (spec.has("visible"))
			item.setVisible(spec.getBoolean("visible"));
		if (spec.has("checkable"))
			item.setCheckable(spec.getBoolean("checkable"));
		if (spec.has("checked"))
			item.setChecked(spec.getBoolean("checked"));
		if (spec.has("title"))
			item.setTitle(spec.getString("title"));
		if (spec.has("icon")) {
			int id = activity.getResources().getIdentifier(
				spec.getString("icon"), "drawable", activity.getPackageName());
			if (id > 0) {
				if (spec.has("iconFilter")) {
					int c = spec.getInt("iconFilter");
					Drawable d = activity.getResources().getDrawable(id);
					Drawable mutatedDrawable = d.mutate();
					mutatedDrawable.setColorFilter(c, PorterDuff.Mode.SRC_IN);
					item.setIcon(d);
				} else {
					item.setIcon(id);
				}
			}
		}
		// Runs after the icon step, so when icon and iconTintList are given together, the tint
		// goes on the new icon.
		if (spec.has("iconTintList")) {
			int id = activity.getResources().getIdentifier(
				spec.getString("iconTintList"), "color", activity.getPackageName());
			if (id > 0) {
				ColorStateList cs = activity.getResources().getColorStateList(id);
				if (cs != null) {
					item.getIcon().setTintList(cs);
				}
			} else {
				Log.w("JSActivity", "menu icon tint list not found: " + spec.getString("iconTintList"));
			}
		}
		// Assumes the item's action view is a SearchView, and applies each key only when present.
		// setQuery with false sets the text without submitting it.
		if (spec.has("search")) {
			JSONObject searchSpec = spec.getJSONObject("search");
			Log.i("JSActivity", "search=" + searchSpec.toString()
					+ ", has maxWidth=" + searchSpec.has("maxWidth"));
			SearchView sv = (SearchView)item.getActionView();
			if (searchSpec.has("iconifiedByDefault")) {
				sv.setIconifiedByDefault(searchSpec.getBoolean("iconifiedByDefault"));
				Log.i("JSActivity", "set iconifiedByDefault");
			}
			if (searchSpec.has("iconified")) {
				sv.setIconified(searchSpec.getBoolean("iconified"));
			}
			if (searchSpec.has("query")) {
				sv.setQuery(searchSpec.getString("query"), false);
			}
			if (searchSpec.has("queryHint")) {
				sv.setQueryHint(searchSpec.getString("queryHint"));
			}
			if (searchSpec.has("maxWidth")) {
				sv.setMaxWidth(searchSpec.getInt("maxWidth"));
			}
			if (searchSpec.has("inputType")) {
				sv.setInputType(searchSpec.getInt("inputType"));
			}
			if (searchSpec.has("submitButtonEnabled")) {
				sv.setSubmitButtonEnabled(searchSpec.getBoolean("submitButtonEnabled"));
				Log.i("JSActivity", "set submitButtonEnabled="
						+ searchSpec.getBoolean("submitButtonEnabled"));
			}
		}
	}

	/**
	 * Names starting with a digit are parsed as a numeric view id, so "42" means id 42; other
	 * names are looked up as id resources. An unresolved name gives 0, which returns null.
	 */
	private View findViewByName(String name) {
		int id;
		if (Character.isDigit(name.charAt(0))) {
			id = Integer.parseInt(name);
		} else {
			id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		}
		if (id == 0) {
			return null;
		}
		return activity.findViewById(id);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File dir = activity.getExternalFilesDir(null);
			dir.mkdirs();
			File f = new File(dir, "errors.txt");
			PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			w.write(new Date().toString());
			w.write("\n");
			ex.printStackTrace(w);
			w.println();
			w.close();
		} catch (Throwable t) {
		}
		activity.finish();
	}
	
	private boolean checkWriteExternalPermission() {
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int res = activity.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	@Override
	public void onActivityPause(Activity activity) { 
		CookieManager.getInstance().flush();
		fireEvent("onActivityPause", "{}");
		if (pauseWebViews) {
			visitWebViews(new WebViewVisitor() {
				@Override
				public void visit(WebView webView) {
					webView.onPause();
				}
			});
		}
	}
	
	@Override
	public void onActivityResume(Activity activity) {
		// With hideNavigation, the navigation bar is hidden on every resume. Whenever the system
		// shows it again, which clears the flag bit, it is hidden once more after a 2000 ms delay.
		if (hideNavigation) {
			final View decorView = activity.getWindow().getDecorView();
			final int uiOptions =
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
			decorView.setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if ((visibility & uiOptions) == 0) {
								decorView.postDelayed(new Runnable() {
									@Override
									public void run() {
										decorView.setSystemUiVisibility(uiOptions);
									}
								}, 2000);
							}
						}
					});
		}
		fireEvent("onActivityResume", "{}");
		if (pauseWebViews) {
			visitWebViews(new WebViewVisitor() {
				@Override
				public void visit(WebView webView) {
					webView.onResume();
				}
			});
		}
	}
	
	@Override
	public void onActivityDestroy(Activity activity) {
		fireEvent("onActivityDestroy", "{}");
	}
	
	/**
	 * Always fires "onBackPressed". Returns true only after a script has set a back action other
	 * than "default", which tells the host the press is handled.
	 */
	public boolean onBackPressed() {
		fireEvent("onBackPressed", "{}");
		return ! "default".equals(backAction);
	}

	public boolean useDefaultBackAction() {
		return "default".equals(backAction);
	}
	
	/**
	 * "default" stands for the host's normal back handling, and setBackAction(null) restores it.
	 */
	private String backAction = "default";

	@JavascriptInterface
	public void setBackAction(String action) {
		backAction = action == null ? "default" : action;
	}

	@JavascriptInterface
	public void setVisibility(final String name, final int visibility) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int id;
				if (Character.isDigit(name.charAt(0))) {
					id = Integer.parseInt(name);
				} else {
					id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
				}
				if (id > 0) {
					View view = activity.findViewById(id);
					if (view != null) {
						view.setVisibility(visibility);
					} else {
						Log.i("JSActivity", "View not found for name=" + name);
					}
				} else {
					Log.i("JSActivity", "Id not found for name=" + name);
				}
			}
		});
	}

	@JavascriptInterface
	public void inflateView(final String layoutName, final String parentName, final int id) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Resources r = activity.getResources();
					String package_ = activity.getPackageName();
					int layoutId = r.getIdentifier(layoutName, "layout", package_);
					if (layoutId <= 0) throw new Error("Layout " + layoutName + " not found");
					ViewGroup parent = (ViewGroup) findViewByName(parentName);
					if (parent == null) throw new Error("View with name " + parentName + " not found");
					// Passing the parent with attachToRoot false gives the new root the parent's
					// layout params, and lets setId run before addView.
					View inflated = activity.getLayoutInflater().inflate(layoutId, parent, false);
					inflated.setId(id);
					parent.addView(inflated);
					JSONObject eventData = new JSONObject();
					try {
						eventData.put("id", id);
						eventData.put("parent", parentName);
						eventData.put("layout", layoutName);
					} catch (JSONException e) {
					}
					fireEvent("viewInflated", eventData.toString());
				} catch (Throwable e) {
					Log.e("JSActivity", "inflateView", e);
					JSONObject eventData = new JSONObject();
					try {
						eventData.put("error", e.toString());
					} catch (JSONException e2) {
					}
					fireEvent("viewInflationError", eventData.toString());
				}
			}
		});
	}
	
	@JavascriptInterface
	public int getIdForName(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	@JavascriptInterface
	public String getOwnClassName() {
		return activity.getClass().getName();
	}

	@JavascriptInterface
	public String listResourcesByType(String type) {
		String className = activity.getPackageName() + ".R$" + type;
		try {
			Class cls = Class.forName(className);
			Field[] fields = cls.getFields();
			JSONArray r = new JSONArray();
			for (int i = 0; i < fields.length; i++) {
				r.put(fields[i].getName());
			}
			return r.toString();
		} catch (Throwable e) {
			Log.e("JSActivity", "error", e);
			return "[]";
		}
	}
	
	@JavascriptInterface
	public void hideKeyboard() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				//Find the currently focused view, so we can grab the correct window token from it.
				View view = activity.getCurrentFocus();
				//If no view currently has focus, create a new one, just so we can grab a window token from it
				if (view == null) {
					view = new View(activity);
				}
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}

	@JavascriptInterface
	public String sendBroadcast(String intentJson) {
		try {
			Intent i = Utils.jsonToIntent(intentJson);
			activity.sendBroadcast(i);
			return null;
		} catch (Throwable e) {
			return e.toString();
		}
	}

	@JavascriptInterface
	public void showNativeDialog(final String json) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder b = new AlertDialog.Builder(activity);
					final JSONObject result = new JSONObject();
					JSONObject j = new JSONObject(json);
					String title = j.optString("title", null);
					String message = j.optString("message", null);
					String positiveText = j.optString("positiveButton", null);
					String negativeText = j.optString("negativeButton", null);
					String neutralText = j.optString("neutralButton", null);
					if (title != null) b.setTitle(title);
					if (message != null) b.setMessage(message);
					if (positiveText != null) b.setPositiveButton(positiveText,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									result.put("button", "positive");
								} catch (JSONException e) { }
							}
						});
					if (negativeText != null) b.setNegativeButton(negativeText,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									result.put("button", "negative");
								} catch (JSONException e) { }
							}
						});
					if (neutralText != null) b.setNeutralButton(neutralText,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									result.put("button", "neutral");
								} catch (JSONException e) { }
							}
						});
					final JSONArray list = j.optJSONArray("list");
					if (list != null) {
						int count = list.length();
						CharSequence[] items = new CharSequence[count];
						for (int i = 0; i < count; i++) {
							items[i] = list.getString(i);
						}
						// A "checked" array makes a multi-choice list with those indices
						// preselected; out-of-range or non-integer entries are ignored. Any other
						// value is read as one preselected index for a single-choice list, where
						// -1 means none. Example: list ['a','b','c'] with checked [0,5] ticks only
						// 'a'.
						Object checked = j.opt("checked");
						if (checked instanceof JSONArray) {
							final boolean[] cb = new boolean[count];
							JSONArray ca = (JSONArray) checked;
							for (int i = 0, m = ca.length(); i < m; i++) {
								int index = ca.optInt(i, -1);
								if (index >= 0 && index < count) {
									cb[index] = true;
								}
							}
							b.setMultiChoiceItems(items, cb,
								new OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which, boolean isChecked) {
										// The set of ticked indices is rebuilt on every click, so
										// result.checked always holds the current selection, such
										// as [0,2]. It stays unset if the user never touches the
										// list.
										cb[which] = isChecked;
										JSONArray selected = new JSONArray();
										for (int i = 0; i < cb.length; i++)
											if (cb[i]) selected.put(i);
										try {
											result.put("checked", selected);
										} catch (JSONException e) { }
									}
								});
						} else {
							int checkedItem = j.optInt("checked", -1);
							// An index at or beyond the item count falls back to no preselection.
							b.setSingleChoiceItems(items, checkedItem < count ? checkedItem : -1,
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the latest tap is kept. In single-choice mode
										// "checked" is one int, not an array.
										result.remove("checked");
										try {
											result.put("checked", which);
										} catch (JSONException e) { }
									}
								});
						}
					}
					// Kept in a field so dismissDialog and isDialogActive can reach it. A second
					// showNativeDialog replaces the reference.
					dialog = b.create();
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Cleared before the event is fired, so isDialogActive already reports
							// false when the scripts receive "DialogDismissed".
							JSActivity.this.dialog = null;
							fireEvent("DialogDismissed", result.toString());
						}
					});
					dialog.show();
				} catch (JSONException ignored) {
				}
			}
		});
	}

	private Dialog dialog;

	@JavascriptInterface
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}

	@JavascriptInterface
	public boolean isDialogActive() {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Callback for walkViews, called for every view in a subtree.
	 */
	public interface ViewHandler {
		public void onView(View v);
	}

	/**
	 * Callback for visitWebViews, called only for WebViews.
	 */
	public interface WebViewVisitor {
		public void visit(WebView webView);
	}
}
