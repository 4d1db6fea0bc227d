/*
 * Attaches a click listener to the bound view. Each click runs the configured action in a fresh
 * scope that holds the clicked view as both _ThisView_ and view.
 */
package com.norteren.app.view;

import android.view.View;

import com.norteren.ab.easy.Scope;

public class OnClick extends EventHandler
{
	@Override
	protected void setupForView(View view)
	{
		if (debug()) debug("Setup for view "+view);
		view.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				if (debug()) debug("Click, executing action");
				Scope scope = makeNewScope();
				scope.put("_ThisView_",view);
				scope.put("view",view);
				runAction("View.OnClick",scope);
			}
		});
	}

}
