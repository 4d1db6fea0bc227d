/*
 * Attaches a text-change listener to the view resolved by the inherited setup. On each change it
 * runs the configured action in a fresh scope that holds the view and its new text.
 */
package com.norteren.app.text_view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.view.EventHandler;

public class OnTextChanged extends EventHandler
{
	@Override
	protected void setupForView(View view)
	{
		// Views that are not TextViews are skipped without error, so no listener is attached to
		// them.
		if (view instanceof TextView)
		{
			final TextView tv = (TextView)view;
			tv.addTextChangedListener(new TextWatcher()
			{				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					Scope scope = makeNewScope();
					scope.put("_ThisView_",tv);
					scope.put("view",tv);
					scope.put("text",s.toString());
					runAction("OnTextChanged",scope);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
		}
	}
}
