/*
 * Exposes LocationManager to JavaScript: scripts read the last known fix, list or test providers,
 * and subscribe to updates. This object is itself the LocationListener, so every fix and every
 * provider change is pushed back into the same WebView as a named event carrying JSON. It also
 * registers for activity events so that updates are removed when the activity is destroyed.
 * Provider errors are returned as JSON objects with an "error" key instead of being thrown.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSLocation implements LocationListener, ActivityEventListener {

	/**
	 * Records each provider that was subscribed successfully; removeUpdates(this) stops all of
	 * them at once whatever this set holds.
	 */
	private final HashSet<String> providers = new HashSet<>();
	private final LocationManager lm;
	private final WebView webView;

	public JSLocation(WebView w) {
		this.webView = w;
		// The LocationManager is taken from the activity even when the activity is not an
		// ActivityEventProvider; in that case no destroy-time cleanup is registered.
		Activity activity = Utils.toActivity(w.getContext());
		if (activity instanceof ActivityEventProvider) {
			((ActivityEventProvider)activity).addActivityEventListener(this);
		}
		lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns null for a null location; "extras" is added only when the location carries a bundle.
	 */
	private JSONObject locationToJSON(Location location) {
		if (location == null) {
			return null;
		}
		try {
			JSONObject result = new JSONObject();
			result.put("accuracy", location.getAccuracy());
			result.put("altitude", location.getAltitude());
			result.put("bearing", location.getBearing());
			result.put("elapsedRealtimeNanos", location.getElapsedRealtimeNanos());
			Bundle b = location.getExtras();
			if (b != null) {
				result.put("extras", JSIntent.bundleToJSONObject(b));
			}
			result.put("latitude", location.getLatitude());
			result.put("longitude", location.getLongitude());
			result.put("provider", location.getProvider());
			result.put("speed", location.getSpeed());
			result.put("time", location.getTime());
			return result;
		} catch (JSONException e) {
			throw new Error(e);
		}
	}

	@JavascriptInterface
	public String getLastKnownLocation(String provider) {
		try {
			Location l = lm.getLastKnownLocation(provider);
			return l == null ? null : locationToJSON(l).toString();
		} catch (SecurityException e) {
			return "{\"error\":\"No permission to get location from provider '" + provider + "'\"}";
		} catch (IllegalArgumentException e) {
			return "{\"error\":\"Location provider '" + provider + "' does not exist\"}";
		}
	}

	@JavascriptInterface
	public String requestLocationUpdates(String provider, long minTime, float minDistance) {
		try {
			lm.requestLocationUpdates(provider, minTime, minDistance, this);
			providers.add(provider);
			return "{}";
		} catch (SecurityException e) {
			return "{\"error\":\"No permission to get location from provider '" + provider + "'\"}";
		} catch (IllegalArgumentException e) {
			return "{\"error\":\"Location provider '" + provider + "' does not exist\"}";
		} catch (RuntimeException e) {
			Log.e("JSLocation", "error", e);
			throw new Error(e);
		}
	}

	@JavascriptInterface
	public void stopLocationUpdates() {
		// One call stops every provider, because the same listener instance was registered for
		// each of them.
		lm.removeUpdates(this);
	}

	@JavascriptInterface
	public boolean isProviderEnabled(String provider) {
		try {
			return lm.isProviderEnabled(provider);
		} catch (Throwable e) {
			return false;
		}
	}

	@JavascriptInterface
	public String getProviders(boolean enabled) {
		try {
			List<String> ps = lm.getProviders(enabled);
			return new JSONArray(ps).toString();
		} catch (Throwable e) {
			return "[]";
		}
	}

	@Override
	public void onActivityPause(Activity activity) {

	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

	}

	@Override
	public void onActivityResume(Activity activity) {

	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration configuration) {

	}

	@Override
	public void onActivityDestroy(Activity activity) {
		// This is the only lifecycle cleanup: pause and resume leave the subscriptions running.
		lm.removeUpdates(this);
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {

	}

	@Override
	public void onLocationChanged(Location location) {
		// Each new fix is serialized and sent to the WebView as a locationChanged event.
		WebViewHelper.fireEvent("locationChanged", locationToJSON(location).toString(), webView);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		try {
			JSONObject result = new JSONObject();
			result.put("provider", provider);
			result.put("status", status);
			// When extras are present, they are nested as a converted bundle; a JSONException
			// drops the event without any notice.
			if (extras != null) {
				result.put("extras", JSIntent.bundleToJSONObject(extras));
			}
			WebViewHelper.fireEvent("locationProviderStatusChanged", result.toString(), webView);
		} catch (JSONException e) {
			// ignored
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		try {
			JSONObject result = new JSONObject();
			result.put("provider", provider);
			WebViewHelper.fireEvent("locationProviderEnabled", result.toString(), webView);
		} catch (JSONException e) {
			// ignored
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		try {
			JSONObject result = new JSONObject();
			result.put("provider", provider);
			WebViewHelper.fireEvent("locationProviderDisabled", result.toString(), webView);
		} catch (JSONException e) {
			// ignored
		}
	}
}
