/*
 * Inflates a layout given as a resource name string or an integer id, optionally using a
 * container. It then sets up the new view and stores it as the scope result.
 */
package com.norteren.app.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Inflate extends AppObject implements Action
{
	private Action layout;
	private Action container;

	@Override
	public Object execute(Scope scope)
	{
		Object layoutName = executeIfAction(layout,scope);
		int layoutId;
		
		if (layoutName instanceof String)
		{
			String s = (String)layoutName;
			layoutId = easy.getIntRef(s,"layout");
			// Ids of 0 or below are rejected for both forms, so an unresolved name fails here
			// instead of in the inflater.
			if (layoutId<=0)
				throw new AppError("No id found for name "+s);
		}
		else if (layoutName instanceof Integer)
		{
			layoutId = (Integer)layoutName;
			if (layoutId<=0)
				throw new AppError("Invalid layout id value: "+layoutId);			
		}
		else
			throw new AppError("Wrong type of layout: "+typeOf(layoutName));
		
		View view;
		
		if (container != null)
		{
			Object v = evalToView(container,scope);
			if (!(v instanceof ViewGroup))
				throw new AppError("Wrong type of container: "+typeOf(v));
			// attachToRoot is false, so the container supplies layout parameters but the new view
			// is not added to it.
			view = LayoutInflater.from(easy.context).inflate(layoutId,(ViewGroup)v,false);
		}
		else
		{
			view = LayoutInflater.from(easy.context).inflate(layoutId,null);
		}
		
		// Setup runs on the inflated view before it is stored as the result.
		com.norteren.app.View.tryToSetupView(view, easy, scope, true);
		
		scope.putResult(view);
		
		return scope.result();
	}
}
