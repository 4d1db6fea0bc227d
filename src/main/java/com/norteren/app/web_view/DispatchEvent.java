/*
 * Fires a named event with JSON data, either to one WebView or, when no view is given, through the
 * activity's general fireEvent. It can only run inside an activity, and it needs a non-empty event
 * name.
 */
package com.norteren.app.web_view;

import android.view.View;

import com.norteren.ab.JSActivity;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

import org.mozilla.javascript.NativeJSON;

public class DispatchEvent extends AppObject implements Action
{
	private StringValue name;
	private Action webView;
	private Action data;

	public Object execute(Scope javaScope)
	{
		if (easy.activity == null) throw new AppError
				("This action can only be executed in an activity");
		JSActivity jsActivity = (JSActivity) easy.activity
		                        .getJSActivity();
		String eventName = evalToString(name, null, javaScope);
		if (eventName == null || eventName.length() == 0) throw
				new AppError("The name is null or empty", "name");
		View view = evalToView(webView, javaScope);
		Object dataObject = executeIfAction(data, javaScope);
		// If the data cannot be turned into JSON, this default is kept, so the event is still
		// fired with an empty object.
		String json = "{}";
		try {
			json = "" + NativeJSON.stringify(easy.cx(), javaScope.toScriptable(),
					dataObject, null, null);
		} catch (Throwable t) {
			if (debug())
				debug("Failed to convert data to JSON, most likely due to circular references", "data");
		}
		// A null view from the `webView` action is not an error here; it selects the general
		// dispatch.
		if (view != null) {
			jsActivity.fireEvent(view, eventName, json);
		} else {
			jsActivity.fireEvent(eventName, json);
		}
		if (debug()) debug("Dispatched name=" + name + ", webView=" + webView + ", data=" + json);
		return null;
	}
}
