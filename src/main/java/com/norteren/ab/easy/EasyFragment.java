/*
 * Fragment that takes the view the base class inflates from its content layout and binds it to the
 * Easy instance of the hosting EasyActivity.
 */
package com.norteren.ab.easy;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class EasyFragment extends Fragment {
    public EasyFragment() {
        super();
    }
    public EasyFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout id passed to the constructor; with the no-argument constructor this
        // is null and the method returns null without any setup.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            FragmentActivity activity = getActivity();
            // Only an EasyActivity host can supply the Easy object; any other host gets the
            // inflated view back unbound, with just a log line.
            if (activity instanceof EasyActivity) {
                Easy easy = ((EasyActivity) activity).getEasy();
                com.norteren.app.View.tryToSetupView(view, easy, easy.makeNewScope(), true);
            } else
                Log.i("EasyFragment",
                        "Cannot setup view, activity is not an instance of EasyActivity");
        }
        return view;
    }
}
