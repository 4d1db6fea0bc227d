/*
 * Starts a new thread that runs the nested action in a scope derived from the caller's, and stores
 * the Thread object as the caller's result. When fireEventOnFinish is true and a name is set, the
 * thread dispatches an event whose name begins with "thread.finished." after the action completes.
 */
package com.norteren.app.thread;

import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.TheContext;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;
import com.norteren.app.StringValue;

public class New extends AppObject implements Action
{
	private Action action;
	private StringValue name;
	private BooleanValue fireEventOnFinish;
	
	@Override
	public Object execute(Scope scope)
	{
		final Scope newScope = makeNewScope(scope);
		final String theName = name==null ? "" : name.getString();
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// enter is paired with exit in finally, so the context is left even when the
				// action throws.
				TheContext.enter();
				try {			
					if (New.this.debug()) debug("Thread "+theName+" started");
					if (action!=null)
						action.execute(newScope);
					if (fireEventOnFinish!=null && fireEventOnFinish.getBoolean())
					{
						if (name!=null && !name.isEmpty())
						{
							String eventName = "thread.finished."+name;
							easy.events.dispatchEvent(eventName);
						}
					}
					if (New.this.debug()) debug("Thread "+theName+" finished");
				}
				catch (Throwable e)
				{
					// Any Throwable is handed to easy.report instead of propagating out of run.
					if (New.this.debug()) debug("Exception in thread "+theName+"\n"+e.toString());
					easy.report(e);
				}
				finally {
					TheContext.exit();
				}
			}			
		});
		if (name!=null && !name.isEmpty())
			thread.setName(name.getString());
		// The result is stored before start, so the caller has the Thread however quickly it
		// finishes.
		scope.putResult(thread);
		thread.start();
		return scope.result();
	}
}
