package com.pelrivia.sdk.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrivia.sdk.R;

/**
 * Tells the user that a scanned NFC tag ("from_nfc_manager") or QR code ("from_qr_manager") leads
 * to no campaign. Closing it goes back to the host app when the screen is alone in its task.
 */
public class EmptyCampaignActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ScreenSupport.applyDefaultTheme(this, R.style.PelriviaTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prxsc_activity_empty_campaign);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        TextView messageView = (TextView) findViewById(R.id.prxsc_empty_message);
        if (getIntent().getBooleanExtra("from_nfc_manager", false)) {
            messageView.setText(R.string.prxsc_scr_empty_nfc);
        } else if (getIntent().getBooleanExtra("from_qr_manager", false)) {
            messageView.setText(R.string.prxsc_scr_empty_qr);
        } else {
            messageView.setText(R.string.prxsc_scr_empty_default);
        }

        Button closeButton = (Button) findViewById(R.id.prxsc_empty_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        ScreenSupport.returnToHost(this);
        finish();
    }
}
