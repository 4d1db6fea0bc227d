/*
 * Builds an Android RotateAnimation from start and end angles and a pivot, applies the shared
 * setup, and returns the animation as the scope result. Both angles must evaluate to numbers or an
 * AppError is raised.
 */
package com.norteren.app.animation;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.Animation;
import com.norteren.app.CommonNode;

public class RotateAnimation extends Animation {

	private Action fromDegrees, toDegrees, pivotX, pivotY;

	@Override
	public Object execute(Scope scope) {
		Double fromDegrees = evalToDouble(this.fromDegrees, null, scope);
		if (fromDegrees == null)
			throw new CommonNode.AppError("Cannot evaluate fromDegrees to a number");
		Double toDegrees = evalToDouble(this.toDegrees, null, scope);
		if (toDegrees == null)
			throw new CommonNode.AppError("Cannot evaluate toDegrees to a number");
		// Missing pivots default to 0.
		double pivotX = evalToDouble(this.pivotX, 0d, scope);
		double pivotY = evalToDouble(this.pivotY, 0d, scope);
		// This constructor takes the pivot as absolute pixels from the view's left and top edges,
		// so a pivot of 0,0 rotates the view about its top-left corner.
		android.view.animation.RotateAnimation animation = 
				new android.view.animation.RotateAnimation(fromDegrees.floatValue(),
					toDegrees.floatValue(), (float)pivotX, (float)pivotY);
		setupAnimation(animation, scope);
		scope.putResult(animation);
		return scope.result();
	}

}
