/*
 * Asks for fine location when it is not yet granted, and acts on the answer. A grant starts
 * PelriviaBeaconService. Either outcome closes the screen and is reported to the optional listener
 * from PelriviaConfig, which gets onAccessLocationGranted or onAccessLocationDenied.
 * SettingsActivity's confirm button launches it when the permission is missing.
 */
package com.pelrivia.sdk.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrivia.sdk.PelriviaBeaconService;
import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;

public class PermissionDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog_activity);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Request code 5 is the value onRequestPermissionsResult matches on; any other code
            // here would leave the answer unhandled.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    5);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 5:
                // An empty grantResults array, as for an interrupted request, falls into the
                // denied branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startService(new Intent(this, PelriviaBeaconService.class));

                    // finish() only schedules closing, so the listener call below still runs.
                    finish();

                    // The listener is optional; with none set in PelriviaConfig the result
                    // simply goes unreported.
                    if (PelriviaConfig.getOnAccessLocationListener() != null) {

                        PelriviaConfig.getOnAccessLocationListener().onAccessLocationGranted();
                    }
                } else {

                    finish();

                    if (PelriviaConfig.getOnAccessLocationListener() != null) {

                        PelriviaConfig.getOnAccessLocationListener().onAccessLocationDenied();
                    }
                }

                break;
        }
    }
}
