/*
 * Shows a modal spinner dialog that stays until the caller dismisses the returned fragment.
 */
package com.dormero.facecensor.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog with an indeterminate progress bar that the user can't cancel.
 */
public class ProgressFragment extends DialogFragment {

    public static ProgressFragment showProgress(FragmentManager manager) {
        ProgressFragment fragment = new ProgressFragment();
        // Back presses and outside taps won't close it; only dismissing the fragment does.
        fragment.setCancelable(false);
        fragment.show(manager, "progress");
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog's whole content is a single spinner, with no title or buttons.
        return new AlertDialog.Builder(requireContext())
                .setView(new ProgressBar(requireContext()))
                .create();
    }
}
