/*
 * Bridges Android WebView callbacks to script actions. The outer class is itself an Action:
 * calling execute builds an inner Client bound to the WebView found under "view" and hands it back
 * as the scope result. Each overridden callback checks whether its matching Action field is set.
 * If it is, the callback packs its arguments into a fresh Scope and runs the action through
 * executeBoxed; otherwise it falls back to EasyWebViewClient. The Client also answers
 * trusted-domain queries from the trustedDomains list plus the WebView's own initial host, cached
 * in a set built on first use.
 */
package com.norteren.app.web_view;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.EasyWebViewClient;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.List;
import com.norteren.app.StringValue;
import com.norteren.app.View;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each Action field below is optional; when one is null, its callback behaves exactly as
 * EasyWebViewClient does.
 */
public class WebViewClient extends AppObject implements com.norteren.app.Action {

    private Action doUpdateVisitedHistory;
    private Action onFormResubmission;
    private Action onLoadResource;
    private Action onPageFinished;
    private Action onPageStarted;
    private Action onReceivedClientCertRequest;
    private Action onReceivedError;
    private Action onReceivedHttpAuthRequest;
    private Action onReceivedHttpError;
    private Action onReceivedLoginRequest;
    private Action onReceivedSslError;
    private Action onRenderProcessGone;
    private Action onSafeBrowsingHit;
    private Action onScaleChanged;
    private Action shouldInterceptRequest;
    private Action shouldOverrideKeyEvent;
    private Action shouldOverrideUrlLoading;

    /**
     * Entries must be StringValue instances, since isDomainTrusted casts each one; a null list
     * means no domain list is configured at all.
     */
    private com.norteren.app.List trustedDomains;

    /**
     * The Client reads the Action fields of this outer object on every callback rather than
     * copying them, so later changes to those fields are seen by clients already built.
     */
    public Object execute(Scope scope) {
        scope.putResult(new Client(easy, (WebView) scope.get("view")));
        return scope.result();
    }

    /**
     * Every callback puts the client's own webView field under both "_ThisView_" and "view", not
     * the view argument Android passes in, and adds the callback's parameters under their own
     * names before running the action.
     */
    private class Client extends EasyWebViewClient {
        public Client(Easy easy, WebView view) {
            super(easy, view);
            init();
        }

        /**
         * Built lazily on the first isDomainTrusted call and then reused for the life of this
         * Client, so edits to trustedDomains after that point are not picked up.
         */
        private HashSet<String> domainSet;
        @Override
        protected boolean haveTrustedDomains() {
            return trustedDomains != null;
        }
        @Override
        protected boolean isDomainTrusted(String domain) {
            if (trustedDomains == null) {
                return false;
            }
            if (domainSet == null) {
                domainSet = new HashSet<String>();
                int n = trustedDomains.length();
                for (int i = 0; i < n; ++i) {
                    String td = ((StringValue) trustedDomains.get(i)).getString();
                    domainSet.add(td);
                    if (!td.startsWith("www.")) {
                        domainSet.add("www." + td);
                    }
                    Log.i("WebViewClient", "Trusted domain: " + td);
                }
                // allow WebView domain
                String wurl = ((com.norteren.app.WebView) View.getEasyView(webView, easy)).getInitialUrl();
                if (wurl != null) {
                    try {
                        String whost = (new URL(wurl)).getHost();
                        domainSet.add(whost);
                        if (!whost.toLowerCase().startsWith("www.")) {
                            domainSet.add("www." + whost);
                        }
                    } catch (MalformedURLException e) {
                        // ignore
                    }
                }
            }
            // Lookup is an exact string match: with the example set above, "example.com" is
            // trusted but "EXAMPLE.COM" or "sub.example.com" is not.
            boolean trusted = domainSet.contains(domain);
            Log.i("WebViewClient", "domain '" + domain + "' trusted: " + trusted);
            if (debug()) {
                debug("Domain " + domain + " is " + (trusted ? "" : " NOT ") + "trusted");
            }
            return trusted;
        }


        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // When an action is present it replaces the base behavior entirely; super is called
            // only when no action is set, and most callbacks below follow the same pattern.
            if (doUpdateVisitedHistory != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("url", url);
                scope.put("isReload", isReload);
                executeBoxed("doUpdateVisitedHistory", doUpdateVisitedHistory, scope);
            }
            else {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (onFormResubmission != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("dontResend", dontResend);
                scope.put("resend", resend);
                executeBoxed("onFormResubmission", onFormResubmission, scope);
            }
            else {
                super.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (onLoadResource != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("url", url);
                executeBoxed("onLoadResource", onLoadResource, scope);
            }
            else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (debug()) {
                debug("onPageFinished url=" + url);
            }
            // Unlike most callbacks, the base onPageFinished runs whether or not an action is set,
            // and always after the action.
            if (onPageFinished != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("url", url);
                executeBoxed("onPageFinished", onPageFinished, scope);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (debug()) {
                debug("onPageStarted url=" + url);
            }
            // As with onPageFinished, the action runs first and the base onPageStarted is still
            // called afterwards.
            if (onPageStarted != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("url", url);
                scope.put("favicon", favicon);
                executeBoxed("onPageStarted", onPageStarted, scope);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (onReceivedClientCertRequest != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("request", request);
                executeBoxed("onReceivedClientCertRequest", onReceivedClientCertRequest, scope);
            }
            else {
                super.onReceivedClientCertRequest(view, request);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The action is wired only to this request-based overload; the older
            // code-and-description overload below always goes straight to the base class.
            if (onReceivedError != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("request", request);
                scope.put("error", error);
                executeBoxed("onReceivedError", onReceivedError, scope);
            }
            else {
                super.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // No action is consulted here, so a script sees errors only through the
            // WebResourceRequest form above.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (onReceivedHttpAuthRequest != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("handler", handler);
                scope.put("host", host);
                scope.put("realm", realm);
                executeBoxed("onReceivedHttpAuthRequest", onReceivedHttpAuthRequest, scope);
            }
            else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (onReceivedHttpError != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("request", request);
                scope.put("errorResponse", errorResponse);
                executeBoxed("onReceivedHttpError", onReceivedHttpError, scope);
            }
            else {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, 	String account, 	String args) {
            if (onReceivedLoginRequest != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("realm", realm);
                scope.put("account", account);
                scope.put("args", args);
                executeBoxed("onReceivedLoginRequest", onReceivedLoginRequest, scope);
            }
            else {
                super.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // With an action set, the base handling is skipped, so deciding what to do with the
            // handler falls to the script.
            if (onReceivedSslError != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("handler", handler);
                scope.put("error", error);
                executeBoxed("onReceivedSslError", onReceivedSslError, scope);
            }
            else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (onRenderProcessGone != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("detail", detail);
                executeBoxed("onRenderProcessGone", onRenderProcessGone, scope);
                Object result = scope.result();
                // A Boolean result from the script decides whether the render-process loss counts
                // as handled; any other result, including none, defers to the base class.
                return (result instanceof Boolean) ? ((Boolean) result) : super.onRenderProcessGone(view, detail);
            }
            else {
                return super.onRenderProcessGone(view, detail);
            }
        }

        @Override
        public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
            if (onSafeBrowsingHit != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("request", request);
                scope.put("threatType", threatType);
                scope.put("callback", callback);
                executeBoxed("onSafeBrowsingHit", onSafeBrowsingHit, scope);
            }
            else {
                super.onSafeBrowsingHit(view, request, threatType, callback);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (onScaleChanged != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("oldScale", oldScale);
                scope.put("newScale", newScale);
                executeBoxed("onScaleChanged", onScaleChanged, scope);
            }
            else {
                super.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (shouldInterceptRequest != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("url", url);
                // "request" is bound to null explicitly so a shared shouldInterceptRequest action
                // can tell this URL-only call from the request-based overload below.
                scope.put("request", null);
                executeBoxed("shouldInterceptRequest", shouldInterceptRequest, scope);
                Object result = scope.result();
                // Only a WebResourceResponse result is used directly; anything else falls back to
                // the base class for this URL-only form.
                return (result instanceof WebResourceResponse) ? ((WebResourceResponse) result) :
                    super.shouldInterceptRequest(view, url);
            }
            else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Both interception overloads share the single shouldInterceptRequest action; this one
            // also supplies the full request and its URL as a string.
            if (shouldInterceptRequest != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("request", request);
                scope.put("url", request.getUrl().toString());
                executeBoxed("shouldInterceptRequest", shouldInterceptRequest, scope);
                Object result = scope.result();
                // Result handling: a WebResourceResponse is served as is, Boolean true produces a
                // synthetic blocking response, Boolean false returns null so the WebView loads the
                // resource normally, and any other value defers to the base class.
                if (result instanceof WebResourceResponse) {
                    return (WebResourceResponse) result;
                }
                else if (result instanceof Boolean) {
                    if ((Boolean) result) {
                        // TODO: avoid putting the following constants here
                        return new WebResourceResponse("text/plain", "UTF-8", 401, "Blocked",
                                   new HashMap<>(),
                                   new ByteArrayInputStream("Denied".getBytes()));
                    }
                    else {
                        return null;
                    }
                }
                else {
                    return super.shouldInterceptRequest(view, request);
                }
            }
            else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (shouldOverrideKeyEvent != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("event", event);
                executeBoxed("shouldOverrideKeyEvent", shouldOverrideKeyEvent, scope);
                Object result = scope.result();
                // A Boolean result decides whether the key event is consumed here; anything else
                // leaves the choice to the base class.
                return (result instanceof Boolean) ? ((Boolean) result) :
                    super.shouldOverrideKeyEvent(view, event);
            }
            else {
                return super.shouldOverrideKeyEvent(view, event);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (shouldOverrideUrlLoading != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("url", url);
                // As with interception, "request" is bound to null so one action can tell the
                // URL-only form apart from the request-based one.
                scope.put("request", null);
                executeBoxed("shouldOverrideUrlLoading", shouldOverrideUrlLoading, scope);
                Object result = scope.result();
                // True means the WebView should not load the URL itself and false lets it load;
                // any non-Boolean result defers to the base class.
                return (result instanceof Boolean) ? ((Boolean) result) :
                    super.shouldOverrideUrlLoading(view, url);
            }
            else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (shouldOverrideUrlLoading != null) {
                Scope scope = makeNewScope();
                scope.put("_ThisView_", webView);
                scope.put("view", webView);
                scope.put("request", request);
                // The same shouldOverrideUrlLoading action serves both overloads; here the URL is
                // taken from the request so scripts can always read "url" whichever form Android
                // calls.
                scope.put("url", request.getUrl().toString());
                executeBoxed("shouldOverrideUrlLoading", shouldOverrideUrlLoading, scope);
                Object result = scope.result();
                // The result is read from the scope after executeBoxed returns, so the action must
                // put a Boolean result there to control loading.
                return (result instanceof Boolean) ? ((Boolean) result) :
                    super.shouldOverrideUrlLoading(view, request);
            }
            else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        private void init() {
        }
    }
}
