/*
 * Forwards androidx fragment lifecycle callbacks to a companion com.norteren.app.Fragment kept in
 * a public field named "easyFragment" on the fragment. Each static lifecycle method resolves the
 * companion through getEasyFragment and passes the call on, doing nothing when there is none. The
 * companion is resolved lazily: the first time, it is looked up by the fragment's simple class
 * name through the hosting activity's Easy, then written back into the field so later calls reuse
 * it.
 */
package com.norteren.ab.easy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norteren.app.Fragment;

import java.lang.reflect.Field;

public class FragmentHandler {

    /**
     * Returns null when the fragment is null or lacks a public "easyFragment" field. It also
     * returns null when the activity is missing or not an EasyInstanceSource, when the fragment's
     * Java package differs from the app package name, or when Easy is null.
     */
    public static Fragment getEasyFragment(androidx.fragment.app.Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        try {
            Field field = fragment.getClass().getField("easyFragment");
            Fragment easyFragment = (Fragment) field.get(fragment);
            if (easyFragment == null) {
                Log.i("FragmentHandler", "do not have easyFragment for " + fragment);

                Activity activity = fragment.getActivity();
                if (activity == null) {
                    return null;
                }
                if (!(activity instanceof EasyInstanceSource)) {
                    return null;
                }
                // The package must match exactly, e.g. class com.example.app.Home with app package
                // com.example.app passes, but com.example.app.ui.Home does not.
                if (!fragment.getClass().getPackage().getName().equals(activity.getPackageName())) {
                    return null;
                }
                String unqualifiedClassName = fragment.getClass().getSimpleName();
                if (((EasyInstanceSource) activity).getEasy() == null) {
                    Log.i("FragmentHandler", "Activity return null instead of Easy");
                    return null;
                }
                easyFragment = ((EasyInstanceSource) activity).getEasy().findFeature(unqualifiedClassName, Fragment.class);
                // If findFeature returns null, the field stays null and the whole lookup is
                // repeated on the next lifecycle call.
                field.set(fragment, easyFragment);
            } else {
                Log.i("FragmentHandler", "have easyFragment for " + fragment);
            }
            return easyFragment;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("FragmentHandler", "error", e);
            return null;
        }
    }

    public static void onCreate(androidx.fragment.app.Fragment fragment, Bundle savedInstanceState) {
        Fragment easyFragment = getEasyFragment(fragment);
        if (easyFragment != null) {
            easyFragment.onCreate(fragment, savedInstanceState);
        }
    }


    public static View onCreateView(androidx.fragment.app.Fragment fragment, View host, LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Fragment easyFragment = getEasyFragment(fragment);
        if (easyFragment != null) {
            return easyFragment.onCreateView(fragment, host, layoutInflater, container, savedInstanceState);
        }
        // With no companion, the host view is returned unchanged.
        return host;
    }

    public static void onViewCreated(androidx.fragment.app.Fragment fragment, View host, Bundle savedInstanceState) {
        Fragment easyFragment = getEasyFragment(fragment);
        if (easyFragment != null) {
            easyFragment.onViewCreated(fragment, host, savedInstanceState);
        }
    }

    public static void onDestroy(androidx.fragment.app.Fragment fragment) {
        Fragment easyFragment = getEasyFragment(fragment);
        if (easyFragment != null) {
            easyFragment.onDestroy(fragment);
        }
    }

    public static void onDestroyView(androidx.fragment.app.Fragment fragment) {
        Fragment easyFragment = getEasyFragment(fragment);
        if (easyFragment != null) {
            easyFragment.onDestroyView(fragment);
        }
    }

    public static void onPause(androidx.fragment.app.Fragment fragment) {
        Fragment easyFragment = getEasyFragment(fragment);
        if (easyFragment != null) {
            easyFragment.onPause(fragment);
        }
    }

    public static void onResume(androidx.fragment.app.Fragment fragment) {
        Fragment easyFragment = getEasyFragment(fragment);
        if (easyFragment != null) {
            easyFragment.onResume(fragment);
        }
    }
}
