/*
 * Starts an Animation on the resolved view.
 */
package com.norteren.app.view;

import android.view.View;
import android.view.animation.Animation;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class StartAnimation extends ViewAction
{
	private Action animation;
	
	@Override
	public Object execute(Scope scope)
	{	
		// The animation is evaluated and type-checked before the view is looked up.
		Animation a = evalToTypeOrThrow(animation, Animation.class, scope);
		View v = getView(scope);
		v.startAnimation(a);
		if (debug()) debug("animation "+a+" started on view="+v);
		return scope.result();
	}
}
