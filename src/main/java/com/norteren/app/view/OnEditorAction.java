/*
 * For a TextView, attaches an editor-action listener that runs the configured action in a fresh
 * scope holding the view, the action id and the key event.
 */
package com.norteren.app.view;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.norteren.ab.easy.Scope;

public class OnEditorAction extends EventHandler
{
	@Override
	protected void setupForView(View view)
	{
		if (view instanceof TextView)
		{
			final TextView tv = (TextView)view;
			tv.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{				
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					Scope scope = makeNewScope();
					scope.put("_ThisView_",tv);
					scope.put("view",tv);
					scope.put("actionId",actionId);
					scope.put("event",event);
					runAction("View.OnEditorAction",scope);
					// The action's result, read as a boolean with a default of true, is returned
					// as the listener's consumed flag.
					return evalToBoolean(scope.result(),true,scope);					
				}
			});
		}
	}
}
