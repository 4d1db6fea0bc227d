/*
 * Exposes native objects to a WebView's JavaScript, one group per boolean flag. Each flag that is
 * set and true adds one or two objects. Most are built by reflection from a class name,
 * constructed with the WebView and registered under a derived name. Each object is also reported
 * to the client through addSensitiveInterface whenever the client is an EasyWebViewClient. The
 * activity object and the two client objects are registered directly instead of by reflection.
 */
package com.norteren.app.web_view;

import android.util.Log;
import android.webkit.WebView;

import com.norteren.ab.easy.EasyWebViewClient;
import com.norteren.ab.easy.JSControl;
import com.norteren.ab.easy.JSWebView;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;

import java.lang.reflect.InvocationTargetException;

public class Api extends AppObject {

    /**
     * Each flag switches on one interface group; an unset flag counts as false.
     */
    private BooleanValue activity;
    private BooleanValue alarm;
    private BooleanValue bitmaps;
    private BooleanValue clipboard;
    private BooleanValue control;
    private BooleanValue dialogs;
    private BooleanValue download;
    private BooleanValue files;
    private BooleanValue fileProvider;
    private BooleanValue location;
    private BooleanValue log;
    private BooleanValue network;
    private BooleanValue notification;
    private BooleanValue reflect;
    private BooleanValue sensors;
    private BooleanValue toast;
    private BooleanValue vibrate;
    private BooleanValue viewPager;
    private BooleanValue webView;
    private BooleanValue webViewClient;
    private BooleanValue webChromeClient;

    /**
     * Treats a missing flag as off, so only flags that exist and hold true add an interface.
     */
    private boolean inc(BooleanValue value) {
        return value != null && value.getBoolean();
    }

    /**
     * The class must have a public constructor taking a WebView. When no name is given, one is
     * built from the class's simple name. Any reflection failure is logged, and the method returns
     * null, so nothing is registered for that class.
     */
    private Object addInterface(WebView view,
                                android.webkit.WebViewClient viewClient, String className, String interfaceName) {
        Object instance = null;
        try {
            Class<?> theClass = Class.forName(className);
            instance = theClass.getConstructor(WebView.class).newInstance(view);
            // For example, JSToast is registered as "_JSToast_".
            if (interfaceName == null)
                interfaceName = "_" + theClass.getSimpleName() + "_";
            view.addJavascriptInterface(instance, interfaceName);
            if (viewClient instanceof EasyWebViewClient)
                ((EasyWebViewClient) viewClient).addSensitiveInterface(interfaceName, instance);
        } catch (ClassNotFoundException e) {
            Log.e("Api", "error", e);
        } catch (InvocationTargetException e) {
            Log.e("Api", "error", e);
        } catch (IllegalAccessException e) {
            Log.e("Api", "error", e);
        } catch (InstantiationException e) {
            Log.e("Api", "error", e);
        } catch (NoSuchMethodException e) {
            Log.e("Api", "error", e);
        }

        return instance;
    }


    public void addInterfaces(WebView view,
                              android.webkit.WebViewClient viewClient, android.webkit.WebChromeClient chromeClient) {
        if (inc(activity)) {
            Object jsActivity = easy.activity.getJSActivity();
            view.addJavascriptInterface(jsActivity, "_JSActivity_");
            if (viewClient instanceof EasyWebViewClient)
                ((EasyWebViewClient) viewClient).addSensitiveInterface("_JSActivity_", jsActivity);
        }

        if (inc(alarm)) {
            addInterface(view, viewClient, "com.norteren.ab.JSAlarm", null);
        }

        // The bitmaps flag adds two objects, "_JSBitmaps_" and "_JSBitmaps4_".
        if (inc(bitmaps)) {
            addInterface(view, viewClient, "com.norteren.ab.JSBitmaps", null);
            addInterface(view, viewClient, "com.norteren.support4.JSBitmaps4", null);
        }

        if (inc(clipboard)) {
            addInterface(view, viewClient, "com.norteren.ab.JSClipboard", null);
        }

        if (inc(control)) {
            // JSControl and JSWebView need the shared `easy` object after construction, so their
            // setup is called on the returned instance.
            JSControl jsControl = (JSControl) addInterface(view, viewClient, "com.norteren.ab.easy.JSControl", null);
            jsControl.setup(easy);
        }

        if (inc(dialogs)) {
            addInterface(view, viewClient, "com.norteren.support7.JSDialog", null);
        }

        if (inc(download)) {
            addInterface(view, viewClient, "com.norteren.ab.JSDownload", null);
        }

        if (inc(files)) {
            addInterface(view, viewClient, "com.norteren.ab.JSFiles", null);
        }

        if (inc(fileProvider)) {
            addInterface(view, viewClient, "com.norteren.support4.JSFileProvider", null);
        }

        if (inc(location)) {
            addInterface(view, viewClient, "com.norteren.ab.JSLocation", null);
        }

        if (inc(log)) {
            addInterface(view, viewClient, "com.norteren.ab.JSLog", null);
        }

        if (inc(network)) {
            addInterface(view, viewClient, "com.norteren.ab.JSNetwork", null);
        }

        if (inc(notification)) {
            addInterface(view, viewClient, "com.norteren.support4.JSNotification", null);
        }

        if (inc(reflect)) {
            addInterface(view, viewClient, "com.norteren.ab.JSReflect", null);
        }

        if (inc(sensors)) {
            addInterface(view, viewClient, "com.norteren.ab.JSSensors", null);
        }

        if (inc(toast)) {
            addInterface(view, viewClient, "com.norteren.ab.JSToast", null);
        }

        if (inc(vibrate)) {
            addInterface(view, viewClient, "com.norteren.ab.JSVibrator", null);
        }

        if (inc(viewPager)) {
            addInterface(view, viewClient, "com.norteren.support4.JSViewPager", null);
        }

        if (inc(webView)) {
            JSWebView jsWebView = (JSWebView) addInterface(view, viewClient, "com.norteren.ab.easy.JSWebView", null);
            jsWebView.setup(easy);
        }

        if (inc(webViewClient)) {
            // The client objects themselves are exposed, under fixed names instead of names
            // derived from a class.
            view.addJavascriptInterface(viewClient, "_WebViewClient_");
            if (viewClient instanceof EasyWebViewClient)
                ((EasyWebViewClient) viewClient).addSensitiveInterface("_WebViewClient_", viewClient);
        }

        if (inc(webChromeClient)) {
            view.addJavascriptInterface(chromeClient, "_WebChromeClient_");
            if (viewClient instanceof EasyWebViewClient)
                ((EasyWebViewClient) viewClient).addSensitiveInterface("_WebChromeClient_", chromeClient);
        }
    }
}
