/*
 * Builds an Android AlphaAnimation from the fromAlpha and toAlpha fields, applies the shared
 * settings through setupAnimation, and returns the animation as the scope result. If either value
 * does not evaluate to a number, an AppError is raised instead of a default being used.
 */
package com.norteren.app.animation;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.Animation;
import com.norteren.app.CommonNode;

public class AlphaAnimation extends Animation {

	private Action fromAlpha, toAlpha;

	@Override
	public Object execute(Scope scope) {
		Double fromAlpha = evalToDouble(this.fromAlpha, null, scope);
		if (fromAlpha == null)
			throw new CommonNode.AppError("Cannot evaluate fromAlpha to a number");
		Double toAlpha = evalToDouble(this.toAlpha, null, scope);
		if (toAlpha == null)
			throw new CommonNode.AppError("Cannot evaluate toAlpha to a number");
		android.view.animation.AlphaAnimation animation =
				new android.view.animation.AlphaAnimation(fromAlpha.floatValue(), 
						toAlpha.floatValue());
		setupAnimation(animation, scope);
		scope.putResult(animation);
		return scope.result();
	}

}
