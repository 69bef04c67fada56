/*
 * Robolectric tests for PelriviaConfig's QR, NFC and location-permission entry points when no
 * campaign comes back. setUp resets the SDK through TestSdk.init and resumes a plain Activity as
 * the host screen. Each test then calls the config API and checks which SDK activity was started,
 * through CampaignScreensTest.opened, or which listener callbacks were recorded in heard, in
 * order. The final checks on getNextStartedActivity show that inputs to be ignored start nothing
 * further.
 */
package com.pelrivia.sdk;

import static com.pelrivia.sdk.CampaignScreensTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.pelrivia.sdk.activities.EmptyCampaignActivity;
import com.pelrivia.sdk.activities.PermissionDialogActivity;
import com.pelrivia.sdk.bridge.OnAccessLocationListener;
import com.pelrivia.sdk.bridge.OnResponseFromQrScanListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** QR codes and NFC tags without a campaign, and the location permission screen. */
@RunWith(RobolectricTestRunner.class)
public class QrNfcPermissionTest {
    private Application app;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSdk.init();
        Robolectric.buildActivity(Activity.class).setup(); // the host app's screen, resumed
    }

    private static String message(Activity empty) {
        return ((TextView) empty.findViewById(R.id.prxsc_empty_message)).getText().toString();
    }

    @Test
    public void qrCodeWithoutCampaignOpensTheEmptyScreenOrTellsTheListenerAndAnErrorReachesIt() throws Exception {
        PelriviaConfig config = PelriviaConfig.getInstance();
        // With no QR listener set, a code with no campaign opens EmptyCampaignActivity showing the
        // QR empty message.
        config.readQrCode("https://qr.example/q/999/45.18/5.72/x");
        assertEquals(app.getString(R.string.prxsc_scr_empty_qr), message(opened(EmptyCampaignActivity.class).get()));

        PelriviaConfig.setOnResponseFromQrScanListener(new OnResponseFromQrScanListener() {
            @Override
            public void onNoCampaignOnQrCodeResponse() {
                heard.add("none");
            }

            @Override
            public void onErrorOnQrCodeResponse() {
                heard.add("error");
            }
        });
        // Once a listener is set, the same code calls onNoCampaignOnQrCodeResponse instead of
        // opening a screen.
        config.readQrCode("https://qr.example/q/999/45.18/5.72/x");
        TestSdk.waitFor(() -> heard.size() == 1);
        config.readQrCode("https://qr.example/q/no-such-path/45.18/5.72/x"); // the server answers 404
        TestSdk.waitFor(() -> heard.size() == 2);
        // An empty code reaches neither callback nor a screen: heard stays at none, error, and no
        // activity is started.
        config.readQrCode("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("none", "error"), heard);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unknownNfcTagOpensTheEmptyScreenAndOtherIntentsAreIgnored() throws Exception {
        // ACTION_TAG_DISCOVERED is ignored. Only the NDEF intent leads to the empty screen with
        // the NFC message, and just one activity starts.
        PelriviaConfig.getInstance().readNfc(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED,
                Uri.parse("https://tag.example/n/203/45.18/5.72/x")));
        PelriviaConfig.getInstance().readNfc(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
                Uri.parse("https://tag.example/n/999/45.18/5.72/x")));
        assertEquals(app.getString(R.string.prxsc_scr_empty_nfc), message(opened(EmptyCampaignActivity.class).get()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void askLocationPermissionAsksThenStartsTheServiceOrReportsTheRefusal() throws Exception {
        OnAccessLocationListener listener = new OnAccessLocationListener() {
            @Override
            public void onAccessLocationGranted() {
                heard.add("granted");
            }

            @Override
            public void onAccessLocationDenied() {
                heard.add("denied");
            }
        };
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Denied first, then granted. Each pass opens PermissionDialogActivity, which requests
        // with code 5; feeding the answer back with that code closes it and calls the listener.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            PelriviaConfig.getInstance().askLocationPermission(listener);
            PermissionDialogActivity screen = opened(PermissionDialogActivity.class).get();
            assertEquals(5, shadowOf(screen).getLastRequestedPermission().requestCode);
            screen.onRequestPermissionsResult(5, location, new int[]{answer});
            assertTrue(screen.isFinishing());
        }
        assertEquals(Arrays.asList("denied", "granted"), heard);
        // Only the granted pass starts PelriviaBeaconService.
        assertEquals(PelriviaBeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(app).clearNextStartedActivities(); // the system's permission prompts
        // With the permission already held, the call answers granted at once and opens no screen.
        shadowOf(app).grantPermissions(location);
        PelriviaConfig.getInstance().askLocationPermission(listener);
        assertEquals(Arrays.asList("denied", "granted", "granted"), heard);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
