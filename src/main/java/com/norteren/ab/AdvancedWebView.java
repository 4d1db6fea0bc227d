/*
 * Hosts web content in a WebView subclass that builds its own page and chrome clients, turns on
 * JavaScript, and always exposes a bridge object named _JSWebView_ to page script. A second set of
 * bridge objects kept in trustedIfs is added to the page only while a file:, content: or about:
 * URL is loaded, and removed when any other scheme is loaded. Broadcast intents are turned into
 * DOM CustomEvents through fireEvent, and page script can send broadcasts back through the bridge.
 * Constructors must run extractAttrs before init because init reads the parsed values and loads
 * the start URL last. Receivers are registered in onAttachedToWindow and unregistered in
 * onDetachedFromWindow.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view's settings, clients, bridge objects and receivers are all set up from the constructors
 * through init, so an instance is ready to load a page as soon as it is built.
 */
public class AdvancedWebView extends WebView {
    private WVClient wvClient;
    private WCClient wcClient;
    private String uri;
    /**
     * Free-form string that both Java callers and page script (through the bridge
     * getArgument/setArgument) can read and replace.
     */
    private String argument;
    /**
     * Parsed IME overrides set from page script and applied the next time onCreateInputConnection
     * runs.
     */
    private JSONObject imeInfo;

    /**
     * Resource id name read from the attribute JSON. optString without a default gives "" when the
     * key is absent, and getIdentifier then returns 0, so init skips the refresh wiring.
     */
    private String swipeRefreshLayout;
    private String loadProgressBar;

    /**
     * When true, onCreateInputConnection still fills outAttrs from imeInfo but returns null
     * instead of a connection.
     */
    private boolean noInputConnection = false;
    /**
     * When true, detaching loads about:blank through super.loadUrl, which bypasses the scheme
     * checks in this class's loadUrl.
     */
    private boolean clearOnDetach = false;

    private OnTitleChangeListener onTitleChangeListener;
    private InputConnectionCreator icCreator;
    private boolean inActionMode = false;
    private boolean isEditor = false;
    private String webId;
    /**
     * Recognised values are "fireEvent", "useHistory" and "useHistoryOrDefault". Any other string
     * falls through to the default WebView key handling. loadUrl resets it whenever a non-local
     * URL is loaded.
     */
    private String backButtonLogic = "useHistoryOrDefault";
    private boolean useConsole = true;
    private boolean useLog = true;
    /**
     * Set only when TheApplication.isRelease reports false. Console registration and console
     * output both require it.
     */
    private boolean sendDebug = false;
    private boolean attached = false;
    /**
     * Tracks whether the entries of trustedIfs are currently added as JavaScript interfaces.
     * Bridge methods that send broadcasts or change receivers check it.
     */
    private boolean isTrusted = false;
    /**
     * Set after the first non-javascript: load, so onAttachedToWindow reads a start URL from
     * activity meta-data only when nothing has been loaded yet.
     */
    private boolean isUrlLoaded = false;
    private boolean allowTrustedInterfaces = true;
    /**
     * A negative value suppresses action modes, 2 passes the caller's request through unchanged,
     * and other values are handled in startActionMode(Callback, int).
     */
    private int actionModeType = 1;
    private boolean rewriteAssetUrls = false;
    /**
     * Style resource id chosen by name through the bridge setAlertTheme. It is package-private so
     * code in the same package can read it.
     */
    int alertThemeId;

    /**
     * Maps a script-visible name to its bridge object. Entries are injected only between
     * startTrustedMode and stopTrustedMode.
     */
    private final HashMap<String, Object> trustedIfs = new HashMap<String, Object>();
    /**
     * Intent actions requested by page script. register builds the main receiver's filter from
     * this set, so a duplicate action is stored once.
     */
    private final HashSet<String> receivers = new HashSet<String>();
    /**
     * Always injected as _JSWebView_, whatever the scheme of the loaded page.
     */
    private JSWebView jswv = new JSWebView();

    public static final String CM_SOURCE = "source";
    public static final String CM_LINE_NUMBER = "line";
    public static final String CM_MESSAGE = "message";
    public static final String CM_PACKAGE = "package";
    public static final String BROADCAST_CONSOLE_MESSAGE = "com.norteren.ablib.CONSOLE_MESSAGE";

    /**
     * Non-null exactly while the per-view console request receiver is registered.
     */
    private BroadcastReceiver consoleRequestReceiver;

    /**
     * Idempotent. Each map entry is added under its key. WebView makes injected objects visible
     * after the next page load, which is why loadUrl calls this before super.loadUrl.
     */
    public void startTrustedMode() {
        if (isTrusted) return;
        isTrusted = true;
        for (String name: trustedIfs.keySet()) {
            addJavascriptInterface(trustedIfs.get(name), name);
        }
    }

    /**
     * Idempotent. It removes by the same keys that startTrustedMode used, so the set of names in
     * trustedIfs must not change in between.
     */
    public void stopTrustedMode() {
        if (!isTrusted) return;
        isTrusted = false;
        for (String name: trustedIfs.keySet()) {
            removeJavascriptInterface(name);
        }
    }

    /**
     * Affects only later loadUrl calls. It does not reload the current page.
     */
    public void setRewriteAssetUrls(boolean rewriteAssetUrls) {
        this.rewriteAssetUrls = rewriteAssetUrls;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return wvClient;
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        return wcClient;
    }

    public void setIsEditor(boolean value) {
        this.isEditor = value;
    }

    /**
     * setUseConsole forces the flag back to false when value is null.
     */
    public void setConsoleId(String value) {
        webId = value;
        setUseConsole(true);
    }

    public void setInputConnectionCreator(InputConnectionCreator creator) {
        this.icCreator = creator;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String value) {
        argument = value;
    }

    static {
        // Runs once when the class is initialized, which is before any instance exists and so
        // before a CookieManager has been used by this view.
        CookieManager.setAcceptFileSchemeCookies(true);
    }

    public interface OnTitleChangeListener {
        public void onTitleChanged(WebView wv, String title);
    }

    /**
     * Without an AttributeSet, extractAttrs is skipped, so there is no start URL, zoom or
     * back-button setting from layout. Only the activity meta-data read in onAttachedToWindow can
     * supply a start page.
     */
    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // extractAttrs must run first because init reads uri, loadProgressBar and
        // swipeRefreshLayout.
        extractAttrs(attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        extractAttrs(attrs);
        init();
    }

    @Override
    public void loadUrl(String url) {
        Log.i("AdvancedWebView", "loadUrl, url=" + url);
        if (rewriteAssetUrls &&
            url != null &&
            url.startsWith("file:///android_asset/"))
            url = "file:///assets/" +
                  url.substring("file:///android_asset/".length());

        if (url != null && !url.startsWith("javascript:")) {
            if (url.startsWith("file:") || url.startsWith("content:") ||
                    url.startsWith("about:"))
                startTrustedMode();
            else {
                stopTrustedMode();
                wvClient.setAllowExternalURLs(true);
                setBackButtonLogic("useHistoryOrDefault");
            }
        }

        if (url.startsWith("javascript:"))
            evaluateJavascript(url.substring(11), null);
        else {
            super.loadUrl(url);
            isUrlLoaded = true;
        }
    }

    /**
     * Remembers the URL for getStartURL, then loads it through the scheme-aware loadUrl.
     */
    public void setStartURL(String url) {
        this.uri = url;
        loadUrl(url);
    }

    public String getStartURL() {
        return this.uri;
    }

    private void showErrMsg(String msg) {
        Log.i("AdvancedWebView", msg);
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Tries a public constructor taking a WebView and passes this view. Only if that lookup fails
     * (c stays null) does it fall back to the no-argument constructor. If the WebView constructor
     * exists but throws, obj stays null and false is returned. The object is injected directly, so
     * it is present whatever the trusted-mode state.
     */
    private boolean addObject(String name, String className) {
        boolean ret = false;
        try {
            Class<?> cl = Class.forName(className);
            Object obj = null;

            Constructor<?> c = null;
            try {
                c = cl.getConstructor(WebView.class);
                obj = c.newInstance(this);
            } catch (Throwable e) {}

            if (c == null) {
                obj = cl.newInstance();
            }

            if (obj != null) {
                addJavascriptInterface(obj, name);
                ret = true;
            }
        } catch (Throwable e) {
            Log.e("AdvancedWebView", "addInterface", e);
        }

        return ret;
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread. Methods that
     * touch the view or its settings post a Runnable to run on the UI thread, while plain field
     * reads and writes happen directly.
     */
    private class JSWebView {

        @JavascriptInterface
        public void clearCache() {
            // Runs on the UI thread because WebView methods must be called there. The true
            // argument also deletes disk-cached files.
            post(new Runnable() {
                 @Override
                 public void run() {
                     AdvancedWebView.this.clearCache(true);
                 }
            });
        }

        @JavascriptInterface
        public void clearHistory() {
            post(new Runnable() {
                 @Override
                 public void run() {
                     AdvancedWebView.this.clearHistory();
                 }
            });
        }

        @JavascriptInterface
        public String getPackageName() {
            return AdvancedWebView.this.getContext().getPackageName();
        }

        @JavascriptInterface
        public boolean isInActionMode() {
            return inActionMode;
        }

        @JavascriptInterface
        public void setAlertTitle(String title) {
            wcClient.alertTitle = title;
        }

        /**
         * Ignored unless isTrusted. After adding the action, the main receiver is unregistered and
         * registered again so that its filter includes the new action. Any failure is swallowed.
         */
        @JavascriptInterface
        public void registerForBroadcast(final String action) {
            try {
                if (!isTrusted) return;
                receivers.add(action);
                reregister();
            } catch (Throwable t) {
            }
        }

        /**
         * Ignored unless isTrusted. It re-registers even when the action was not in the set.
         */
        @JavascriptInterface
        public void unregisterForBroadcast(final String action) {
            if (!isTrusted) return;
            receivers.remove(action);
            reregister();
        }

        @JavascriptInterface
        public void print() {
            post(new Runnable() {
                @Override
                public void run() {
                    // The job name is the page title. String concatenation turns a null title into
                    // "null".
                    PrintManager printManager = (PrintManager)
                            getContext().getSystemService(Context.PRINT_SERVICE);
                    String jobName = "" + getTitle();
                    printManager.print(
                            jobName,
                            AdvancedWebView.this.createPrintDocumentAdapter(jobName),
                            new PrintAttributes.Builder().build());
                }
            });
        }

        @JavascriptInterface
        public void setIgnoreSslErrors(boolean value) {
            wvClient.setIgnoreSslErrors(value);
        }

        /**
         * Looks up a style by name in the app package. getIdentifier returns 0 when the name is
         * unknown, so false is returned and the previous theme id is kept.
         */
        @JavascriptInterface
        public boolean setAlertTheme(String name) {
            int id = getContext().getResources().getIdentifier(name, "style",
                                        getContext().getPackageName());
            if (id <= 0) return false;
            alertThemeId = id;
            return true;
        }

        /**
         * Posted to the UI thread. Any exception from setCacheMode is swallowed, so a rejected
         * mode leaves the setting as it was.
         */
        @JavascriptInterface
        public void setCacheMode(final int mode) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        getSettings().setCacheMode(mode);
                    } catch (Throwable t) {}
                }
            });
        }

        /**
         * On a parse error the previous imeInfo is kept. The new values take effect only when the
         * IME next requests a connection.
         */
        @JavascriptInterface
        public void setImeInfo(String json) {
            try {
                imeInfo = new JSONObject(json);
            } catch (JSONException e) {
                Log.e("AdvancedWebView", "cannot parse json for imeInfo", e);
            }
        }

        @JavascriptInterface
        public void setIsEditor(boolean value) {
            isEditor = value;
        }

        @JavascriptInterface
        public void setNoInputConnection(boolean value) {
            noInputConnection = value;
        }

        /**
         * Only in trusted mode. setPackage limits delivery to this app's own receivers. Every JSON
         * value becomes a string extra, so {"n":1} yields extra "n" = "1". On a JSON parse error
         * nothing is sent.
         */
        @JavascriptInterface
        public void send(String action, String json) {
            if (!isTrusted) return;
            Intent intent = new Intent(action);
            intent.setPackage(getContext().getPackageName());
            try {
                JSONObject detail = new JSONObject(json);
                Iterator it = detail.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    intent.putExtra(key, detail.get(key).toString());
                }
                getContext().sendBroadcast(intent);
            } catch (JSONException e) {
                Log.e("AdvancedWebView", "send", e);
            }
        }

        /**
         * Called by the script that registerConsole builds. It broadcasts the evaluated expression
         * and its result, tagged with this view's webId and the package name.
         */
        @JavascriptInterface
        public void consoleRequestResult(String js, String result) {
            if (!useConsole) return;
            Intent intent = new Intent("com.norteren.ablib.CONSOLE_RESULT");
            intent.putExtra("js", js);
            intent.putExtra("result", result);
            intent.putExtra("webId", webId);
            intent.putExtra(CM_PACKAGE, getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }

        @JavascriptInterface
        public void setBackButtonLogic(String logic) {
            backButtonLogic = logic;
        }

        /**
         * Only in trusted mode. Loading a non-local URL sets the client back to allowing external
         * URLs anyway.
         */
        @JavascriptInterface
        public void setAllowExternalURLs(boolean value) {
            if (!isTrusted) return;
            wvClient.setAllowExternalURLs(value);
        }

        /**
         * Enables pinch zoom while keeping the on-screen zoom buttons hidden.
         */
        @JavascriptInterface
        public void enableZoom(final boolean value) {
            post(new Runnable() {
                @Override
                public void run() {
                    WebSettings ws = getSettings();
                    ws.setBuiltInZoomControls(value);
                    ws.setDisplayZoomControls(false);
                }
            });
        }


        /**
         * A null id also disables the console, because setUseConsole is passed false.
         */
        @JavascriptInterface
        public void setConsoleId(String value) {
            webId = value;
            setUseConsole(value != null);
        }

        /**
         * console is still forced off when webId is null, but log takes effect unconditionally.
         */
        @JavascriptInterface
        public void setOutput(boolean console, boolean log) {
            setUseConsole(console);
            setUseLog(log);
        }

        @JavascriptInterface
        public int getErrorCode() {
            return wvClient.getErrorCode();
        }

        @JavascriptInterface
        public String getErrorMessage() {
            return wvClient.getErrorMessage();
        }

        @JavascriptInterface
        public String getFailingUrl() {
            return wvClient.getFailingUrl();
        }

        @JavascriptInterface
        public void resetError() {
            wvClient.resetError();
        }

        /**
         * Ids at or above the threshold are looked up and returned as the full resource name such
         * as "pkg:id/web". Others, for example -1 for a view without an id, are returned as their
         * decimal text.
         */
        @JavascriptInterface
        public String getId() {
            int idInt = AdvancedWebView.this.getId();
            if (idInt >= 0x7F000000) {
                Resources res = getContext().getResources();
                String name = res.getResourceName(idInt);
                if (name != null) return name;
            }
            return "" + idInt;
        }

        @JavascriptInterface
        public String getArgument() {
            return argument;
        }

        @JavascriptInterface
        public void setArgument(String value) {
            argument = value;
        }

        /**
         * String.getBytes uses the default charset, which is UTF-8 on Android, so "é" gives 2
         * while its Java length is 1.
         */
        @JavascriptInterface
        public int getUTF8Length(String s) {
            if (s == null) return 0;
            return s.getBytes().length;
        }


        /**
         * Goes through the activity's JSActivity rather than this view's own fireEvent.
         */
        @JavascriptInterface
        public void fireEvent(String name, String detail) {
            getJSActivity().fireEvent(name, detail);
        }

        @JavascriptInterface
        public void setActionModeType(int type) {
            actionModeType = type;
        }

        /**
         * The menu is resolved by resource name and inflated into the mode's menu after the mode
         * starts, since onCreateActionMode itself adds nothing. A clicked item id is reduced to
         * the part after '/', so "pkg:id/copy" becomes "copy", while ids ≤ 0 are sent as plain
         * numbers. The event is sent as {"id": ...} through the enclosing JSWebView.fireEvent, and
         * the mode is then finished. The one-argument startActionMode used here is this class's
         * override, so inActionMode is tracked.
         */
        @JavascriptInterface
        public void startActionMode(final String menuName) {
            post(new Runnable() {
                @Override
                public void run() {
                    final int resId = getResources()
                                .getIdentifier(menuName, "menu",
                                    getContext().getPackageName());
                    if (resId <= 0) {
                        Log.e("AdvancedWebView", "No menu with name '"
                                                            + menuName + "'");
                        return;
                    }
                    ActionMode am = AdvancedWebView.this.startActionMode(new ActionMode.Callback() {

                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            return true;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            int id = item.getItemId();
                            String strId;
                            if (id <= 0)
                                strId = "" + id;
                            else try {
                                strId = getResources().getResourceName(id);
                                strId = strId.substring(strId.indexOf('/') + 1);
                            } catch (Resources.NotFoundException e) {
                                strId = "" + id;
                            }
                            JSONObject detail = new JSONObject();
                            try {
                                detail.put("id", strId);
                            } catch (JSONException e) {}
                            fireEvent("actionModeItemClicked",
                                        detail.toString());
                            mode.finish();
                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                        }

                        @Override
                        public boolean onPrepareActionMode( ActionMode mode,
                                          Menu menu) {
                          return true;
                        }
                    });
                    MenuInflater menuInflater = am.getMenuInflater();
                    menuInflater.inflate(resId, am.getMenu());
                }
            });
        }
    }

    /**
     * Reads the android:text attribute. Text beginning with "{" is parsed as JSON with the keys
     * url, zoom, backButton, clearOnDetach, loadProgressBar and swipeRefreshLayout, and any other
     * text is taken whole as the start URL. On a parse error the fields set before the error keep
     * their values.
     */
    private void extractAttrs(AttributeSet attrs) {
        String ans = "http://schemas.android.com/apk/res/android";
        String text = attrs.getAttributeValue(ans, "text");
        if (text != null) {
            if (text.startsWith("{"))
                try {
                    JSONObject json = new JSONObject(text);
                    uri = json.optString("url", null);
                    if (json.optBoolean("zoom", false)) {
                        WebSettings ws = getSettings();
                        ws.setBuiltInZoomControls(true);
                        ws.setDisplayZoomControls(false);
                    }
                    String backButton = json.optString("backButton", null);
                    Log.i("AdvancedWebView", "backButton=" + backButton);
                    if (backButton != null)
                        backButtonLogic = backButton;
                    clearOnDetach = json.optBoolean("clearOnDetach", false);
                    loadProgressBar = json.optString("loadProgressBar");
                    swipeRefreshLayout = json.optString("swipeRefreshLayout");
                } catch (Throwable t) {
                    Log.e("AdvancedWebView", "error", t);
                }
            else
                uri = text;
        }
    }

    /**
     * Clients are created and installed before anything is loaded, because loadUrl uses wvClient.
     * The start URL is loaded last so the bridge objects and trustedIfs are already in place for
     * the first page.
     */
    private void init() {
        final Context context = getContext();
        Activity activity = Utils.toActivity(context);

        wvClient = new WVClient(context);

        WCClient wc = new WCClient(this);
        wcClient = wc;

        if (loadProgressBar != null)
            wc.setLoadProgressBar(loadProgressBar);

        // The lookup is posted so it runs after the constructor, when the view hierarchy
        // containing the layout can be searched. SwipeRefreshLayout is reached only through
        // reflection, so if the library is absent the step is just logged and skipped.
        if (swipeRefreshLayout != null) {
            Resources res = context.getResources();
            int resId = res.getIdentifier(swipeRefreshLayout, "id",
                                              context.getPackageName());
            if (resId > 0)
                post(new Runnable() {
                    @Override
                    public void run() {
                        final View view = activity.findViewById(resId);
                        if (view == null) {
                            Log.e("AdvancedWebView", "View not found for "
                                                    + swipeRefreshLayout);
                            return;
                        }
                        final Class layoutClass;
                        try {
                            layoutClass = Class.forName(
                                "androidx.swiperefreshlayout.widget.SwipeRefreshLayout");
                        } catch (ClassNotFoundException e) {
                            Log.e("AdvancedWebView", "error", e);
                            return;
                        }
                        Class listenerClass;
                        try {
                            listenerClass = Class.forName(
                                "androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener");
                        } catch (ClassNotFoundException e) {
                            Log.e("AdvancedWebView", "error", e);
                            return;
                        }
                        Method setOnRefreshListener;
                        try {
                            setOnRefreshListener = layoutClass.getMethod("setOnRefreshListener",
                                listenerClass);
                        } catch (NoSuchMethodException e) {
                            Log.e("AdvancedWebView", "error", e);
                            return;
                        }

                        // The dynamic proxy implements OnRefreshListener. onRefresh reloads the
                        // page, and every other method call on the proxy returns null.
                        InvocationHandler handler = new InvocationHandler() {
                            @Override
                            public Object invoke(
                                Object proxy,
                                Method method,
                                Object[] args) throws Throwable {
                                if (method.getName().equals("onRefresh"))
                                    reload();
                                return null;
                            }
                        };
                        Object listener = Proxy.newProxyInstance(
                                getClass().getClassLoader(),
                                new Class[]{listenerClass},
                                handler);
                        try {
                            setOnRefreshListener.invoke(view, listener);
                        } catch (Throwable t) {
                            Log.e("AdvancedWebView", "error", t);
                            return;
                        }
                        // Clears the refresh spinner after each finished page load, not only after
                        // loads started by a pull.
                        wvClient.addPageListener(new WVClient.OnPageChangeListener() {
                            @Override
                            public void onPageLoadFinished(WebView page, String url) {
                                try {
                                    layoutClass.getMethod("setRefreshing", Boolean.TYPE)
                                            .invoke(view, false);
                                } catch (Throwable t) {
                                    Log.e("AdvancedWebView", "error", t);
                                }
                            }

                            @Override
                            public void onPageLoadStarted(WebView page, String url) {
                            }
                        });
                    }
                });
        }

        // A view with a positive resource id uses its entry name as console id. Otherwise
        // onAttachedToWindow may assign an "ID_n" id from the JSActivity.
        int id = getId();
        if (id > 0)
            webId = context.getResources().getResourceEntryName(id);

        if (!TheApplication.isRelease(context)) sendDebug = true;
        setWebViewClient(wvClient);
        setWebChromeClient(wc);
        WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // File URLs can be loaded, but script in a file page cannot read other file URLs or
        // cross-origin content.
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setMediaPlaybackRequiresUserGesture(false);

        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // Lets the parent's background show through until the page paints.
        setBackgroundColor(Color.TRANSPARENT);

        // Always present. Its methods that change receivers or send broadcasts check isTrusted
        // themselves.
        addJavascriptInterface(jswv, "_JSWebView_");

        initTrustedIfs();
        setDownloadListener(new SimpleDownloadListener(this));

        if (uri != null) setStartURL(uri);
    }

    /**
     * The script-visible name is "_" plus the class's simple name plus "_", so a class named
     * JSDialog becomes _JSDialog_. The class needs a public constructor taking a WebView. A
     * missing class or any construction failure is only logged, and nothing is added.
     */
    private void initOptionalIF(String className) {

        try {
            Class cl = Class.forName(className);
            Constructor c = cl.getConstructor(WebView.class);
            Object iFace = c.newInstance(AdvancedWebView.this);

            String propName = "_" + cl.getSimpleName() + "_";
            trustedIfs.put(propName, iFace);
        } catch (ClassNotFoundException cnf) {
            Log.i("AdvancedWebView", "Class not found: " + className);
        } catch (Throwable e) {
            Log.i("AdvancedWebView",
                  "Could not initialize interface for class " + className +
                      "type: " + e.getClass().getName() +
                      ", message: " + e.getMessage()
                  );
        }
    }

    /**
     * Returns null when the activity does not implement JSActivityProvider. The cast assumes the
     * provider returns a JSActivity.
     */
    protected JSActivity getJSActivity() {
        Activity activity = Utils.toActivity(getContext());
        if (activity instanceof JSActivityProvider)
            return (JSActivity) ((JSActivityProvider) activity).getJSActivity();
        return null;
    }

    /**
     * Runs from the constructor, so allowTrustedInterfaces must be decided by then. The optional
     * entries appear only when their classes are present. The activity's object is stored under
     * _JSActivity_ even if it is null.
     */
    private void initTrustedIfs() {
        if (allowTrustedInterfaces) {
            trustedIfs.put("_JSReflect_", new JSReflect(this));
            trustedIfs.put("_JSFiles_", new JSFiles(this));
            trustedIfs.put("_JSNetwork_", new JSNetwork(this));
            trustedIfs.put("_JSToast_", new JSToast(this));
            trustedIfs.put("_JSBitmaps_", new JSBitmaps(this));
            trustedIfs.put("_JSAlarm_", new JSAlarm(this));
            trustedIfs.put("_JSClipboard_", new JSClipboard(this));
            trustedIfs.put("_JSDownload_", new JSDownload(this));
            trustedIfs.put("_JSLocation_", new JSLocation(this));
            trustedIfs.put("_JSLog_", new JSLog(this));
            trustedIfs.put("_JSSensors_", new JSSensors(this));
            trustedIfs.put("_JSVibrator_", new JSVibrator(this));

            // optional
            initOptionalIF("com.norteren.support7.JSDialog");
            initOptionalIF("com.norteren.jsadmob.JSAdmob");
            initOptionalIF("com.norteren.support4.JSBitmaps4");
            initOptionalIF("com.norteren.support4.JSViewPager");
            initOptionalIF("com.norteren.support4.JSFileProvider");
            initOptionalIF("com.norteren.support4.JSNotification");
            initOptionalIF("com.norteren.jsfirebase.JSFirebase");
            initOptionalIF("com.norteren.jsgoogleauth.JSGoogleAuth");
            initOptionalIF("com.norteren.ab.easy.JSControl");

            Activity activity = Utils.toActivity(getContext());
            if (activity instanceof JSActivityProvider) {
                Object obj = ((JSActivityProvider) activity).getJSActivity();
                if (obj == null)
                    Log.i("AdvancedWebView", "Null object returned by getJSActivity()");
                trustedIfs.put("_JSActivity_", obj);
            } else
                Log.i("AdvancedWebView", "Activity does not implement JSActivityProvider");
        }
    }

    /**
     * The JSON maps script names to class names, for example {"_My_":"pkg.My"}. Each object is
     * injected immediately and independently of trusted mode. The first failure throws
     * IllegalArgumentException, and interfaces added before it stay in place.
     */
    public void addInterfaces(String json) throws JSONException {
        JSONObject ifs = new JSONObject(json);
        Iterator<String> it = ifs.keys();
        while (it.hasNext()) {
            String name = it.next();
            if (!addObject(name, ifs.getString(name)))
                throw new IllegalArgumentException(
                    "failed to add interface '" + name + "'"
                );
        }
    }

    public void evaluate(String js) {
        evaluateJavascript(js, null);
    }

    /**
     * Posted, so it can be called from any thread and runs later on the UI thread. name is placed
     * inside single quotes and detail is spliced in as JavaScript source, so detail must be a JS
     * expression such as JSON text. With name "x" and detail "{}" the page runs dispatchEvent(new
     * CustomEvent('x', {detail:{}})), unless it defines document.dispatchCustomEvent, which is
     * then preferred.
     */
    public void fireEvent(String name, String detail) {
        Log.i("AdvancedWebView", "firing event, name=" + name + ", detail=" + detail);

        final String event = "new CustomEvent('" + name + "', {detail:" + detail + "})";
        String code = ""
                    + "if(document.dispatchCustomEvent) "
                    + "document.dispatchCustomEvent(" + event + "); "
                    + "else document.dispatchEvent(" + event + ");";

        final String js = "(function(){" + code + "})()";

        post(new Runnable() {
            @Override
            public void run() {
                evaluate(js);
            }
        });
    }

    /**
     * Builds the same script as fireEvent but evaluates it immediately, so the caller must already
     * be on the UI thread.
     */
    public void fireEventNow(String name, String detail) {
        Log.i("AdvancedWebView", "firing event now, name=" + name + ", detail=" + detail);
        String event = "new CustomEvent('" + name + "', {detail:" + detail + "})";
        String code = ""
                + "if(document.dispatchCustomEvent) "
                + "document.dispatchCustomEvent(" + event + "); "
                + "else document.dispatchEvent(" + event + ");";

        evaluate("(function(){" + code + "})()");
    }

    /**
     * Detail carries the keys type, message, error and stack. org.json drops a key put with null,
     * so a throwable without a message has no message key.
     */
    public void fireJavaExceptionEvent(Throwable e) {
        try {
            Log.e("AdvancedWebView", "error", e);
            JSONObject detail = new JSONObject();
            detail.put("type", e.getClass().getName());
            detail.put("message", e.getMessage());
            detail.put("error", e.toString());
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            detail.put("stack", s.toString());
            fireEvent("JavaException", detail.toString());
        } catch (Throwable t) {
            Log.e("AdvancedWebView", "error", t);
        }
    }

    /**
     * Forced off when there is no webId. Turning it on registers only while attached and not
     * already registered, and registerConsole may still decline when sendDebug is false. Turning
     * it off unregisters at once.
     */
    public void setUseConsole(boolean v) {
        if (webId == null) v = false;
        useConsole = v;
        if (v) {
            if (consoleRequestReceiver == null && attached)
                registerConsole();
        } else if (consoleRequestReceiver != null) {
            getContext().unregisterReceiver(consoleRequestReceiver);
            consoleRequestReceiver = null;
        }
    }

    public void setUseLog(boolean v) {
        useLog = v;
    }

    public void setAllowedHosts(String[] hosts) {
        wvClient.setAllowedHosts(hosts);
    }

    public void addPageListener(WVClient.OnPageChangeListener listener) {
        wvClient.addPageListener(listener);
    }

    public void removePageListener(WVClient.OnPageChangeListener listener) {
        wvClient.removePageListener(listener);
    }

    /**
     * Forwards to the listener when one is set, passing this view as the WebView.
     */
    public void onTitleChanged(String title) {
        if (onTitleChangeListener != null)
            onTitleChangeListener.onTitleChanged(this, title);
    }

    public void setOnTitleChangeListener(OnTitleChangeListener listener) {
        this.onTitleChangeListener = listener;
    }

    /**
     * The receivers are registered before attached is set. Meta-data "URL" of the hosting activity
     * is used as the start page only when nothing has been loaded yet, and any failure in that
     * lookup is ignored.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        JSActivity jsActivity = getJSActivity();
        if (webId == null && jsActivity != null) {
            webId = "ID_" + jsActivity.getNextId();
        }
        register();
        attached = true;

        Log.i("AdvancedWebView", "onAttachedToWindow, isUrlLoaded=" + isUrlLoaded);
        if (!isUrlLoaded) try {
            Activity activity = Utils.toActivity(getContext());
            PackageManager pm = activity.getPackageManager();
            ComponentName cn = activity.getComponentName();
            ActivityInfo ai = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                String url = ai.metaData.getString("URL");
                Log.i("AdvancedWebView", "onAttachedToWindow, url=" + url);
                if (url != null)
                    setStartURL(url);
            }
        } catch (Throwable t) {}

        Log.i("AdvancedWebView", "attached to window, url=" + uri);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w,h,ow,oh);
        Log.i("AdvancedWebView", "onSizeChanged, w=" + w + ", h=" + h);
    }

    /**
     * about:blank is loaded through super.loadUrl, so isUrlLoaded stays true and a later reattach
     * does not reload the meta-data URL.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregister();
        attached = false;
        if (clearOnDetach)
            super.loadUrl("about:blank");
    }

    /**
     * The action "…CONSOLE_REQUEST/<package>/<webId>" gives every view its own request channel.
     * For the extra js "1+1" the page runs
     * _JSWebView_.consoleRequestResult("1+1",String(eval("1+1"))), which broadcasts "2" back. On
     * API 33+ the receiver is registered as exported, so senders outside the app are delivered.
     */
    private void registerConsole() {
        if (webId == null || !useConsole || !sendDebug) return;
        Context context = getContext();
        IntentFilter filter = new IntentFilter(
                "com.norteren.ablib.CONSOLE_REQUEST/" +
                context.getPackageName() + "/" + webId);
        consoleRequestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (webId == null) return;
                final String js = intent.getStringExtra("js");
                String jsJS = toJSString(js);
                String url = "javascript:_JSWebView_.consoleRequestResult("
                        + jsJS + ",String(eval(" + jsJS + ")));";
                loadUrl(url);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(consoleRequestReceiver, filter,
                                     Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(consoleRequestReceiver, filter);
        }
        sendEventToConsole("attach");
    }

    /**
     * A filter with no actions matches no intents, so the main receiver is still registered but
     * idle until the page adds actions. It is not exported on API 33+.
     */
    private void register() {
        IntentFilter filter = new IntentFilter();
        for (String action: receivers) {
            filter.addAction(action);
            Log.i("AdvancedWebView", "Registering for action=" + action);
        }
        Context context = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.receiver, filter,
                                     Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.receiver, filter);
        }
        registerConsole();
    }

    /**
     * The main receiver is always unregistered. The console receiver is unregistered with errors
     * swallowed, and "detach" is then reported.
     */
    private void unregister() {
        getContext().unregisterReceiver(receiver);
        if (consoleRequestReceiver != null) {
            try {
                getContext().unregisterReceiver(consoleRequestReceiver);
            } catch (Throwable t) {}
            consoleRequestReceiver = null;
            sendEventToConsole("detach");
        }
    }

    private void sendEventToConsole(String type) {
        // Reports to the console only under the same three conditions that gate registerConsole.
        if (useConsole && webId != null && sendDebug)
            Console.getInstance(getContext()).output(webId, "event", 0, type);
    }

    /**
     * A registered filter cannot be changed, so the receiver is removed and registered again with
     * a filter rebuilt from receivers.
     */
    private void reregister() {
        unregister();
        register();
    }

    /**
     * JSONObject.quote yields a double-quoted, escaped literal that is also valid JavaScript
     * string syntax.
     */
    private String toJSString(String value) {
        return JSONObject.quote(value);
    }

    private String escapeQuotes(String msg) {
        return msg.replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * The first log line is always written, and useLog adds a second formatted line.
     */
    public void onConsoleMessage(ConsoleMessage msg) {
        Log.i("AdvancedWebView", "Console message: src=" + msg.sourceId() + ", line=" + msg.lineNumber() + ". message=" + msg.message());
        if (useLog)
            Log.i("AdvancedWebView", "Console message:" + msg.sourceId() + ":" + msg.lineNumber() + ": " + msg.message());
        if (useConsole && webId != null && sendDebug)
            Console.getInstance(getContext()).output(webId, msg.sourceId(), msg.lineNumber(), msg.message());
    }

    public void setBackButtonLogic(String logic) {
        backButtonLogic = logic;
    }

    /**
     * With "fireEvent" the key is consumed and the page receives backButtonPressed. "useHistory"
     * consumes the key even when there is no history. "useHistoryOrDefault" returns false at the
     * first page so the activity can handle Back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("AdvancedWebView", "Back Button, backButtonLogic=" + backButtonLogic + ", canGoBack="+canGoBack());
            if ("fireEvent".equals(backButtonLogic)) {
                fireEvent("backButtonPressed", "{}");
                return true;
            } else if ("useHistory".equals(backButtonLogic)) {
                if (canGoBack()) goBack();
                return true;
            } else if ("useHistoryOrDefault".equals(backButtonLogic)) {
                if (canGoBack()) {
                    goBack();
                    return true;
                } else
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only keys present in imeInfo override the editor attributes, and they are applied even when
     * no connection is returned.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (imeInfo != null) {
            if (imeInfo.has("imeOptions"))
                outAttrs.imeOptions = imeInfo.optInt("imeOptions", 0);
            if (imeInfo.has("inputType"))
                outAttrs.inputType = imeInfo.optInt("inputType", 0);
            if (imeInfo.has("actionId"))
                outAttrs.actionId = imeInfo.optInt("actionId", 0);
            if (imeInfo.has("actionLabel"))
                outAttrs.actionLabel = imeInfo.optString("actionLabel", null);
        }

        if (noInputConnection)
            return null;

        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        if (isEditor)
            return true;
        return super.onCheckIsTextEditor();
    }

    /**
     * The wrapper flips inActionMode around the mode's lifetime so page script can ask
     * isInActionMode, and otherwise delegates every call.
     */
    private ActionMode.Callback wrapActionMode(
                final ActionMode.Callback in) {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                inActionMode = true;
                return in.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode( ActionMode mode,
                                                Menu menu) {
                return in.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked( ActionMode mode,
                                                MenuItem item) {
                return in.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                in.onDestroyActionMode(mode);
                inActionMode = false;
            }
        };
    }


    /**
     * With actionModeType -1, null is returned. With 2, the callback and type are passed through
     * untouched. With 3, the field is permanently reset to 0. With 0 or 1, matching
     * ActionMode.TYPE_PRIMARY and TYPE_FLOATING, the caller's type is replaced by the field's
     * value.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if (actionModeType < 0)
            return null;

        if (actionModeType == 2)
            return super.startActionMode(callback, type);

        if (actionModeType > 1)
            actionModeType = 0;

        return super.startActionMode(wrapActionMode(callback), actionModeType);
    }

    /**
     * Always wraps the callback unless suppressed, regardless of the value of actionModeType.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (actionModeType < 0)
            return null;

        return super.startActionMode(wrapActionMode(callback));
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // The event is posted after the platform has built the menu.
        fireEvent("createContextMenu", "{}");
    }

    /**
     * An intent becomes {"action","data"?,"type"?,"flags","extras"?} and is fired as a DOM event
     * named after the action, so page listeners subscribe under the same action string they
     * registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                JSONObject object = new JSONObject();
                object.put("action", action);
                Uri data = intent.getData();
                if (data != null)
                    object.put("data", data.toString());
                String type = intent.getType();
                if (type != null)
                    object.put("type", type);
                object.put("flags", intent.getFlags());
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    JSONObject e = Utils.bundleToJSONObject(extras);
                    object.put("extras", e);
                }
                fireEvent(action, object.toString());
            } catch (Throwable t) {
                Log.e("AdvancedWebView", "error", t);
            }
        }
    };

    /**
     * initTrustedIfs reads this flag only during construction, so a call made afterwards leaves
     * trustedIfs as already built.
     */
    public void setAllowTrustedInterfaces(boolean allowTrustedInterfaces) {
        this.allowTrustedInterfaces = allowTrustedInterfaces;
    }
}
