package com.dalrivex.easyrecharge;

import android.webkit.JavascriptInterface;

import com.norteren.ab.easy.Scope;
import com.norteren.app.web_view.InterfaceObject;

/**
 * What the builder wrote beside app.runtime for the InterfaceObject node 833: one page-callable method
 * per InterfaceMethod, its parameters put into the scope, the scope result returned.
 */
public class WebViewInterface_833 {
	private final InterfaceObject node;

	public WebViewInterface_833(InterfaceObject node) {
		this.node = node;
	}

	@JavascriptInterface
	public String greet(String who) {
		node.initContext();
		Scope scope = node.makeNewScope();
		scope.put("who", who);
		node.execute(0, scope);
		return String.valueOf(scope.result());
	}
}
