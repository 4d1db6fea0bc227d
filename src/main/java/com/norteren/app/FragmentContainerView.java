/*
 * A FrameLayout definition that, after the normal view setup, evaluates its fragment action and,
 * when that yields a fragment, puts it into this container, replacing any fragment already held
 * under this view's id.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class FragmentContainerView extends FrameLayout {

    private LazyField<Action> fragment;

    @Override
    public void setupView(android.view.View view, Scope scope) {
        super.setupView(view, scope);
        if (fragment != null) {
            final androidx.fragment.app.Fragment f = evalToFragment(fragment, scope);
            // A null evaluation leaves the container untouched.
            if (f != null) {
                setFragment(f);
            }
        }
    }

    public void setFragment(androidx.fragment.app.Fragment f) {
        // Transactions are skipped on a finishing or destroyed activity because the fragment
        // manager would reject them there.
        if (easy.activity.isDestroyed() || easy.activity.isFinishing()) {
            if (debug()) {
                debug("Could not set the fragment because the activity is finishing or destroyed");
            }
            return;
        }

        // The transaction may throw IllegalStateException
        try {
            easy.activity.getSupportFragmentManager().beginTransaction()
                    .replace(getIntViewId(), f)
                    .commitAllowingStateLoss();
            if (debug()) debug("Fragment set: " + f);
        } catch (IllegalStateException e) {
            if (debug()) {
                debug("Could not set the fragment: " + e.getMessage());
            }
        }
    }
}
