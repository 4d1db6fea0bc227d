/*
 * Lets JavaScript in the WebView subscribe to Android sensors and receive their readings as
 * events. enableSensor and disableSensor maintain a set of default sensors keyed by type. The
 * listener is registered with SensorManager only while the activity is resumed, which it learns
 * through ActivityEventListener when the activity is an ActivityEventProvider. Each reading or
 * accuracy change is packed into JSON and sent through WebViewHelper.fireEvent.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSSensors implements SensorEventListener, ActivityEventListener {

    private final WebView webView;
    private final SensorManager sensorManager;
    /**
     * Sensors requested by script, keyed by type; kept across pauses so onActivityResume can
     * register them again.
     */
    private final HashMap<Integer,Sensor> enabledSensors = new HashMap();
    /**
     * True between resume and pause and false at start. If the activity is not an
     * ActivityEventProvider, no resume arrives, so enabled sensors are never registered.
     */
    private boolean active;

    public JSSensors(WebView webView) {
        this.webView = webView;
        Activity activity = Utils.toActivity(webView.getContext());
        if ( activity instanceof ActivityEventProvider )
            ((ActivityEventProvider)activity).addActivityEventListener(this);
        sensorManager = (SensorManager) webView.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Returns true if the type is already enabled or the device has a default sensor for it. A
     * type with no sensor returns false and leaves the map unchanged.
     */
    @JavascriptInterface
    public boolean enableSensor(int sensorType) {
        if ( enabledSensors.get(sensorType) != null )
            return true;
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        if ( sensor == null )
            return false;
        enabledSensors.put(sensorType, sensor);
        if ( active )
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    @JavascriptInterface
    public void disableSensor(int sensorType) {
        Sensor sensor = enabledSensors.remove(sensorType);
        if ( sensor != null && active )
            sensorManager.unregisterListener(this, sensor);
    }

    /**
     * Sends accuracy, timestamp, the values array and the sensor type. Failures are swallowed so
     * they never propagate into the sensor callback.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            JSONObject ev = new JSONObject();

            ev.put("accuracy", event.accuracy);
            ev.put("timestamp", event.timestamp);
            JSONArray values = new JSONArray();
            for ( int i=0; i<event.values.length; i++)
                values.put(i, event.values[i]);
            ev.put("values", values);
            ev.put("sensor", event.sensor.getType());
            WebViewHelper.fireEvent("onSensorChanged", ev.toString(), webView);
        } catch ( Throwable t ) {}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        try {
            JSONObject ev = new JSONObject();

            ev.put("accuracy", accuracy);
            ev.put("sensor", sensor.getType());
            WebViewHelper.fireEvent("onSensorAccuracyChanged", ev.toString(), webView);
        } catch ( Throwable t ) {}
    }

    
    @Override
    public void onActivityPause(Activity activity) {
        // Unregisters every sensor at once but keeps enabledSensors for the next resume.
        sensorManager.unregisterListener(this);
        active = false;
    }

    @Override
    public void onActivityResume(Activity activity) {
        active = true;
        for ( Sensor sensor: enabledSensors.values() )
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL );
    }

    @Override
    public void onActivityDestroy(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

}
