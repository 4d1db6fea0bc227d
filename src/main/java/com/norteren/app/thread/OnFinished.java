/*
 * At setup, registers a handler for the "thread.finished." event of the thread named by
 * threadName. When that event fires, the handler runs the configured action in a fresh scope.
 */
package com.norteren.app.thread;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.StringValue;
import com.norteren.app.activity.EventHandler;

public class OnFinished extends EventHandler
{
	private StringValue threadName;

	@Override
	public void setup(Easy easy)
	{
		super.setup(easy);
		// The name is evaluated once, here, in a new scope.
		final String theName = evalToString(threadName, null, makeNewScope());
		// A null or empty name fails setup immediately.
		if (theName==null || theName.length()==0)
		{
			throw new AppError("The event name is null or empty");
		}
		easy.events.addHandler("thread.finished."+theName, new Events.Handler()
		{			
			@Override
			public Object onEvent(String event, Object... args)
			{
				Scope scope = makeNewScope();
				runAction("Thread.OnFinished name="+theName, scope);
				return scope.result();
			}
		});
	}
}
