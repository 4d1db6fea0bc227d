/*
 * Runs a list of PopulateInstruction items against one root view. The class also serves as a list
 * adapter's populate callback.
 */
package com.norteren.app.view;

import android.view.View;

import com.norteren.ab.easy.Scope;
import com.norteren.app.List;
import com.norteren.app.list_view.Adapter;

public class PopulateInstructions extends List implements Adapter.Populate
{
	@Override
	public void populate(View view, Object data, int pos, Scope scope)
	{
		// data and pos are ignored, and every instruction runs against this view.
		populate(view, scope);
	}

	/**
	 * Every item is cast to PopulateInstruction, so an item of any other type throws
	 * ClassCastException.
	 */
	public void populate(final View root, final Scope scope)
	{		
		visitItems(new ListItemVisitor()
		{			
			@Override
			public boolean visit(Object item, int index, List list)
			{
				((PopulateInstruction)item).populate(root,scope);
				return false;
			}
		});		
	}
}
