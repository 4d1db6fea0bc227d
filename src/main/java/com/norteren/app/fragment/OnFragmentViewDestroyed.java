/*
 * During setup, hooks the activity's support FragmentManager so that each destroyed fragment view
 * runs the "Fragment.OnFragmentViewDestroyed" action in a new scope holding the manager and the
 * fragment. Because registration is recursive, this includes nested fragments.
 */
package com.norteren.app.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.EventHandler;

public class OnFragmentViewDestroyed extends EventHandler {
    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        easy.activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager fragmentManager, Fragment f) {
                Scope scope = makeNewScope();
                scope.put("fragmentManager", fragmentManager);
                scope.put("fragment", f);
                runAction("Fragment.OnFragmentViewDestroyed", scope);
            }
        }, true);
    }
}
