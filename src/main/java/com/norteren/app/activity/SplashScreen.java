/*
 * Holds splash screen settings and evaluates them on demand, each in a fresh scope: whether to
 * keep the splash on screen, its minimum display time, and what happens when it exits.
 */
package com.norteren.app.activity;

import android.view.animation.Animation;

import androidx.core.splashscreen.SplashScreenViewProvider;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.ColorAttributeSource;
import com.norteren.app.DrawableAttributeSource;

public class SplashScreen extends AppObject {

    private Action keepOn;
    private Action onExit;
    private Action showForAtLeast;

    private ColorAttributeSource background;
    private ColorAttributeSource iconBackground;
    private DrawableAttributeSource icon;
    private DrawableAttributeSource brandingImage;

    private Action exitAnimation;

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
    }

    /**
     * An unset keepOn counts as false.
     */
    public boolean evalKeepOn() {
        Scope scope = makeNewScope();
        return evalToBoolean(keepOn, false, scope);
    }

    /**
     * Multiplies the evaluated number by 1000 and rounds, so 1.5 gives 1500 and 0.0004 gives 0;
     * unset means 0, and a non-numeric result raises AppError.
     */
    public long evalShowForAtLeast() {
        if (showForAtLeast == null) return 0;
        Scope scope = makeNewScope();
        Double value = evalToDouble(showForAtLeast, null, scope);
        if (value == null) throw new AppError(
                "showForAtLeast must evaluate to a number");
        return Math.round(value * 1000);
    }

    /**
     * Runs onExit with the view provider in scope, then removes the splash view at once or, when
     * exitAnimation is set, when that animation ends; a non-Animation result raises AppError
     * before anything is removed.
     */
    public void onExit(SplashScreenViewProvider viewProvider) {
        Scope scope = makeNewScope();
        scope.put("viewProvider", viewProvider);
        executeBoxed("onExit", onExit, scope);
        if (exitAnimation != null) {
            Object animationObject = executeIfAction(exitAnimation, scope);
            if (!(animationObject instanceof Animation)) throw new AppError(
                    "exitAnimation evaluated to a wrong type: " +
                    typeOf(animationObject));
            Animation animation = (Animation) animationObject;
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {};

                @Override
                public void onAnimationStart(Animation animation) {};

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewProvider.remove();
                };
            });
            // The listener is attached before the animation starts so the end callback that
            // removes the view is not missed.
            viewProvider.getView().startAnimation(animation);
        } else {
            viewProvider.remove();
        };
    }

}
