/*
 * Runs a nested action on the main thread. It either blocks the caller until the action completes
 * or posts the action and returns at once. In blocking mode, the calling thread waits on a private
 * lock for a flag that the posted runnable sets.
 */
package com.norteren.app.thread;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;

public class ExecuteOnMain extends AppObject implements Action
{
	private Action action;
	private Action delay;
	private BooleanValue wait;
	
	@Override
	public Object execute(final Scope scope)
	{		
		// A missing delay counts as 0.
		int d = delay!=null ? evalToInteger(delay,0,scope) : 0;
		boolean isWait = evalToBoolean(wait,false,scope);
		if (isWait)
		{
			// On the main thread the action runs inline, because waiting there for a posted
			// runnable would block the thread that has to run it.
			if (easy.isMainThread())
				action.execute(scope);
			else {
				final Object l = new Object();
				// set under the lock so a notification sent before waiting is not lost
				final boolean[] done = {false};
				easy.executeOnMainThread(new Runnable()
				{		
					@Override public void run()
					{			
						try {
							action.execute(scope);
						}
						finally {
							// The flag is set in finally, so the waiter wakes even if the action
							// throws.
							synchronized (l) { done[0] = true; l.notifyAll(); }
						}
					}
				});
				synchronized (l) {
					// The loop rechecks the flag after each wakeup, and an interrupt is rethrown
					// as an Error.
					try { while (!done[0]) l.wait(); } catch (InterruptedException e) { throw new Error(e); }
				}
			}
		}
		else {
			boolean executed = false;
			if (delay==null)
				executed = easy.executeOnMainThread(action, scope);
			else
				if (d<=0)
					easy.executeOnMainThread(action, scope, true);
				else
					easy.executeOnMainThread(action, scope, d);
			// Only the no-delay call assigns executed; both delayed paths leave false as the
			// result.
			scope.putResult(executed);
		}
		return scope.result();
	}
	
}
