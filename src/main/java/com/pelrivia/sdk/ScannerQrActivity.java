package com.pelrivia.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans one QR code with the camera and hands its text to PelriviaConfig.readQrCode, which looks
 * the transmitter up and shows its campaigns. The activity is its own BarcodeCallback: the scanner
 * decodes a single code, then the screen closes.
 */
public class ScannerQrActivity extends FragmentActivity implements BarcodeCallback {

    private static final int REQUEST_CAMERA = 1;

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prxsc_activity_scanner_qr);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.prxsc_barcode_scanner);
        barcodeView.setStatusText(getString(R.string.prxsc_scr_scanner_status));
        barcodeView.decodeSingle(this);

        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The camera opens once the permission is granted; a refusal closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.resume();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Called by the scanner on the main thread with the decoded code.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        PelriviaConfig.getInstance().readQrCode(result.getText());
        finish();
    }
}
