/*
 * A confirmation dialog whose positive button calls the host's closeFromListener and whose
 * negative button only dismisses it. The host is optional here: onAttach keeps it only when the
 * context implements Listener.
 */
package com.pelrivia.sdk.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelrivia.sdk.R;

/**
 * Asks before leaving a list of campaigns, since the campaigns left in it are then dismissed.
 * Confirming calls the host's Listener; cancelling keeps the list.
 */
public class DeleteListDialog extends DialogFragment {

    public interface Listener {
        void closeFromListener();
    }

    private Listener listener;

    public static DeleteListDialog newInstance() {
        return new DeleteListDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a Listener is tolerated; confirming then just closes the dialog
        // without telling anyone.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Cancel passes a null click listener, so it dismisses with no callback, and back does the
        // same since onCancel is not overridden.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prxsc_scr_delete_list_title)
                .setMessage(R.string.prxsc_scr_delete_list_message)
                .setPositiveButton(R.string.prxsc_scr_delete_list_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null when the host skipped the interface in onAttach.
                        if (listener != null) {
                            listener.closeFromListener();
                        }
                    }
                })
                .setNegativeButton(R.string.prxsc_scr_delete_list_cancel, null)
                .create();
    }
}
