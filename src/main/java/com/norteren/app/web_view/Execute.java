/*
 * Runs a script's text inside a WebView, after optional text substitution. Any JavaScript result
 * is then handed to the `onResult` action. The view must resolve to a WebView, and the replacement
 * action must yield a Scriptable.
 */
package com.norteren.app.web_view;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.Script;

import org.mozilla.javascript.Scriptable;

public class Execute extends AppObject implements Action
{
	private Script code;
	private Action webView;
	private Action onResult;
	private Action replacements;
	
	public Object execute(final Scope scope)
	{
		View view = evalToView(webView, scope);
		if (view == null) throw new AppError
		("The view not found: " + webView, "webView");
		String s = code.getText();
		// Each string key is replaced with its string value at every place it occurs, one key
		// after another. For example, code "go(ID)" with {ID: "7"} becomes "go(7)". Keys or values
		// that are not strings are skipped.
		if (replacements != null) {
			Object replacementValue = executeIfAction(replacements, scope);
			if (replacementValue instanceof Scriptable) {
				Scriptable r = (Scriptable) replacementValue;
				Object[] keys = r.getIds();
				for (int i = 0; i < keys.length; i++) {
					Object k = keys[i];
					if (k instanceof CharSequence) {
						Object value = r.get(k.toString(), r);
						if (value instanceof CharSequence) {
							s = s.replace(k.toString(), value.toString());
							if (debug()) debug("Execute", "Replaced " + k + " with " + value);
						} else {
							if (debug()) debug("The value for key " + k + " is not a string, ignoring: " + value);
						}
					} else {
						if (debug()) debug("The key is not a string, ignoring: " + k);
					}
				}
			} else
				throw new AppError("replacement field evaluated to wrong type: "
				+ typeOf(replacementValue));
		}
		if (view instanceof WebView) {
			final WebView webView = (WebView) view;
			final String js = s;
			// Posting puts evaluation on the view's thread. The result comes back later through
			// the callback, in a child scope where `result` holds the returned string.
			webView.post(() -> {
				if (debug()) debug("Executing");
				webView.evaluateJavascript(js, new ValueCallback<String>() {
					@Override
					public void onReceiveValue (String value) {
						if (debug()) debug("Returned value: " + value);
						if (onResult != null) {
							Scope newScope = makeNewScope(scope);
							newScope.put("result", value);
							executeBoxed("onResult", onResult, newScope);
						}
					}
				});
			});
		} else
			throw new AppError("The view is not a WebView", "webView");
		// This returns at once, before the script has run or produced a result.
		return scope.result();
	}
}
