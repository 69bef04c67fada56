/*
 * A dialog fragment that reports the user's Bluetooth answer to its host activity once per answer.
 * The positive button passes true; the negative button or a cancel passes false. The host activity
 * must implement the nested listener, since onAttach casts to it without checking.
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
 * Asks the user to turn Bluetooth on, which beacon detection needs. The answer goes to the host's
 * OnBluetoothChoiceListener: true to turn it on, false for a refusal or a cancel.
 */
public class BluetoothPromptDialogFragment extends DialogFragment {

    public interface OnBluetoothChoiceListener {
        void onBluetoothChoice(boolean enabled);
    }

    private OnBluetoothChoiceListener listener;

    public static BluetoothPromptDialogFragment newInstance() {
        return new BluetoothPromptDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnBluetoothChoiceListener fails here with a
        // ClassCastException when the fragment attaches.
        listener = (OnBluetoothChoiceListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prxsc_scr_ble_title)
                .setMessage(R.string.prxsc_scr_ble_message)
                .setPositiveButton(R.string.prxsc_scr_ble_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onBluetoothChoice(true);
                    }
                })
                .setNegativeButton(R.string.prxsc_scr_ble_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onBluetoothChoice(false);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside cancels the dialog, and that counts as a refusal. A button click
        // dismisses without reaching onCancel, so no answer is reported twice.
        listener.onBluetoothChoice(false);
    }
}
