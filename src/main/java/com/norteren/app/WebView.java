/*
 * Configures an android.webkit.WebView for the app's view framework. setupView chooses the
 * WebViewClient and WebChromeClient (from configured actions or the Easy defaults), applies
 * cookies and settings, sets up interfaces and loads the initial URL. It then stores both clients,
 * the refresh layout and the back-button logic as view tags. Those tags are the state shared with
 * the back-button handler, the pull-to-refresh listener and the static helpers. notifyRefresh and
 * updateProgress find the owning WebView object through View.getEasyView. When legacy is set, only
 * the base setup and the AdvancedWebView page-listener hookup run.
 */
package com.norteren.app;

import android.graphics.Color;
import android.util.Log;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norteren.ab.AdvancedWebView;
import com.norteren.ab.WVClient;
import com.norteren.ab.WebViewHelper;
import com.norteren.ab.easy.BackButtonHandler;
import com.norteren.ab.easy.EasyDownloadListener;
import com.norteren.ab.easy.EasyWebChromeClient;
import com.norteren.ab.easy.EasyWebViewClient;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.view.Reference;
import com.norteren.app.web_view.Api;
import com.norteren.app.web_view.BackButtonLogic;
import com.norteren.app.web_view.Interface;
import com.norteren.easy.R;

public class WebView extends View {

	/**
	 * Only items that are Interface instances are set up against the web view; any other item in
	 * this list is passed over.
	 */
	private List interfaces;
	private Api includeApi;
	private Action webChromeClient;
	private Action webViewClient;
	/**
	 * Bound value; setupValues registers it so that each update re-evaluates it and loads the
	 * result through populate_url.
	 */
	private Action urlValue;
	private BooleanValue zoom;
	private BooleanValue clearOnDetach;
	private BooleanValue allowAppsToHandleURLs;
	private BooleanValue allowExternalURLs;
	private BooleanValue legacy;
	/**
	 * Zero means the id is not known yet; updateProgress fills it in lazily from loadProgressBar
	 * and caches it here.
	 */
	private int loadProgressBarId ;
	/**
	 * Its attribute value is stored as a view tag that the back-button handler reads: "none",
	 * "fireEvent", "useHistory" or "useHistoryOrDefault".
	 */
	private BackButtonLogic backButton;
	private Events.Handler backButtonHandler;
	private Reference swipeRefreshLayout;
	/**
	 * Loaded at the end of the non-legacy setup and returned by getInitialUrl.
	 */
	private URL url;
	private Action onPageStarted;
	private Action onPageFinished;

	public void setLoadProgressBar(int loadProgressBarId) {
		this.loadProgressBarId = loadProgressBarId;
		Log.i("WebView", "setLoadProgressBar, id=" + loadProgressBarId + ", this=" + this);
	}

	private Reference loadProgressBar;

	/**
	 * Cookie policy and the "view" scope entry are set before the legacy branch, so both paths get
	 * them. The tags are written only after the clients are installed, so the stored defaults are
	 * the clients actually in use.
	 */
	@Override
    public void setupView(final android.view.View view, Scope scope) {
    	Log.i("WebView", "setupView");
		if (debug()) debug("setting up WebView: " + view);
        final android.webkit.WebView webView = (android.webkit.WebView) view;
        
        CookieManager instance = CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        instance.setAcceptCookie(true);
        instance.setAcceptThirdPartyCookies(webView, true);
        
        scope.put("view", webView);

    	// The legacy path returns early and skips clients, settings, interfaces, the URL load and
    	// all tags, so no back-button handler or refresh listener is attached there.
    	if (legacy != null && legacy.getBoolean()) {
    		super.setupView(view, scope);
    		initLegacy(webView, scope);
    		return;
    	}
    	
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        final WebViewClient theWVClient;
        if (webViewClient != null) {
        	// The action result must be a WebViewClient; anything else, including null, raises
        	// AppError naming the actual type.
        	Object wvc = executeIfAction(webViewClient, scope);
            if (!(wvc instanceof WebViewClient))
            	throw new AppError("webViewClient evaluated to a wrong type: " + typeOf(wvc));
        	theWVClient = (WebViewClient) wvc; 
        } else {
            theWVClient = new EasyWebViewClient(easy, webView);
        }
        webView.setWebViewClient(theWVClient);
        if (debug()) debug("WebViewClient: " + typeOf(theWVClient));
        // The URL-handling flags reach only an EasyWebViewClient (or a subclass); a custom client
        // from webViewClient ignores them.
        if (theWVClient instanceof EasyWebViewClient) {
        	EasyWebViewClient ewvc = (EasyWebViewClient) theWVClient;
			if (allowExternalURLs != null)
        		ewvc.setAllowExternalURLs(allowExternalURLs.getBoolean());
			if (allowAppsToHandleURLs != null)
        		ewvc.setAllowAppsToHandleUrls(allowAppsToHandleURLs.getBoolean());
        }
        
        final WebChromeClient theWCClient;
        if (webChromeClient != null) {
        	Object wcc = executeIfAction(webChromeClient, scope);
            if (!(wcc instanceof WebChromeClient))
            	throw new AppError("webChromeClient evaluated to a wrong type: " + typeOf(wcc));
        	theWCClient = (WebChromeClient) wcc; 
        } else {
            theWCClient = new EasyWebChromeClient(easy, webView);
        }
        webView.setWebChromeClient(theWCClient);
        if (debug()) debug("WebChromeClient: " + typeOf(theWCClient));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        if (zoom != null && zoom.getBoolean()) {
        	webSettings.setBuiltInZoomControls(true);
        	webSettings.setDisplayZoomControls(false);
        }
        
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        
        webView.setDownloadListener(new EasyDownloadListener(webView));
        
        if (interfaces != null)
        	interfaces.visitItems(new List.ListItemVisitor() {
				@Override
				public boolean visit(Object item, int i, List source) {
					if (item instanceof Interface)
						((Interface) item).setup(webView, scope, theWVClient);
					return false;
					}
			});
        
        // The refresh listener is wired on each attach because the parent SwipeRefreshLayout is
        // only reliably present once attached; detaching can blank the page when clearOnDetach is
        // set.
        webView.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {

			@Override
			public void onViewAttachedToWindow(android.view.View v) {
				WebView.this.attachRefresh(webView);
			}

			@Override
			public void onViewDetachedFromWindow(android.view.View v) {
				if (clearOnDetach != null && clearOnDetach.getBoolean()) {
					webView.loadUrl("about:blank");
				}
			}
		});
        
        // The API receives the final pair of clients, whether custom or default.
        if (includeApi != null) includeApi.addInterfaces(webView, theWVClient, theWCClient);
        if (url != null) webView.loadUrl(url.getUrl());
        
        super.setupView(view, scope);
        
        // save handlers to be used as default
        webView.setTag(R.id._WebViewClient_, theWVClient);
        webView.setTag(R.id._WebChromeClient_, theWCClient);

		// Saved so getSwipeRefreshLayout can still find the layout through the tag when the
		// current parent is not a SwipeRefreshLayout.
		if (webView.getParent() instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
			webView.setTag(R.id._refresh_, webView.getParent());

        // handle back button
        if (backButton != null) {
        	// setupBackButtonHandler reads this tag on every press, so changing the tag later
        	// changes back-button behavior without reinstalling the handler.
        	webView.setTag(R.id._backButtonLogic_, backButton.getAttributeValue());
        }
        setupBackButtonHandler(webView);
    }

	/**
	 * The handler is stored as a tag rather than registered anywhere. For example, with no logic
	 * tag and an empty history the press returns 2, and with history it goes back and returns 0.
	 */
	private void setupBackButtonHandler(final android.webkit.WebView webView) {
		// return values: 0 - handled, 1 - default handling, 2 - default handling scheduled
		webView.setTag(R.id._backButtonHandler_, new BackButtonHandler() {
			@Override
			public int onBackPressed() {
				String logic = (String) webView.getTag(R.id._backButtonLogic_);
				if ("none".equals(logic))
					return 1;
				else if ("fireEvent".equals(logic)) {
					WebViewHelper.fireEvent("backButtonPressed", null, webView);
					return 0;
				}
				else if ("useHistory".equals(logic)) {
					// The error overlay is removed first so it does not stay over the previous
					// page; "useHistory" returns 0 even with no history, so the press is always
					// consumed.
					removeErrorView(webView);
					if (webView.canGoBack()) {
						webView.goBack();
					}
					return 0;
				}
				else if (logic == null || logic.equals("useHistoryOrDefault")) {
					removeErrorView(webView);
					if (webView.canGoBack()) {
						webView.goBack();
						return 0;
					} else
						return 2;
				} else {
					Log.i("WebView", "Invalud backButtonLogic: " + logic);
					return 1;
				}
			}
		});
	}

	/**
	 * Event-based variant: it is registered as the first onBackPressed handler while attached and
	 * removed on detach, and it returns true when it consumed the press.
	 */
	private void setupBackButton(final android.webkit.WebView webView) {
		final Events.Handler backButtonHandler = new Events.Handler() {
			@Override
			public Object onEvent(String eventName, Object... parameters) {
				// Only a focused web view consumes the event; otherwise false lets the remaining
				// handlers see it.
				if (!webView.hasFocus())
					return false;
				String logic = (String) webView.getTag(R.id._backButtonLogic_);
				Log.i("WebView", "using backButtonLogic=" + logic);

				if (logic == null || logic.equals("useHistoryOrDefault")) {
					if (webView.canGoBack()) {
						webView.goBack();
						return true;
						}
					else return false;
					}
				else if (logic.equals("useHistory")) {
					if (webView.canGoBack()) {
						webView.goBack();
						}
					return true;
					}
				else if (logic.equals("fireEvent")) {
					WebViewHelper.fireEvent("backButtonPressed", null, webView);
					return true;
					}
				
				return false;

			}
		};
		
		webView.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(android.view.View v) {
				// addFirstHandler places it ahead of handlers registered earlier.
				easy.events.addFirstHandler("onBackPressed", backButtonHandler);
			}

			@Override
			public void onViewDetachedFromWindow(android.view.View v) {
				easy.events.removeHandler("onBackPressed", backButtonHandler);
				
			}
		});
		
		if (backButton != null) {
			webView.setTag(R.id._backButtonLogic_, backButton.getAttributeValue());
		}
	}

	/**
	 * Requires an AdvancedWebView whose client is a WVClient. A page listener is added only if at
	 * least one callback is configured, and each callback runs in a fresh scope holding
	 * _ThisView_, url, view and easyView.
	 */
	private void initLegacy(android.webkit.WebView view, Scope scope) {
		if (!(view instanceof AdvancedWebView)) throw new AppError("Wrong WebView class: " + typeOf(view));
		AdvancedWebView wv = (AdvancedWebView) view;
		if (onPageStarted != null || onPageFinished != null) {
			((WVClient) wv.getWebViewClient()).addPageListener(new WVClient.OnPageChangeListener() {
				@Override
				public void onPageLoadStarted(android.webkit.WebView view, String url) {
					if (onPageStarted != null) {
						Scope scope = makeNewScope();
				    	scope.put("_ThisView_", view);
						scope.put("url", url);
						scope.put("view", view);
						scope.put("easyView", WebView.this);
						if (debug()) debug("onPageStarted url="+url);
						executeBoxed("onPageStarted", onPageStarted, scope);
					}
				}
				
				@Override
				public void onPageLoadFinished(android.webkit.WebView view, String url) {
					if (onPageFinished != null) {
						Scope scope = makeNewScope();
				    	scope.put("_ThisView_", view);
						scope.put("url", url);
						scope.put("view", view);
						scope.put("easyView", WebView.this);
						if (debug()) debug("onPageFinished url="+url);
						executeBoxed("onPageFinished", onPageFinished, scope);
					}
				}
			});
		}
	}

	/**
	 * Looks at the direct parent first, then at the tag saved during setupView; returns null (with
	 * a debug message) when neither is a SwipeRefreshLayout.
	 */
	private SwipeRefreshLayout getSwipeRefreshLayout(android.webkit.WebView webView) {
		{
			ViewParent parent = webView.getParent();
			if (parent instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
				return (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) parent;
		}
		{
			Object tag = webView.getTag(R.id._refresh_);
			if (tag instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
				return (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) tag;
		}
		if (debug())
			debug("No SwipeRefreshLayout for this WebView: " + webView);
		return null;
	}
	
	/**
	 * A pull-to-refresh clears any error overlay and reloads; without a layout nothing is
	 * attached.
	 */
	private void attachRefresh(final android.webkit.WebView webView) {
		SwipeRefreshLayout refresh = getSwipeRefreshLayout(webView);
		if (refresh != null)
			refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				removeErrorView(webView);
				webView.reload();
			}
			
		});
		
	}

	/**
	 * The tag holds an overlay view. It is detached from its parent and the tag is cleared; any
	 * failure, such as a non-View tag or a missing parent, is logged instead of thrown.
	 */
	public static void removeErrorView(final android.webkit.WebView webView) {
		Object errorViewTag = webView.getTag(R.id._errorView_);
		if (errorViewTag != null)
			try {
				android.view.View v = (android.view.View) errorViewTag;
				android.view.ViewGroup parent = (android.view.ViewGroup) v.getParent();
				parent.removeView(v);
				webView.setTag(R.id._errorView_, null);
			} catch (Throwable e) {
				Log.e("WebView", "failed to remove error view", e);
			}
	}

	/**
	 * Does nothing when the android view has no owning WebView object or no refresh layout.
	 */
	public static void notifyRefresh(android.webkit.WebView wv, boolean state) {
		WebView eWV = (WebView) View.getEasyView(wv, null);
		if (eWV != null) {
			SwipeRefreshLayout refresh = eWV.getSwipeRefreshLayout(wv);
			if (refresh != null)
				refresh.setRefreshing(state);
		}
	}

	/**
	 * For example, progress 40 shows the bar with value 40, while 0 or 100 hides it (INVISIBLE,
	 * keeping its space). If the reference yields id 0, the method returns without touching any
	 * bar.
	 */
	public static void updateProgress(android.webkit.WebView wv, int progress) {
		WebView eWV = (WebView) View.getEasyView(wv, null);
		if (eWV != null) {
			if (eWV.loadProgressBar != null && eWV.loadProgressBarId == 0) {
				int id = eWV.loadProgressBar.getIntRef();
				if (id != 0)
					eWV.loadProgressBarId = id;
				else {
					Log.i("WebView", "Progress bar field present, but the progress bar id could not be obtained");
					return;
				}
			}
			if (eWV.loadProgressBarId != 0) {
				// Looked up in the activity on every call, so the bar may sit anywhere in the
				// activity layout rather than inside the web view.
				ProgressBar bar = (ProgressBar) eWV.easy.activity.findViewById(eWV.loadProgressBarId);
				if (bar != null) {
					Log.i("WebView", "ProgressBar found, updating with value " + progress);
					bar.setProgress(progress);
					if (progress != 0 && progress != 100)
						bar.setVisibility(android.view.View.VISIBLE);
					else
						bar.setVisibility(android.view.View.INVISIBLE);
				}
				else
					Log.i("WebView", "ProgressBar not found");
			}
			else
				Log.i("WebView", "loadProgressBar is not present");
		}
	}

	@Override
	protected void setupValues(android.view.View view, Scope scope) {
		super.setupValues(view, scope);
        if (urlValue != null) 
            valueSetup(view, urlValue, new View.Updater() {
				@Override
				public void update(android.view.View view, Action action, Scope scope) {
					urlUpdate(view, action, scope);
				}
            }, scope);
	}

	private void urlUpdate(final android.view.View view,
			Action action, Scope scope) {
		String url = evalToString(urlValue, "", scope);
    	if (debug()) debug("urlValue evaluated to '" + url + "'");
		populate_url(view, url, scope);
	}
	
	/**
	 * Loads the value's toString, and null is passed through to loadUrl; a view that is not an
	 * android WebView raises AppError.
	 */
	public void populate_url(android.view.View view, Object value, Scope scope) {
		if (!(view instanceof android.webkit.WebView)) 
    		throw new AppError("Wrong view type: " + typeOf(view));
		final android.webkit.WebView webView = (android.webkit.WebView) view;
        webView.loadUrl(value==null ? null : value.toString());
	}
	
	public static void evaluate(android.webkit.WebView wv, String code) {
        // The null callback means the script's result is discarded.
        wv.evaluateJavascript(code, null);
	}
	
	public static WebViewClient getWebViewClient(android.webkit.WebView webView) {
		return webView.getWebViewClient();
	}

	public static WebChromeClient getWebChromeClient(android.webkit.WebView webView) {
		return webView.getWebChromeClient();
	}

	/**
	 * Returns the configured start URL, not the page currently shown.
	 */
	public String getInitialUrl() {
		return url == null ? null : url.getUrl();
	}
}
