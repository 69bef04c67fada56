package com.pelrivia.sdk.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelrivia.sdk.R;
import com.pelrivia.sdk.util.PelriviaPrefs;

/**
 * Asks the user to turn Bluetooth on, which beacon detection needs. The answer goes to the host's
 * OnBluetoothChoiceListener: true to turn it on, false for a refusal or a cancel. "Don't ask
 * again" stores PelriviaPrefs' ask_ble flag as false.
 */
public class BluetoothPromptDialogFragment extends DialogFragment {

    public interface OnBluetoothChoiceListener {
        void onBluetoothChoice(boolean enabled);
    }

    private OnBluetoothChoiceListener listener;
    private CheckBox dontAskBox;

    public static BluetoothPromptDialogFragment newInstance() {
        return new BluetoothPromptDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBluetoothChoiceListener) {
            listener = (OnBluetoothChoiceListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.prxsc_dialog_bluetooth_prompt, null);
        dontAskBox = (CheckBox) view.findViewById(R.id.prxsc_ble_dont_ask);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prxsc_scr_ble_title)
                .setView(view)
                .setPositiveButton(R.string.prxsc_scr_ble_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(R.string.prxsc_scr_ble_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        answer(false);
    }

    private void answer(boolean enabled) {
        if (dontAskBox != null && dontAskBox.isChecked() && getActivity() != null) {
            PelriviaPrefs.setAskBle(getActivity(), false);
        }
        if (listener != null) {
            listener.onBluetoothChoice(enabled);
        }
    }
}
