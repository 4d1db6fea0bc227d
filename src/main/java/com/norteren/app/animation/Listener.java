/*
 * Returns as the scope result an animation listener that sends start, end and repeat callbacks to
 * the matching optional actions. Each callback whose action is null does nothing.
 */
package com.norteren.app.animation;

import android.view.animation.Animation;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Listener extends AppObject implements Action {

	private Action onAnimationStart, onAnimationEnd, onAnimationRepeat;

	@Override
	public Object execute(Scope scope) {
		// The listener keeps the scope from this call and reuses it. Before each action it writes
		// the current animation under "animation", so every callback shares that scope and
		// replaces the previous entry.
		scope.putResult(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (onAnimationStart != null) {
					scope.put("animation", animation);
					executeBoxed("onAnimationStart", onAnimationStart, scope);
				}
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if (onAnimationEnd != null) {
					scope.put("animation", animation);
					executeBoxed("onAnimationEnd", onAnimationEnd, scope);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				if (onAnimationRepeat != null) {
					scope.put("animation", animation);
					executeBoxed("onAnimationRepeat", onAnimationRepeat, scope);
				}
			}
		});
		return scope.result();
	}

}
