package com.norteren.ab.easy;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norteren.app.Feedback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class EasyWebViewClient extends WebViewClient {

    private static final String CN = "EasyWebViewClient";

    /**
     * A request whose lowercased URL starts with this prefix is served from assets, with the
     * leading slash of the URL path stripped to get the asset name.
     */
    public static final String HTTPS_ASSETS_PREFIX = "https://assets.1cool.app/";
    /**
     * A request whose lowercased URL starts with this prefix goes to loadRes, and shouldOverride
     * always lets it load in place.
     */
    public static final String HTTPS_RES_PREFIX = "https://res.1cool.app/";
    public final Easy easy;
    public final WebView webView;

    /**
     * Named objects that shouldOverride removes from the WebView before an external page loads and
     * adds back on return to a local page; registering a name again replaces the earlier object.
     */
    private final HashMap<String, Object> sensitiveInterfaces = new HashMap<String, Object>();
    /**
     * Set by page script, or forced to true when the first non-asset request the client intercepts
     * is an http(s) URL.
     */
    private boolean allowExternalURLs = false;
    private boolean exposeApiToExternalURLs = false;
    /**
     * True while the sensitive interfaces are detached and the reviver object is attached as
     * "_reviver_" in their place.
     */
    private boolean removedInterfaces = false;
    /**
     * Cleared by the first intercepted request that is not for the asset or res hosts, so the
     * external-start rule applies only once.
     */
    private boolean firstLoad = true;
    private boolean allowAppsToHandleUrls = false;

    private static final HashMap<String, String> headers = new HashMap<String, String>();

    static {
        headers.put("Access-Control-Allow-Origin", "file://");
        headers.put("Access-Control-Allow-Methods", "GET, OPTIONS");
    }

    /**
     * Error details of the last failed main frame request.
     */
    private int errorCode;
    private String failingUrl;
    private String errorMessage;

    /**
     * These getters return what processError last stored; the values persist until resetError or
     * the next main-frame error.
     */
    @JavascriptInterface
    public int getErrorCode() {
        return errorCode;
    }

    @JavascriptInterface
    public String getErrorMessage() {
        return errorMessage;
    }

    @JavascriptInterface
    public String getFailingUrl() {
        return failingUrl;
    }

    /**
     * After this call, getErrorCode returns 0 and the other two getters return null.
     */
    @JavascriptInterface
    public void resetError() {
        errorCode = 0;
        failingUrl = null;
        errorMessage = null;
    }

    /**
     * Callable from page JavaScript, so a loaded page can itself turn external http(s) navigation
     * inside the WebView on or off.
     */
    @JavascriptInterface
    public void setAllowExternalURLs(boolean allow) {
        allowExternalURLs = allow;
    }

    /**
     * When true and external URLs are allowed, an http(s) link whose default handler is not a
     * listed browser opens in that app instead of the WebView.
     */
    public void setAllowAppsToHandleUrls(boolean value) {
        allowAppsToHandleUrls = value;
    }

    public void addSensitiveInterface(String name, Object _interface) {
        sensitiveInterfaces.put(name, _interface);
        Log.i(CN, "Added to sensitive: " + name);
    }

    private WebViewErrorListener errorListener;

    /**
     * Package names treated as browsers: when an external link resolves to one of these, the URL
     * stays in the WebView rather than launching that package.
     */
    private static final HashSet<String> browsers = new HashSet<String>(Arrays.asList(new String[]{"android", "com.android.chrome", "org.mozilla.firefox", "com.sec.android.app.sbrowser", "com.opera.browser", "com.microsoft.emmx", "com.brave.browser", "com.dolphin.browser", "com.vivaldi.browser"}));

    public EasyWebViewClient(Easy easy, WebView webView) {
        super();
        this.easy = easy;
        this.webView = webView;
        init();
    }

    private void init() {
    }

    public void setErrorListener(WebViewErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        com.norteren.app.WebView.notifyRefresh(webView, false);
    }

    /**
     * Removing the error view before the refresh starts hides the previous error page when a retry
     * begins loading.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        com.norteren.app.WebView.removeErrorView(webView);
        com.norteren.app.WebView.notifyRefresh(webView, true);
    }

    /**
     * Stores the details before notifying, so a listener or page script that reads the getters
     * sees the new values; the listener is copied to a local so that it is checked and called as
     * the same object.
     */
    public void processError(int errorCode, String failingUrl, String errorMessage) throws IOException {
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
        this.errorMessage = errorMessage;
        WebViewErrorListener errorListener = this.errorListener;
        if (errorListener != null)
            errorListener.onWebViewError(errorCode, failingUrl, errorMessage);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        // Subresource failures get default handling only; only main-frame errors are recorded and
        // reported.
        if (!request.isForMainFrame()) {
            super.onReceivedError(view, request, error);
            return;
        }

        int errorCode = error.getErrorCode();
        // Appending "" converts the CharSequence and Uri to Strings, and a null description
        // becomes "null" instead of failing.
        String errorMessage = error.getDescription() + "";
        String failingUrl = request.getUrl() + "";

        Log.i(CN, "onReceivedError: errorCode=" + errorCode +
                ", url=" + failingUrl +
                ", description=" + errorMessage);
        try {
            processError(errorCode, failingUrl, errorMessage);
        }
        catch (Throwable ignored) {
            // If storing the error or the listener throws, the error falls back to the WebView's
            // default handling.
            super.onReceivedError(view, request, error);
        }
    }

    private WebResourceResponse loadRes(String url) {
        return null;
    }

    /**
     * Example: with prefix "/", a URL on the assets host with path /css/app.css becomes
     * "css/app.css", and its MIME type comes from "css". Any failure, such as a missing asset, is
     * logged and returns null, so the WebView loads the request itself.
     */
    private WebResourceResponse loadAsset(String url, String prefix) {
        Log.i(CN, "loadAsset url=" + url);
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (prefix != null && path.startsWith(prefix))
                path = path.substring(prefix.length());
            String mimeType = "text/html";
            // li > 0 means a name with no dot, or whose only dot is its first character, keeps the
            // "text/html" default; an unknown extension makes MimeTypeMap return null.
            int li = path.lastIndexOf('.');
            if (li > 0) {
                String ext = path.substring(li + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            Log.i(CN, "Request: url=" + url + ", path=" + path +
                    ", mimeType=" + mimeType);
            WebResourceResponse response =
                    new WebResourceResponse(mimeType, null,
                            easy.assets.open(webView.getContext(), path));
            response.setResponseHeaders(headers);
            return response;
        } catch (Throwable e) {
            Log.e(CN, "error opening asset", e);
            Log.i(CN, "Cannot read asset URL: " + url);
        }
        return null;
    }

    /**
     * The asset and res checks return before firstLoad is cleared, so requests for local assets
     * never use up the first-load chance to enable external URLs.
     */
    private WebResourceResponse interceptRequest(WebView view, String url) {
        String urlLowered = url.toLowerCase();
        if (urlLowered.startsWith(HTTPS_ASSETS_PREFIX))
            return loadAsset(url, "/");
        if (urlLowered.startsWith(HTTPS_RES_PREFIX))
            return loadRes(url);
        boolean externalUrl = urlLowered.startsWith("http:") || urlLowered.startsWith("https:");
        if (firstLoad && externalUrl) {
            allowExternalURLs = true;
            Log.i(CN, "allowExternalURLs set to true due to firstLoad&&externalUrl.");
        }
        firstLoad = false;
        if (url.startsWith("file:///assets/"))
            return loadAsset(url, "/assets/");
        // "feedback:form?x=1" sends "x=1" with form true, and "feedback:hello" sends "hello" with
        // form false; the call blocks on the thread that is intercepting the request.
        if (url.startsWith("feedback:")) {
            String text = url.substring("feedback:".length());
            boolean form = false;
            if (text.startsWith("form?")) {
                form = true;
                text = text.substring("form?".length());
            }
            Log.i(CN, "Feedback: " + text);
            String result = Feedback.sendHomeOnThisThread(text, easy, form);
            Log.i(CN, "Feedback result: " + result);
            ByteArrayInputStream is = new ByteArrayInputStream(result.getBytes());
            return new WebResourceResponse("text/plain", null, is);
        }
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = interceptRequest(view, url);
        if (response != null) {
            return response;
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Returns false to let the WebView load the URL, and true when the URL was handed elsewhere or
     * dropped. Example: an https URL with allowExternalURLs false leaves accept false, so it goes
     * to the chooser; with allowExternalURLs true it loads in the WebView and the interfaces are
     * detached.
     */
    private  boolean shouldOverride(WebView view, String url) {
        Log.i(CN, "shouldOverride " + url);
        String urlLowered = url.toLowerCase();
        if (urlLowered.startsWith(HTTPS_ASSETS_PREFIX) ||
                urlLowered.startsWith(HTTPS_RES_PREFIX))
            return false;
        boolean http = urlLowered.startsWith("http:") || urlLowered.startsWith("https:");
        boolean local = urlLowered.startsWith("file:") || urlLowered.startsWith("data:") || urlLowered.startsWith("feedback:");
        boolean accept = local;
        // Here haveTrustedDomains is always false, so the else branch decides for http(s) URLs; a
        // trusted host accepted through this branch loads with the interfaces still attached.
        if (http && haveTrustedDomains()) {
            try {
                String host = new URL(url).getHost();
                if (isDomainTrusted(host))
                    accept = true;
            } catch (MalformedURLException ignored) {
            }
        }
        else
            if (allowExternalURLs && http) {
            // If no activity resolves, or the handler is a listed browser, execution continues and
            // the page loads in the WebView.
            if (allowAppsToHandleUrls) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ComponentName componentName = intent.resolveActivity(view.getContext().getPackageManager());
                if (componentName != null) {
                    String packageName = componentName.getPackageName();
                    Log.i(CN, "Package name of the app to handle url: " + packageName);
                    if (!browsers.contains(packageName)) {
                        view.getContext().startActivity(intent);
                        Log.i(CN, "An app will handle an external url");
                        return true;
                    }
                }
            }
            accept = true;
            // The detach happens once per visit to external pages, guarded by removedInterfaces;
            // while it lasts, script can call _reviver_.revive(), which returns true.
            if (!removedInterfaces) {
                for (String name : sensitiveInterfaces.keySet()) {
                    webView.removeJavascriptInterface(name);
                    Log.i(CN, "Removed interface: " + name);
                }
                webView.addJavascriptInterface(reviver, "_reviver_");
                this.removedInterfaces = true;
            }
            Log.i(CN, "WebView will load external url");
        }
        // A data: page may come from an external one, so it does not get the interfaces back.
        if (!http && local && !urlLowered.startsWith("data:")) {
            // The flag check means the interfaces are re-added only after a detach, never twice.
            if (removedInterfaces) {
                for (String name : sensitiveInterfaces.keySet()) {
                    webView.addJavascriptInterface(sensitiveInterfaces.get(name), name);
                    Log.i(CN, "re-added interface: " + name);
                }
                webView.removeJavascriptInterface("_reviver_");
                this.removedInterfaces = false;
            }
        }
        if (accept)
            return false;
        Log.i(CN, "Launching an activity for url=" + url);
        try {
            // For intent: and android-app: URIs, the explicit component and selector are cleared,
            // the BROWSABLE category is required and URI-grant flags are removed, so only
            // activities that accept browsable links are offered and no URI permission is passed
            // on.
            boolean intentUrl = url.startsWith("intent:");
            boolean androidAppUrl = url.startsWith("android-app:");
            Intent intent = intentUrl ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) :
                    androidAppUrl ? Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME) :
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intentUrl || androidAppUrl) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            }
            // A chooser is shown even when only one app matches; any failure, such as a bad URI or
            // no matching activity, is logged and still returns true, so the WebView does not load
            // the URL.
            Intent chooser = Intent.createChooser(intent, "Choose App");
            webView.getContext().startActivity(chooser);

        }
        catch (Throwable t) {
            Log.e(CN, "error", t);
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String uri) {
        return shouldOverride(view, uri);
    }

    /**
     * The single object attached as "_reviver_" whenever the sensitive interfaces are detached.
     */
    private Reviver reviver = new Reviver();

    private class Reviver {
        @JavascriptInterface
        public boolean revive() {
            return removedInterfaces;
        }
    }

    /**
     * Hook that returns false in this class; a subclass returning true makes isDomainTrusted
     * decide for http(s) URLs.
     */
    protected boolean haveTrustedDomains() {
        return false;
    }

    protected boolean isDomainTrusted(String domain) {
        return false;
    }

}
