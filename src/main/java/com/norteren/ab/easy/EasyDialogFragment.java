/*
 * Hosts a Dialog feature node in a DialogFragment. Each callback looks the node up through the
 * activity's Easy and delegates building, state saving and dismissal to it. The node is looked up
 * on every call rather than kept, so a fragment the system re-created reaches the node again.
 * onCreateDialog binds the fragment to the node and restores saved state before the dialog is
 * built.
 */
package com.norteren.ab.easy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norteren.app.Dialog;

/**
 * Shows a Dialog feature. The feature is found by the "name" argument in the hosting activity's
 * Easy, so a fragment that the system re-creates (e.g. after rotation) finds its node again.
 * Building the dialog, saving its state and the dismiss action are handed to the node.
 */
public class EasyDialogFragment extends DialogFragment {

	/**
	 * The no-argument constructor lets the fragment manager re-create this fragment.
	 */
	public EasyDialogFragment() {
	}

	/**
	 * The Dialog node named by the "name" argument, or null when there is no argument, no Easy
	 * instance or no such feature. Falls back to the dialog that Dialog.show recorded.
	 */
	public Dialog getDialogNode() {
		FragmentActivity activity = getActivity();
		if (!(activity instanceof EasyInstanceSource))
			return null;
		Easy easy = ((EasyInstanceSource) activity).getEasy();
		if (easy == null)
			return null;
		Bundle args = getArguments();
		String name = args != null ? args.getString("name") : null;
		Dialog dialog = null;
		if (name != null)
			dialog = easy.findFeature(name, Dialog.class);
		// The recorded dialog is also used when the name argument matches no Dialog feature.
		if (dialog == null)
			dialog = easy.dialog;
		return dialog;
	}

	@NonNull
	@Override
	public android.app.Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog node = getDialogNode();
		if (node == null) {
			// Without its node nothing can be built; an empty dialog keeps the fragment manager
			// consistent.
			Log.e("EasyDialogFragment", "Dialog node not found: " + getArguments());
			return super.onCreateDialog(savedInstanceState);
		}
		// A fragment the system re-created becomes the node's own, so its arguments are read.
		node.fragment = this;
		// State is restored before createDialog, so the dialog is built with the saved values.
		if (savedInstanceState != null)
			node.restoreState(savedInstanceState);
		return node.createDialog(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// The node writes its values into the same Bundle, after the fragment's own state.
		super.onSaveInstanceState(outState);
		Dialog node = getDialogNode();
		if (node != null)
			node.saveState(outState);
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		Dialog node = getDialogNode();
		// A configuration change only re-creates the dialog; it is not dismissed.
		if (node != null && !getActivity().isChangingConfigurations())
			node.onDismiss(dialog);
	}
}
