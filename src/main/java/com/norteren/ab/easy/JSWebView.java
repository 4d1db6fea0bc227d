/*
 * Exposes WebView control to page JavaScript: back-button logic, cache, history, printing, zoom,
 * view id, a stored argument, a per-view key/value map, action-mode menus, and broadcasts in both
 * directions. Incoming broadcasts for actions the page subscribed to are turned into JSON and
 * fired as page events. The receiver is registered while the WebView is attached to a window,
 * unregistered on detach, and re-registered whenever the action set changes. Calls that touch the
 * WebView are posted to its thread, because JavascriptInterface methods run off the UI thread.
 */
package com.norteren.ab.easy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import com.norteren.ab.Utils;
import com.norteren.ab.WebViewHelper;
import com.norteren.app.MenuReference;
import com.norteren.easy.R;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSWebView {

    /**
     * Opaque string the page stores with setArgument and reads back with getArgument; null until
     * set.
     */
    private String argument;
    private WebView webView;

    /**
     * Also mirrored into the view tag R.id._backButtonLogic_ by setBackButtonLogic.
     */
    private String backButtonLogic = "useHistoryOrDefault";
    /**
     * Converts each broadcast into a page event named after the intent action. For example, action
     * "A" with flags 0 and no data, type or extras gives detail {"action":"A","flags":0}.
     * "own":true is added only when the intent was addressed to this app's package.
     */
    private BroadcastReceiver receiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast that arrives after detach makes the receiver unregister itself and
                // drop the intent.
                if (!webView.isAttachedToWindow()) {
                    unregister();
                    return;
                }
                String action = intent.getAction();
                JSONObject target = new JSONObject();
                target.put("action", action);
                Uri uri = intent.getData();
                if (uri != null) {
                    target.put("data", uri.toString());
                }
                String type = intent.getType();
                if (type != null) {
                    target.put("type", type);
                }
                target.put("flags", intent.getFlags());
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    target.put("extras", Utils.bundleToJSONObject(bundle));
                }
                if (context.getPackageName().equals(intent.getPackage())) {
                    target.put("own", true);
                }
                String detail = target.toString();
                JSWebView.this.fireEvent(action, detail);
                Log.i("JSWebView",
                    "onReceive action=" + action + ", detail=" + detail);
            } catch (Throwable e) {
                Log.e("JSWebView", "error", e);
            }
        }
    };

    /**
     * Actions the page subscribed to; the set collapses duplicates, and it is rebuilt into a fresh
     * IntentFilter on every register.
     */
    private final HashSet<String> actions = new HashSet<>();

    public JSWebView(WebView webView) {
        this.webView = webView;
        // Ties the receiver's registration to window attachment, so no broadcasts are delivered
        // while the view is detached.
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                register();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                unregister();
            }
        });
    }


    @JavascriptInterface
    public void setBackButtonLogic(String script) {

        // Passing null restores the default logic.
        if (script == null) {
            script = "useHistoryOrDefault";
        }
        backButtonLogic = script;

        webView.setTag(R.id._backButtonLogic_, backButtonLogic);
    }

    @JavascriptInterface
    public void clearCache() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearCache(true);
            }
        });
    }

    @JavascriptInterface
    public void setConsoleId(String x) {

    }

    @JavascriptInterface
    public void clearHistory() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    @JavascriptInterface
    public int version() {
        // Takes the major version from the WebView package's versionName, e.g. "120.0.6099.43"
        // gives 120. The name must contain a dot, since indexOf returns -1 otherwise and substring
        // would fail.
        String version = WebViewCompat.getCurrentWebViewPackage(webView.getContext()).versionName;
        return Integer.parseInt (version.substring(0, version.indexOf('.')));
    }


    /**
     * Registers even when actions is empty. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
     * out.
     */
    private void register() {
        IntentFilter filter = new IntentFilter();
        for (String s : actions) {
            filter.addAction(s);
            Log.i("JSWebView", "Registering for action=" + s);
        }
        webView.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregister() {
        try {
            // Throws if the receiver is not currently registered, e.g. on detach after onReceive
            // has already unregistered it. The exception is logged and ignored.
            webView.getContext().unregisterReceiver(receiver);
        } catch (Throwable e) {
            Log.e("JSWebView", "unregister", e);
        }
    }

    /**
     * A registered receiver's filter cannot be changed, so it is removed and registered again with
     * a filter built from the current action set.
     */
    private void reregister() {
        unregister();
        register();
    }

    @JavascriptInterface
    public void registerForBroadcast(String action) {
        try {
            Log.i("JSWebView", "registerForBroadcast for action=" + action);
            // Adding an action already in the set changes nothing, but the receiver is still
            // re-registered.
            actions.add(action);
            reregister();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void unregisterForBroadcast(String action) {
        Log.i("JSWebView", "unregisterForBroadcast for action=" + action);
        actions.remove(action);
        reregister();
    }

    @JavascriptInterface
    public void print() {
        Log.i("JSWebView", "print");
        webView.post(new Runnable() {
            @Override
            public void run() {
                PrintManager printManager =
                        (PrintManager) webView.getContext().getSystemService(Context.PRINT_SERVICE);

                // The print job is named from the page title, e.g. title "Report" gives
                // "Job_Report".
                String jobName = "Job_" + webView.getTitle();

                PrintDocumentAdapter printAdapter =
                        webView.createPrintDocumentAdapter(jobName);

                printManager.print(jobName, printAdapter,
                        new PrintAttributes.Builder().build());
            }
        });
    }

    @JavascriptInterface
    public void setCacheMode(int mode) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The mode is passed straight to WebSettings, so it should be one of the
                    // WebSettings LOAD_* constants.
                    webView.getSettings().setCacheMode(mode);
                } catch (Throwable e) {
                }
            }
        });
    }

    @JavascriptInterface
    public void send(String action, String payloadJSON) {
        Intent intent = new Intent(action);
        // Restricting the intent to this app's package keeps the broadcast inside the app.
        intent.setPackage(webView.getContext().getPackageName());
        try {
            JSONObject obj = new JSONObject(payloadJSON);
            Iterator<String> i = obj.keys();
            while (i.hasNext()) {
                String key = i.next();
                // Every value becomes a string extra, e.g. {"n":5,"b":true} gives extras n="5" and
                // b="true". A nested object becomes its JSON text. Invalid JSON is logged and
                // nothing is sent.
                intent.putExtra(key, obj.get(key).toString());
            }
            webView.getContext().sendBroadcast(intent);
        } catch (org.json.JSONException e) {
            Log.e("AdvancedWebView", "send", e);
        }
    }


    /**
     * Instantiates the named class and registers it as a JavaScript interface under name,
     * preferring a constructor that takes a WebView. The no-arg constructor is tried only when no
     * WebView constructor exists. If that constructor exists but fails, object stays null and
     * false is returned.
     */
    private boolean addObject(String name, String className) {
        try {
            Class klass = Class.forName(className);
            Object object = null;
            Constructor c = null;
            try {
                c = klass.getConstructor(WebView.class);
                object = c.newInstance(webView);
            } catch (Throwable e) {}

            if (c == null) {
                object = klass.newInstance();
            }

            if (object != null) {
                webView.addJavascriptInterface(object, name);
                return true;
            }
        } catch (Throwable e) {
            Log.e("AdvancedWebView", "addInterface", e);
        }
        return false;
    }

    @JavascriptInterface
    public void enableZoom(final boolean enable) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                WebSettings webSettings = webView.getSettings();
                webSettings.setBuiltInZoomControls(enable);
                // Pinch zoom follows enable, while the on-screen zoom buttons are always hidden.
                webSettings.setDisplayZoomControls(false);
            }
        });
    }


    @JavascriptInterface
    public String getId() {
        int id = webView.getId();
        // Ids at or above 0x7f000000 fall in the app's own resource range, so the entry name is
        // returned, e.g. "com.example:id/web" gives "web". Other ids are returned as decimal text,
        // e.g. View.NO_ID gives "-1".
        if (id >= 0x7f000000) {
            String name = webView.getContext().getResources().getResourceName(id);
            if (name != null) {
                return name.substring(name.indexOf('/') + 1);
            }
        }
        return "" + id;
    }

    @JavascriptInterface
    public String getArgument() {
        return this.argument;
    }

    @JavascriptInterface
    public void setArgument(String arg) {
        this.argument = arg;
    }

    @JavascriptInterface
    public String getMapValue(String key) {
        // A missing key gives null; any other value is returned as its toString text.
        Object value = com.norteren.app.View.getMapValue(webView, key);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    @JavascriptInterface
    public void setMapValue(String key, String value) {
        com.norteren.app.View.setMapValue(webView, key, value);
    }

    @JavascriptInterface
    public String getPackageName() {
        return webView.getContext().getPackageName();
    }

    @JavascriptInterface
    public int getUTF8Length(String s) {
        if (s == null) {
            return 0;
        }
        // Android's default charset is UTF-8, so "é" counts as 2 bytes; null counts as 0.
        return s.getBytes().length;
    }

    @JavascriptInterface
    public void fireEvent(String name, String detail) {
        WebViewHelper.fireEvent(name, detail, webView);
    }

    @JavascriptInterface
    public void startActionMode(final String menuName, final String itemsJSON) {
        // Resolves the menu by resource name and applies optional per-item overrides from
        // itemsJSON, keyed by item id name with fields enabled, visible, title, finish and
        // consume. An unknown menu or malformed JSON is logged and no action mode starts.
        webView.post(new Runnable() {
            @Override
            public void run() {
                final int id = webView.getResources().getIdentifier(menuName, "menu",
                    webView.getContext().getPackageName());
                // getIdentifier returns 0 when no menu resource has that name.
                if (id <= 0) {
                    Log.e("AdvancedWebView", "No menu with name '" + menuName + "'");
                    return;
                }
                JSONObject tempItems = null;
                if (itemsJSON != null) {
                    try {
                        tempItems = new JSONObject(itemsJSON);
                    } catch (JSONException e) {
                        Log.e("AdvancedWebView", "Wrong items for the action mode", e);
                        return;
                    }
                }
                // Copied into a final local so the callback below can capture it.
                final JSONObject items = tempItems;
                webView.startActionMode(new ActionMode.Callback() {

                    // Set only when the WebView has a com.norteren.app.WebView companion;
                    // otherwise clicks go straight to page events.
                    MenuEventListener listener;

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                        // With a companion view, the menu is built by MenuReference.setupMenu in a
                        // new scope. Its invalidations call mode.invalidate, which runs
                        // onPrepareActionMode again. Without a companion, the menu resource is
                        // simply inflated.
                        com.norteren.app.WebView easyView =
                                (com.norteren.app.WebView) com.norteren.app.View.getEasyView(webView, null);
                        if (easyView != null) {
                            listener = MenuReference.setupMenu(easyView, id, easyView.makeNewScope(), new MenuInvalidator() {
                                @Override
                                public void invalidate(Menu outMenu) {
                                    mode.invalidate();
                                }
                            });
                            listener.onCreate(menu);
                        } else {
                            mode.getMenuInflater().inflate(id, menu);
                        }
                        return true;
                    }
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // The listener prepares the menu first, and the JSON overrides are applied
                        // after it, so they win.
                        if (listener != null) {
                            listener.onPrepare(menu);
                        }
                        if (items != null) {
                            Iterator<String> i = items.keys();
                            Context c = webView.getContext();
                            while (i.hasNext()) {
                                String str = i.next();

                                // Keys that name no id resource, or whose item is not in this
                                // menu, are skipped. Only the fields present are changed, e.g.
                                // {"copy":{"enabled":false}} disables only the item with id copy.
                                int id = c.getResources().getIdentifier(str, "id", c.getPackageName());
                                if (id > 0) {
                                    MenuItem item = menu.findItem(id);
                                    if (item != null) {
                                        JSONObject itemObj = items.optJSONObject(str);
                                        if (itemObj != null) {
                                            if (itemObj.has("enabled")) {
                                                item.setEnabled(itemObj.optBoolean("enabled", item.isEnabled()));
                                            }
                                            if (itemObj.has("visible")) {
                                                item.setVisible(itemObj.optBoolean("visible", item.isVisible()));
                                            }
                                            if (itemObj.has("title")) {
                                                item.setTitle(itemObj.optString("title", item.getTitle().toString()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // The menu listener gets the first chance to handle the click. Otherwise
                        // the click is reported to the page as an actionModeItemClicked event.
                        if (listener != null && listener.onItemSelected(item)) {
                            return true;
                        }
                        String itemName;
                        int itemId = item.getItemId();
                        // Ids of zero or below have no resource name, so the number itself is
                        // used.
                        if (itemId <= 0) {
                            itemName = "" + itemId;
                        } else {
                            try {
                                String name = webView.getContext().getResources().getResourceName(itemId);
                                itemName = name.substring(name.indexOf('/') + 1);
                            } catch (Resources.NotFoundException e) {
                                itemName = "" + itemId;
                            }
                        }

                        JSONObject detail = new JSONObject();
                        try {
                            detail.put("menu", menuName);
                            detail.put("id", itemName);
                        } catch (JSONException e) {
                        }

                        fireEvent("actionModeItemClicked", detail.toString());
                        // By default the mode closes and the click is consumed; items[itemName]
                        // can set finish or consume to false.
                        boolean finish = true;
                        boolean consume = true;
                        if (items != null) {
                            JSONObject itemObj = items.optJSONObject(itemName);
                            if (itemObj != null) {
                                finish = itemObj.optBoolean("finish", true);
                                consume = itemObj.optBoolean("consume", true);
                            }
                        }
                        if (finish) {
                            mode.finish();
                        }
                        return consume;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        final JSONObject detail = new JSONObject();
                        try {
                            detail.put("menu", menuName);
                        } catch (JSONException e) {
                        }

                        // Fires whenever the mode ends, whether a click finished it or it was
                        // closed some other way.
                        fireEvent("actionModeDestroyed", detail.toString());
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void setOutput(boolean echo, boolean raw) {
    }

    public void setup(Easy easy) {
    }
}
