/*
 * Base class for video actions. It resolves the 'view' field to a VideoView, accepting either the
 * VideoView itself or an integer id that is looked up in the activity.
 */
package com.norteren.app.video_view;

import android.widget.VideoView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public abstract class Common extends AppObject implements Action
{
	private Action view;
	
	protected VideoView getVideoView(Scope scope)
	{
		Object viewObject = executeBoxed("view", view, scope);
		if (viewObject instanceof Integer)
		{
			// An id that finds no view, or finds a view that is not a VideoView, falls through to
			// the error below.
			viewObject = easy.activity.findViewById((Integer)viewObject);
			if (viewObject instanceof VideoView)			
				return (VideoView)viewObject;
		}
		else if (viewObject instanceof VideoView)
			return (VideoView)viewObject;
		throw new AppError("The field 'view' evaluated to a wrong type: "+typeOf(viewObject));
	}
}
