/*
 * Hosts a Bluetooth prompt dialog and has no content of its own. The dialog is shown on first
 * creation only. Its choice callback enables the default adapter when accepted, posts a
 * PromptResultEvent on the default EventBus either way, and then closes the activity.
 */
package com.pelrivia.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.pelrivia.sdk.event.PromptResultEvent;
import com.pelrivia.sdk.fragment.dialog.BluetoothPromptDialogFragment;

import org.greenrobot.eventbus.EventBus;

public class BluetoothActivity extends FragmentActivity implements BluetoothPromptDialogFragment.OnBluetoothChoiceListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the prompt itself.
        if (savedInstanceState == null) {
            BluetoothPromptDialogFragment.newInstance().show(getSupportFragmentManager(), "ble");
        }
    }

    @Override
    public void onBluetoothChoice(boolean enabled) {

        if (enabled) {

            BluetoothAdapter.getDefaultAdapter().enable();
        }

        EventBus.getDefault().post(PromptResultEvent.create());
        finish();
    }
}
