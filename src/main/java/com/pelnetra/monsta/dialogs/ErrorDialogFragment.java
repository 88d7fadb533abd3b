/*
 * Builds an alert with one OK button and takes over that button's click once the dialog is
 * showing, so that a caller's action runs before the dialog closes.
 */
package com.pelnetra.monsta.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.pelnetra.monsta.R;

/**
 * Shows a plain error, or the "title" and "message" arguments. Its OK button runs the listener
 * given with setOnOkClickListener, if any, and closes the dialog.
 */
public class ErrorDialogFragment extends DialogFragment {
    private View.OnClickListener okClickListener;

    /**
     * The framework recreates the dialog through this constructor. The OK listener is a plain
     * field, so it is null after such a recreation.
     */
    public ErrorDialogFragment() {

    }

    public void setOnOkClickListener(View.OnClickListener listener) {
        okClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null);
        if (args != null) {
            builder.setTitle(args.getString("title")).setMessage(args.getString("message"));
        } else {
            builder.setMessage(R.string.error);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (okClickListener != null) {
                okClickListener.onClick(v);
            }
            dismiss();
        });
    }
}
