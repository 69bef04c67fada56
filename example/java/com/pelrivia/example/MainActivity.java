/*
 * Shows a plain text screen, then registers the SDK's listeners for campaigns, identifiers and QR
 * lookups, each of which prints a line. Start-up is nested in callbacks: the SDK service starts
 * only once location access is granted, and location and beacon handling start only in that
 * service's ready callback.
 */
package com.pelrivia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.bridge.OnAccessLocationListener;
import com.pelrivia.sdk.bridge.OnResponseFromQrScanListener;

/** The example host app's screen: location permission, the SDK's service, and a few listeners. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Pelrivia example");
        setContentView(text);

        // The listener setters are static, while the permission and service calls go through this
        // instance.
        final PelriviaConfig sdk = PelriviaConfig.getInstance();
        PelriviaConfig.setOnOpenCampaignListener((activity, campaign, received) ->
                say("campaign opened: \"" + campaign.getTitle() + "\" in " + activity.getClass().getSimpleName()));
        PelriviaConfig.setOnCloseCampaignListener((received, campaigns) -> say("campaign closed"));
        PelriviaConfig.setOnCatchIdentifierListener(identifier -> say("identifier caught: " + identifier));
        PelriviaConfig.setOnResponseFromQrScanListener(new OnResponseFromQrScanListener() {
            @Override
            public void onNoCampaignOnQrCodeResponse() {
                say("no campaign on this QR code");
            }

            @Override
            public void onErrorOnQrCodeResponse() {
                say("QR code lookup failed");
            }
        });
        sdk.askLocationPermission(new OnAccessLocationListener() {
            @Override
            public void onAccessLocationGranted() {
                say("location permission granted");
                // Starting the managers inside this callback means they never run before the
                // service reports that it is ready.
                sdk.startSweepinConnectService(() -> {
                    sdk.startLocationManager();
                    sdk.startBeaconManager();
                    say("Pelrivia service ready");
                });
            }

            @Override
            public void onAccessLocationDenied() {
                say("location permission denied");
            }
        });
    }

    /**
     * Indented and tagged so that in ExampleRun's output the app's lines stand apart from the
     * run's narration.
     */
    private static void say(String line) {
        System.out.println("  [app] " + line);
    }
}
