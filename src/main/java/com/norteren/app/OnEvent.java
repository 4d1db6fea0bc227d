/*
 * Binds a named event to this handler's action. setup resolves the event name once and registers a
 * handler with easy.events. Each event then runs the action in a new scope and hands the scope
 * result back to the dispatcher.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.ActivityFeature;

public class OnEvent extends EventHandler implements ActivityFeature {

	private LazyField<StringValue> eventName;
	
	@Override
	public void setup(Easy easy) {
		super.setup(easy);
		// The name is fixed here in a throwaway scope, so later changes to what eventName
		// evaluates to do not re-register anything.
		var theName = evalToString(eventName, null, makeNewScope());
		if(theName == null || theName.length() == 0) throw new AppError("The event name is null or empty");
		easy.events.addHandler(theName, new Events.Handler() {
			@Override
			public Object onEvent(String name, Object... params) {
				if(debug()) debug("Received event "+name+", params.length="+params.length);
				Scope scope = makeNewScope();
				scope.put("name", theName);
				// The params are wrapped as a script array under data, and name holds the
				// registered event name.
				scope.put("data", easy.newArray(params));
				runAction("OnEvent name="+theName, scope);
				return scope.result();
			}
		});
	}
}
