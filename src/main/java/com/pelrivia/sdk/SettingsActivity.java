/*
 * Setup screen that shows Wi-Fi and Bluetooth toggles only for radios that are off, plus a
 * shortcut to location settings while the network location provider is disabled. Campaigns are
 * switched off on creation. They are switched back on only by the confirm button. That button
 * applies the toggles and saves the do-not-ask choice. It then either opens
 * PermissionDialogActivity when fine location is not granted, or starts PelriviaBeaconService when
 * the network provider is on, and closes the screen. updateViews records the starting state that
 * applyToggles later compares against, so it runs before any confirm click can happen.
 */
package com.pelrivia.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrivia.sdk.activities.PermissionDialogActivity;
import com.pelrivia.sdk.util.ColorUtils;
import com.pelrivia.sdk.util.PelriviaPrefs;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Wi-Fi and Bluetooth states recorded once by updateViews; applyToggles compares each switch
     * against these, not against the live radio state.
     */
    private boolean bluetoothEnabled, wifiEnabled, gpsEnabled;
    private SwitchCompat wifiSwitch, bluetoothSwitch;
    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    private TextView explanationText, wifiLabel, bluetoothLabel;
    private Button enableGpsButton, confirmButton;
    private TextView gpsDisabledText;
    private TextView wifiExplanation, bluetoothExplanation;
    private LinearLayout permissionLayout;
    private CheckBox doNotAskAgainCheckBox;

    /**
     * Because back does nothing, the confirm button is the only path in this class that finishes
     * the screen and turns campaigns back on.
     */
    @Override
    public void onBackPressed() {
        // leave it empty to disable the back button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called ahead of super.onCreate, so campaigns are already off while the screen is built;
        // disableAllCampaigns(false) in the confirm handler undoes it.
        PelriviaConfig.getInstance().disableAllCampaigns(true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        setTitle(getResources().getString(R.string.settings) + " " + getResources().getString(R.string.app_name));

        bluetoothSwitch = (SwitchCompat) findViewById(R.id.switch_bluetooth);
        wifiSwitch = (SwitchCompat) findViewById(R.id.switch_wifi);
        confirmButton = (Button) findViewById(R.id.confirm);
        enableGpsButton = (Button) findViewById(R.id.btn_enable_gps);
        doNotAskAgainCheckBox = (CheckBox) findViewById(R.id.do_not_ask_again);
        explanationText = (TextView) findViewById(R.id.text_explanation);
        gpsDisabledText = (TextView) findViewById(R.id.text_gps_disabled);
        wifiExplanation = (TextView) findViewById(R.id.explanation_wifi);
        bluetoothExplanation = (TextView) findViewById(R.id.explanation_bluetooth);
        wifiLabel = (TextView) findViewById(R.id.wifi);
        bluetoothLabel = (TextView) findViewById(R.id.bluetooth);
        permissionLayout = (LinearLayout) findViewById(R.id.layout_permission);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Null on a device without Bluetooth; applyToggles checks for that before calling it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Must run after the views and managers above are looked up, since it reads both and
        // records the baseline states.
        updateViews();

        enableGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the system location settings; onResume re-reads the provider state when
                // the user comes back.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles are applied before the permission branch, so radio changes take effect
                // even when the permission dialog is launched next.
                applyToggles();

                if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    Intent permissionDialogIntent = new Intent(SettingsActivity.this, PermissionDialogActivity.class);
                    permissionDialogIntent.putExtra("from_settings", true);
                    permissionDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(permissionDialogIntent);

                } else if (((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                    Intent pelriviaIntent = new Intent(SettingsActivity.this, PelriviaBeaconService.class);
                    startService(pelriviaIntent);
                }

                finish();
                PelriviaConfig.getInstance().disableAllCampaigns(false);
            }
        });
    }

    /**
     * For each radio that is off, the switch starts checked, so confirming without touching it
     * turns that radio on. Controls for radios already on are hidden. Example: with Wi-Fi off,
     * wifiEnabled is false and the switch is checked, which applyToggles reads as a change to
     * apply.
     */
    private void updateViews() {

        //check WIFI
        if (wifiManager.isWifiEnabled()) {

            wifiEnabled = true;
            wifiExplanation.setVisibility(View.GONE);
            wifiSwitch.setVisibility(View.GONE);
            wifiLabel.setVisibility(View.GONE);

        } else {

            wifiEnabled = false;
            wifiSwitch.setChecked(true);
        }

        //check Bluetooth
        if (ColorUtils.isBluetoothOn()) {

            bluetoothEnabled = true;
            bluetoothExplanation.setVisibility(View.GONE);
            bluetoothSwitch.setVisibility(View.GONE);
            bluetoothLabel.setVisibility(View.GONE);
        } else {
            bluetoothEnabled = false;
            bluetoothSwitch.setChecked(true);
        }

        //check GPS
        updateGpsState();

        //check permission
        if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            explanationText.setVisibility(View.GONE);
        }
    }

    /**
     * Acts on a switch only while it is visible and its checked state differs from the recorded
     * baseline; hidden switches belong to radios that were already on and are left alone. Example:
     * with Bluetooth off at start and the switch left checked, false != true, so enable() is
     * called; unchecking it gives false == false and nothing happens.
     */
    private void applyToggles() {

        //apply bluetooth
        if (bluetoothSwitch.getVisibility() == View.VISIBLE && bluetoothEnabled != bluetoothSwitch.isChecked()) {

            if (bluetoothAdapter != null) {

                if (bluetoothSwitch.isChecked()) {

                    bluetoothAdapter.enable();

                } else {

                    // Disable is requested only if ColorUtils.isBluetoothOn() still returns true
                    // at confirm time.
                    if (ColorUtils.isBluetoothOn()) {

                        bluetoothAdapter.disable();
                    }
                }
            }
        }

        //apply WIFI
        if (wifiSwitch.getVisibility() == View.VISIBLE && wifiEnabled != wifiSwitch.isChecked()) {

            if (wifiSwitch.isChecked()) {

                wifiManager.setWifiEnabled(true);

            } else {

                wifiManager.setWifiEnabled(false);
            }
        }

        // The checkbox state is written on every confirm, so an unchecked box sets setAskBle back
        // to true.
        if (doNotAskAgainCheckBox.isChecked()) {

            PelriviaPrefs.setAskBle(this, false);
        } else {

            PelriviaPrefs.setAskBle(this, true);
        }
    }

    /**
     * Handles request code 1 only and reports a grant to the optional listener from
     * PelriviaConfig. Denials, empty results and other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (PelriviaConfig.getOnAccessLocationListener() != null) {

                        PelriviaConfig.getOnAccessLocationListener().onAccessLocationGranted();
                    }
                }

                break;
        }
    }

    /**
     * Uses the network location provider, not the GPS provider, as the on/off signal. Both
     * branches set visibility explicitly, so the views can flip either way on each call.
     */
    private void updateGpsState() {

        if (((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            gpsEnabled = true;
            gpsDisabledText.setVisibility(View.GONE);
            enableGpsButton.setVisibility(View.GONE);

        } else {

            gpsEnabled = false;
            gpsDisabledText.setVisibility(View.VISIBLE);
            enableGpsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes only the location views, which picks up changes made in the settings screen opened
     * by enableGpsButton; Wi-Fi and Bluetooth are not re-read here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateGpsState();
    }
}
