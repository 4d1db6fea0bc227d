/*
 * During setup, registers a fragment lifecycle callback on the activity's support FragmentManager.
 * Each time a fragment's view is created, it runs the "Fragment.OnFragmentViewCreated" action in a
 * fresh scope holding the manager, fragment, view and saved state.
 */
package com.norteren.app.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.EventHandler;

public class OnFragmentViewCreated extends EventHandler {
    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        // The true flag also delivers callbacks for fragments in nested child fragment managers.
        easy.activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fragmentManager, Fragment f, View v, Bundle savedInstanceState) {
                Scope scope = makeNewScope();
                scope.put("fragmentManager", fragmentManager);
                scope.put("fragment", f);
                scope.put("view", v);
                scope.put("savedState", savedInstanceState);
                runAction("Fragment.OnFragmentViewCreated", scope);
            }
        }, true);
    }
}
