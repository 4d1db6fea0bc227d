/*
 * Loads a URL into the WebView found by `viewId`. The view must exist and be a WebView, and the
 * URL must not be null.
 */
package com.norteren.app.web_view;

import android.view.View;
import android.webkit.WebView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.URL;

public class LoadURL extends AppObject implements Action
{
	private Action viewId;
	private Action url;

	public Object execute(Scope scope)
	{
		View view = evalToView(viewId, scope);
		if (view == null) throw new AppError
		("The view not found, viewId=" + viewId, "viewId");
		if (!(view instanceof WebView)) throw new AppError
		("The view is not an instance of WebView");
		Object urlO = executeIfAction(url, scope);
		// A URL node is unwrapped by evaluating its own url action. Any other result is loaded
		// through toString.
		if (urlO instanceof URL) {
			urlO = executeIfAction(((URL)urlO).getUrl(), scope);
		}
		if (urlO == null) throw new AppError
		("The URL is null", "url");
		((WebView)view).loadUrl(urlO.toString());
		if (debug()) debug("Loaded URL=" + urlO);
		return scope.result();
	}
}
