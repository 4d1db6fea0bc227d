/*
 * Applies one property value to a child view that is found under a given parent, through that
 * view's easy-view wrapper.
 */
package com.norteren.app.view;

import android.view.View;

import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class PopulateInstruction extends AppObject
{
	private Action view;
	private Action property;
	private Action value;

	public void populate(View parent, Scope scope)
	{
		// The view field may yield a resource reference, a name string or a number. Names resolve
		// to ids through easy.getIntRef, and any other type leaves the id at 0.
		Object viewId = executeIfAction(view, scope);
		String viewName = null;
		int viewIdInt = 0;
		if (viewId instanceof ResourceReferenceProvider)
			viewName = ((ResourceReferenceProvider)viewId).getReference();
		else if (viewId instanceof String)
			viewName = viewId.toString();
		else if (viewId instanceof Number)
			viewIdInt = ((Number)viewId).intValue();
		if (viewName != null)
			viewIdInt = easy.getIntRef(viewName, "id");
		// An id of 0 throws. A view that is absent from the parent, or has no easy view, is only
		// logged in debug mode.
		if (viewIdInt == 0)
			throw new AppError("Invalid view id: "+viewId,"view");
		View view = parent.findViewById(viewIdInt);
		if (view!=null)
		{
			com.norteren.app.View easyView = com.norteren.app.View.getEasyView(view, easy);
			if (easyView!=null)
			{
				// The property and the value are evaluated only after the target view and its easy
				// view are found.
				String property = evalToString(this.property, null, scope);
				if (property==null || property.length()==0)
					throw new AppError("The property value is null or empty","property");
				Object value = executeIfAction(this.value, scope);
				if (debug()) debug("Populating view="+this.view+", property="+property+", value="+value);
				easyView.populate(view, property, value, scope);
			}
			else
			{
				if (debug()) debug("View is not an easy view");
			}
		}
		else
		{
			if (debug()) debug("View not found");
		}
	}
}
