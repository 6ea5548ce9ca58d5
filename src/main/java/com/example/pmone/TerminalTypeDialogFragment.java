/*
 * Shows a list dialog of terminal types taken from a string array and reports the tapped position
 * to the hosting context. onAttach requires that context to implement the nested listener
 * interface, so the click handler built in onCreateDialog can forward the choice through it.
 */
package com.example.pmone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

public class TerminalTypeDialogFragment extends AppCompatDialogFragment {
    private TerminalTypeDialogListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails here, with a message naming it,
            // instead of on the first click.
            mListener = (TerminalTypeDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TerminalTypeDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_terminal_type)
                .setItems(R.array.terminal_types_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based position of the tapped entry in
                        // terminal_types_array.
                        mListener.onDialogItemClick(TerminalTypeDialogFragment.this, which);
                    }
                });

        return builder.create();
    }


    public interface TerminalTypeDialogListener {
        void onDialogItemClick(DialogFragment dialog, int which);
    }
}
