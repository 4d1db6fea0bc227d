/*
 * A fragment whose lifecycle callbacks each run the default Fragment behavior first and then pass
 * the same arguments to the matching static FragmentHandler method. The handler therefore decides
 * what the fragment shows and does. This class keeps no state of its own.
 */
package com.dalrivex.easyrecharge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norteren.ab.easy.FragmentHandler;

public class ContentFragment extends Fragment {
	/**
	 * A public slot for outside code to read or set; nothing in this class touches it.
	 */
	public com.norteren.app.Fragment easyFragment;

	@Override
	public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The handler receives the view built by the superclass, which may be null, and whatever
		// it returns becomes the fragment's view.
		return FragmentHandler.onCreateView(this, view, inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentHandler.onCreate(this, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstance) {
		super.onViewCreated(view, savedInstance);
		FragmentHandler.onViewCreated(this, view, savedInstance);
	}

	@Override
	public void onDestroy () {
		super.onDestroy();
		FragmentHandler.onDestroy(this);
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
		FragmentHandler.onDestroyView(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		FragmentHandler.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentHandler.onResume(this);
	}
}
