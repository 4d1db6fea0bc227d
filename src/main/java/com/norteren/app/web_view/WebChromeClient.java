/*
 * Builds a WebView chrome client in which each callback can be taken over by its own configured
 * Action. execute reads the WebView from the caller's scope under "view", wraps it in a new Client
 * and leaves that client as the scope result. Each Client callback checks its matching Action
 * field. When the field is set, the callback fills a fresh scope with the view under both
 * "_ThisView_" and "view" plus the callback's own arguments, then runs the action through
 * executeBoxed. Value-returning callbacks then read the action's scope result. The Action fields
 * live on the outer object and are read at call time, so every Client built by one instance sees
 * the same, current actions.
 */
package com.norteren.app.web_view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.EasyWebChromeClient;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class WebChromeClient extends AppObject implements Action {

	// Delegates each callback to the configured action, falling back to the default behaviour.
	private class Client extends EasyWebChromeClient {
		Client(Easy easy, WebView view) {
			super(easy, view);
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// Only a Bitmap result is used. A null result, a non-Bitmap value or no result at all
			// falls through to super, so the action can decline by leaving nothing.
			if (defaultVideoPoster != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);

				// The label passed to executeBoxed is the same as the field name, giving each
				// callback a distinct label.
				executeBoxed("defaultVideoPoster", defaultVideoPoster, scope);

				Object result = scope.result();
				if (result instanceof Bitmap)
					return (Bitmap) result;
			}

			return super.getDefaultVideoPoster();
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (videoLoadingProgressView != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				executeBoxed("videoLoadingProgressView", videoLoadingProgressView, scope);

				Object result = scope.result();
				if (result instanceof View)
					return (View) result;
			}

			return super.getVideoLoadingProgressView();
		}

		@Override
		public void getVisitedHistory(ValueCallback<String[]> callback) {
			// When this action is set, super is skipped and nothing here touches callback, so
			// delivering the history through callback is left entirely to the action.
			if (visitedHistory != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("callback", callback);

				executeBoxed("visitedHistory", visitedHistory, scope);

			} else
				super.getVisitedHistory(callback);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			if (onConsoleMessage != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("consoleMessage", consoleMessage);

				executeBoxed("onConsoleMessage", onConsoleMessage, scope);

				// For example, if the action leaves Boolean.TRUE, true is returned and super is
				// not consulted. If it leaves a String or nothing, super.onConsoleMessage also
				// runs, after the action has already run.
				Object result = scope.result();
				if (result instanceof Boolean)
					return (Boolean) result;
			}

			return super.onConsoleMessage(consoleMessage);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// The Message is handed to the action unchanged; a Boolean result decides the return
			// value without any check that the action actually used resultMsg.
			if (onCreateWindow != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("isDialog", isDialog);
				scope.put("isUserGesture", isUserGesture);
				scope.put("resultMsg", resultMsg);

				executeBoxed("onCreateWindow", onCreateWindow, scope);

				Object result = scope.result();
				if (result instanceof Boolean)
					return (Boolean) result;
			}

			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			// This and the other void callbacks with an else branch replace the default: with an
			// action set, super never runs.
			if (onGeolocationPermissionsHidePrompt != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);

				executeBoxed("onGeolocationPermissionsHidePrompt", onGeolocationPermissionsHidePrompt, scope);

			} else
				super.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// origin and callback reach the action as "origin" and "callback". Because super is
			// skipped when the action is set, any answer to the prompt must come from the action.
			if (onGeolocationPermissionsShowPrompt != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("origin", origin);
				scope.put("callback", callback);

				executeBoxed("onGeolocationPermissionsShowPrompt", onGeolocationPermissionsShowPrompt, scope);

			} else
				super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onHideCustomView() {
			if (onHideCustomView != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);

				executeBoxed("onHideCustomView", onHideCustomView, scope);

			} else
				super.onHideCustomView();
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			if (onJsAlert != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("url", url);
				scope.put("message", message);
				scope.put("result", result);

				executeBoxed("onJsAlert", onJsAlert, scope);

				// The local is named scopeResult because result already names the JsResult
				// parameter. A Boolean.FALSE result returns false without calling super. A
				// non-Boolean result means both the action and super.onJsAlert run.
				Object scopeResult = scope.result();
				if (scopeResult instanceof Boolean)
					return (Boolean) scopeResult;
			}

			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			if (onJsBeforeUnload != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("url", url);
				scope.put("message", message);
				scope.put("result", result);

				executeBoxed("onJsBeforeUnload", onJsBeforeUnload, scope);

				Object scopeResult = scope.result();
				if (scopeResult instanceof Boolean)
					return (Boolean) scopeResult;
			}

			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			if (onJsConfirm != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("url", url);
				scope.put("message", message);
				scope.put("result", result);

				executeBoxed("onJsConfirm", onJsConfirm, scope);

				Object scopeResult = scope.result();
				if (scopeResult instanceof Boolean)
					return (Boolean) scopeResult;
			}

			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Same rule as onJsAlert, with defaultValue also exposed to the action so it can be
			// used when answering result.
			if (onJsPrompt != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("url", url);
				scope.put("message", message);
				scope.put("defaultValue", defaultValue);
				scope.put("result", result);

				executeBoxed("onJsPrompt", onJsPrompt, scope);

				Object scopeResult = scope.result();
				if (scopeResult instanceof Boolean)
					return (Boolean) scopeResult;
			}

			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			// With an action set, super is skipped, so the action must itself deal with the
			// PermissionRequest it receives as "request".
			if (onPermissionRequest != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("request", request);

				executeBoxed("onPermissionRequest", onPermissionRequest, scope);

			} else
				super.onPermissionRequest(request);
		}

		@Override
		public void onPermissionRequestCanceled(PermissionRequest request) {
			if (onPermissionRequestCanceled != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("request", request);

				executeBoxed("onPermissionRequestCanceled", onPermissionRequestCanceled, scope);

			} else
				super.onPermissionRequestCanceled(request);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Unlike the replacing callbacks, this one only observes: the action runs first, then
			// super always runs, whether or not the action is set.
			if (onProgressChanged != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("newProgress", newProgress);

				executeBoxed("onProgressChanged", onProgressChanged, scope);
			}

			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			// Observer pattern as in onProgressChanged: the icon is shown to the action, then the
			// default handling still follows.
			if (onReceivedIcon != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("icon", icon);

				executeBoxed("onReceivedIcon", onReceivedIcon, scope);
			}

			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (onReceivedTitle != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("title", title);

				executeBoxed("onReceivedTitle", onReceivedTitle, scope);
			}

			super.onReceivedTitle(view, title);
		}

		@Override
		public void onRequestFocus(WebView view) {
			if (onRequestFocus != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);

				executeBoxed("onRequestFocus", onRequestFocus, scope);
			}

			super.onRequestFocus(view);
		}

		@Override
		public void onShowCustomView(View newView, CustomViewCallback callback) {
			// The action gets both the new view and the CustomViewCallback; since super is skipped
			// when the action is set, showing newView is left to the action.
			if (onShowCustomView != null) {
				Scope scope = makeNewScope();
				scope.put("_ThisView_", webView);
				scope.put("view", webView);
				scope.put("newView", newView);
				scope.put("callback", callback);

				executeBoxed("onShowCustomView", onShowCustomView, scope);

			} else
				super.onShowCustomView(newView, callback);
		}

		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			if (onShowFileChooser != null) {
				Scope scope = makeNewScope();
				// This callback stores the view parameter passed in by WebView, whereas every
				// other callback stores the webView field.
				scope.put("_ThisView_", view);
				scope.put("view", view);
				scope.put("filePathCallback", filePathCallback);
				scope.put("fileChooserParams", fileChooserParams);

				executeBoxed("onShowFileChooser", onShowFileChooser, scope);

				Object scopeResult = scope.result();
				if (scopeResult instanceof Boolean)
					return (Boolean) scopeResult;
			}

			return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
		}
	}

	@Override
	public Object execute(Scope scope) {
		// A missing "view" entry gives null, which the cast accepts, and the Client is then built
		// with null. A value of any other type throws ClassCastException here.
		WebView view = (WebView) scope.get("view");
		// A new Client is built on each execute call. Separate clients share this object's Action
		// fields but not their views.
		scope.putResult(new Client(easy, view));
		return scope.result();
	}

	/**
	 * Each field holds the action for the callback of the same name; null means that callback
	 * keeps the inherited EasyWebChromeClient behaviour.
	 */
	private Action defaultVideoPoster;
	private Action videoLoadingProgressView;
	private Action visitedHistory;
	private Action onConsoleMessage;
	private Action onCreateWindow;
	private Action onGeolocationPermissionsHidePrompt;
	private Action onGeolocationPermissionsShowPrompt;
	private Action onHideCustomView;
	private Action onJsAlert;
	private Action onJsBeforeUnload;
	private Action onJsConfirm;
	private Action onJsPrompt;
	private Action onPermissionRequest;
	private Action onPermissionRequestCanceled;
	private Action onProgressChanged;
	private Action onReceivedIcon;
	private Action onReceivedTitle;
	private Action onRequestFocus;
	private Action onShowCustomView;
	private Action onShowFileChooser;

}
