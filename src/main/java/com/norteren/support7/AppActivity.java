/*
 * Hosts a JS-driven screen: onCreate, or onResume if that did not finish, builds a JSAppActivity
 * through an overridable factory, and menu, intent and back-key calls are delegated to it. Objects
 * registered through addActivityEventListener share one set; each lifecycle, result, configuration
 * and permission callback tests which listener interfaces an entry implements and notifies it. For
 * menus, listeners are asked first and can claim the event. Permission results go to listeners and
 * then reach the JS side as a "RequestPermissionsResult" event.
 */
package com.norteren.support7;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.norteren.ab.ActivityEventListener;
import com.norteren.ab.ActivityEventProvider;
import com.norteren.ab.Check;
import com.norteren.ab.JSActivityProvider;
import com.norteren.ab.OnActivityPauseListener;
import com.norteren.ab.OnActivityResumeListener;
import com.norteren.ab.OnActivityStartListener;
import com.norteren.ab.OnActivityStopListener;
import com.norteren.ab.OnCreateOptionsMenuListener;
import com.norteren.ab.OnMenuItemSelectedListener;
import com.norteren.ab.OnPermissionsResultListener;
import com.norteren.ab.OnRequestPermissionsResultListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends AppCompatActivity
	implements JSActivityProvider, ActivityEventProvider
{
	/**
	 * Created in initActivity and null until then, which is why several callbacks check it before
	 * delegating.
	 */
	private JSAppActivity jsActivity;
	/**
	 * Holds listeners of any type. Because it is a HashSet, adding the same object twice has no
	 * effect and the order of dispatch is unspecified.
	 */
	private final Set<Object> listeners = new HashSet<Object>();
	/**
	 * Set only after initActivity returns normally, so onResume can retry an initialization that
	 * did not complete.
	 */
	private boolean initDone;
	protected void cap() { Check.check(this); }
	/**
	 * Factory hook: a subclass can override it to supply its own JSAppActivity subclass without
	 * changing initActivity.
	 */
	protected JSAppActivity createJSActivity()
	{
		return new JSAppActivity(this);
	}
	protected void initActivity()
	{
		jsActivity = createJSActivity();
		jsActivity.initActivity();
		initDone = true;
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		Log.i("AppActivity", "onCreate at time: " + System.currentTimeMillis());
		super.onCreate(savedInstanceState);
		// Check.check runs on this activity after the platform's onCreate and before the JS side
		// is built.
		cap();
		initActivity();
	}
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Listeners get the first chance. The first one that returns true claims the menu, and the
		// JS activity is then not consulted.
		for (Object listener: listeners)
			if (listener instanceof OnCreateOptionsMenuListener &&
				((OnCreateOptionsMenuListener)listener).onCreateOptionsMenu(this, menu))
				return true;
		if (jsActivity != null)
		{
			return jsActivity.onCreateOptionsMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override public boolean onPrepareOptionsMenu(final Menu menu)
	{
		jsActivity.onPrepareOptionsMenu(menu);
		// Returning true keeps the menu displayed after the JS side has adjusted it.
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// Same order as menu creation: a listener that returns true stops delegation to the JS
		// activity and to super.
		for (Object listener: listeners)
			if (listener instanceof OnMenuItemSelectedListener &&
				((OnMenuItemSelectedListener)listener).onMenuItemSelected(this, item))
				return true;
		if (jsActivity != null)
			return jsActivity.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (jsActivity != null)
			jsActivity.onNewIntent(this, intent);
	}
	@Override
	public Object getJSActivity() {
		return jsActivity;
	}

	@Override
	public void addActivityEventListener(Object listener) {
		listeners.add(listener);
	}

	@Override
	public void removeActivityEventListener(Object listener) {
		listeners.remove(listener);
	}
	@Override
	protected void onStart() {
		super.onStart();
		for (Object listener: listeners)
			if (listener instanceof OnActivityStartListener)
				((OnActivityStartListener)listener).onActivityStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (Object listener: listeners) {
			// A listener that implements both interfaces receives both calls.
			if (listener instanceof ActivityEventListener)
				((ActivityEventListener)listener).onActivityPause(this);
			if (listener instanceof OnActivityPauseListener)
				((OnActivityPauseListener)listener).onActivityPause(this);
		}
   }

	@Override
	protected void onResume() {
		super.onResume();
		// Covers the case where onCreate did not leave initDone set.
		if (!initDone) initActivity();
		for (Object listener: listeners) {
			if (listener instanceof ActivityEventListener)
				((ActivityEventListener)listener).onActivityResume(this);
			if (listener instanceof OnActivityResumeListener)
				((OnActivityResumeListener)listener).onActivityResume(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (Object listener: listeners)
			if (listener instanceof OnActivityStopListener)
				((OnActivityStopListener)listener).onActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Object listener: listeners)
			if (listener instanceof ActivityEventListener)
				((ActivityEventListener)listener).onActivityDestroy(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for (Object listener: listeners)
			if (listener instanceof ActivityEventListener)
				((ActivityEventListener)listener).
					onActivityResult(this, requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		// Only when the JS side does not consume the key does the default back behaviour run.
		if (jsActivity != null && jsActivity.onBackPressed()) return;
		Log.i("AppActivity", "calling super.onBackPressed()");
		super.onBackPressed();
	}

   @Override public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
				 for (Object listener: listeners)
					 if (listener instanceof ActivityEventListener)
						((ActivityEventListener)listener).onConfigurationChanged(this, newConfig);
   }
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
			// Listeners are notified before the JS event is built.
			for (Object listener: listeners) {
					if (listener instanceof OnRequestPermissionsResultListener)
					 ((OnRequestPermissionsResultListener)listener).
				 onRequestPermissionsResult(this, requestCode, permissions, grantResults);
					if (listener instanceof OnPermissionsResultListener)
						((OnPermissionsResultListener)listener).onPermissionsResult(this, requestCode, permissions, grantResults);
			}
				 
			 Log.i("AppActivity", "Permissions Result "+permissions.length);
			 // Maps each permission name to whether it was granted, reading both arrays at the
			 // same index. For example, permissions ["android.permission.CAMERA"] with
			 // grantResults [0] (PERMISSION_GRANTED) gives {"android.permission.CAMERA":true}.
			 JSONObject results = new JSONObject();
			 // A JSONException ends the loop without an error, and the event then carries only the
			 // entries put so far.
			 try {
				 for (int i=0; i<permissions.length; i++) {
					 Log.i("AppActivity", "Permissions Result "+permissions[i]+"="+grantResults[i]);
					 results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);	 
				 }
			}catch (JSONException e){}
			jsActivity.fireEvent("RequestPermissionsResult", results.toString());
   }
	 public View findViewByName(String name)
	 {
		 // getIdentifier returns 0 when no id resource has that name, so an unknown name yields
		 // null instead of a lookup of id 0.
		 int id = 
			 getResources().getIdentifier(name, "id", getPackageName());
		 if (id > 0)
			 return findViewById(id);
		 return null;
	 }
   @Override
   public AssetManager getAssets() {
       // Answers with the asset manager of the activity's current Resources.
       return getResources().getAssets();
   }
}
