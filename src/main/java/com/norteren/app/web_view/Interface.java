/*
 * Evaluates the `object` action and registers its result on the WebView under the configured name,
 * making it reachable from JavaScript by that name.
 */
package com.norteren.app.web_view;

import android.webkit.WebView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

public class Interface extends AppObject
{
	private StringValue name;
	private Action object;

	public void setup(WebView webView, Scope scope, android.webkit.WebViewClient viewClient)
	{
		executeBoxed("object", object, scope);
		Object jsObject = scope.result();
		webView.addJavascriptInterface(jsObject, name.getString());
	}
}
