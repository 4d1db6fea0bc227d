/*
 * Backs its script object with a MapObject bound to the scope, passing this node's debug setting
 * on when debugging is enabled.
 */
package com.norteren.app;

import com.norteren.ab.easy.MapObject;
import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.Scriptable;

public class ObservableObject extends AnObject {

	@Override
	protected Scriptable createObject(Scope scope) {
		var obj = new MapObject(scope, easy);
		if(debug()) obj.setDebug(getDebug(), this);
		return obj;
	}

}
