package com.norteren.ab.easy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Error dialog that closes its host activity however it is dismissed.
 */
public class CrashDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Alert dialog shown when the activity has crashed
        return new AlertDialog.Builder(getActivity())
                .setMessage("This activity crashed.")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do here; the activity is finished in onDismiss
                    }
                })
                .create();
    }

    // Finishes the activity whenever the dialog is dismissed
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for the Close button, the back key and outside touches alike, so every way out of
        // the dialog ends the activity.
        getActivity().finish();
        super.onDismiss(dialog);
    }
}
