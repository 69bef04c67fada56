/*
 * Picks one of two messages from a boolean extra and closes when the close button is pressed.
 */
package com.pelrivia.sdk.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrivia.sdk.R;

/**
 * Tells the user that a scanned NFC tag ("from_nfc_manager") or QR code ("from_qr_manager") leads
 * to no campaign.
 */
public class EmptyCampaignActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prxsc_activity_empty_campaign);

        TextView messageView = (TextView) findViewById(R.id.prxsc_empty_message);
        // Any intent without the NFC flag, even one with no extras, gets the QR message, so
        // "from_qr_manager" is never read.
        if (getIntent().getBooleanExtra("from_nfc_manager", false)) {
            messageView.setText(R.string.prxsc_scr_empty_nfc);
        } else {
            messageView.setText(R.string.prxsc_scr_empty_qr);
        }

        // Closing only finishes this screen; nothing is logged or reported.
        findViewById(R.id.prxsc_empty_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
