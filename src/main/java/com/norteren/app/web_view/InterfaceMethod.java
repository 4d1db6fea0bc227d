/*
 * A method node that page scripts can call: running it passes its action to executeBoxed, labelled
 * with the method's name.
 */
package com.norteren.app.web_view;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.List;
import com.norteren.app.StringValue;

/**
 * One method of an InterfaceObject, callable from page JavaScript. The generated
 * WebViewInterface_&lt;nodeId&gt; class declares a @JavascriptInterface method per element, named
 * after name and taking the listed parameters, which it puts into the scope before calling
 * InterfaceObject.execute(i, scope); the method's return value is the scope result.
 */
public class InterfaceMethod extends AppObject implements Action {
	private StringValue name;
	/**
	 * The parameter names, in the order the generated method declares them.
	 */
	private List parameters;
	private Action action;

	public String getName() {
		return name != null ? name.getString() : null;
	}

	@Override
	public Object execute(Scope scope) {
		// An unnamed method is labelled "action", so it still has a label.
		return executeBoxed(getName() != null ? getName() : "action", action, scope);
	}
}
