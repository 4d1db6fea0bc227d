/*
 * Base class for handlers bound to one view. At setup it registers an onPostCreate handler that
 * resolves the view reference to an id, finds the view in the activity and passes it to
 * setupForView.
 */
package com.norteren.app.view;

import android.view.View;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;

public abstract class EventHandler extends com.norteren.app.activity.EventHandler
{
	private Reference view;
	
	@Override
	public void setup(final Easy easy)
	{
		super.setup(easy);
		
		// The lookup is deferred to onPostCreate, so findViewById runs after the activity's
		// post-create stage.
		easy.events.addHandler("onPostCreate",new Events.Handler()
		{			
			@Override
			public Object onEvent(String event, Object... args)
			{
				String viewName = view.getAttributeValue();
				int viewId = easy.getIntRef(viewName, "id");
				// An id of 0 means the name did not resolve; that case and a missing view both
				// throw.
				if (viewId==0)
					throw new AppError("Invalid view id: "+viewName,"view");
				View v = easy.activity.findViewById(viewId);
				if (v==null)
					throw new AppError("View not found: "+viewName, "view");
				setupForView(v);
				return null;
			}
		}, true);
	}
	protected abstract void setupForView(View view);
}
