package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/**
 * Base for animations that applies shared settings to an Android animation. duration must evaluate
 * to a long or AppError is thrown. repeatCount is applied only when declared and must then
 * evaluate to an integer. A declared listener is converted by evalToTypeOrThrow to an
 * AnimationListener and attached to the animation.
 */
abstract public class Animation extends AppObject implements Action {
	private LazyField<Action> duration;
	private LazyField<Action> repeatCount;
	private LazyField<Action> listener;

	protected void setupAnimation(android.view.animation.Animation anim,
	                              Scope scope) {
		Long duration = evalToLong(this.duration, null, scope);
		if (duration == null)
			throw new AppError("Cannot evaluate duration to an integer");
		anim.setDuration(duration);
		if (repeatCount != null) {
			Integer repeatCountVal = evalToInteger(repeatCount, null, scope);
			if (repeatCountVal == null)
				throw new AppError("Cannot evaluate repeatCount to an integer");
			anim.setRepeatCount(repeatCountVal);
		}
		if (listener != null) {
			android.view.animation.Animation.AnimationListener al =
					evalToTypeOrThrow(listener,
							android.view.animation.Animation.AnimationListener.class, scope);
			anim.setAnimationListener(al);
		}
	}
}
