package com.pelrivia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.pelrivia.sdk.BaseCampaignActivity;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.fragment.template.LoyaltyNotificationFragment;

/**
 * Shows a loyalty campaign (stamps) with LoyaltyNotificationFragment. While it is on top,
 * CampaignNotifier sends the same campaign here again when it is received anew: onNewIntent then
 * rebuilds the fragment from the fresh copy, so new stamps show.
 */
public class LoyaltyCampaignActivity extends BaseCampaignActivity implements UrlOpenListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prxsc_activity_campaign);
        toolbar = (Toolbar) findViewById(R.id.prxsc_toolbar);
        // After recreation the fragment manager restores the loyalty fragment itself.
        showCampaign(savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        showCampaign(true);
    }

    private void showCampaign(boolean addFragment) {
        ScreenSupport.styleToolbar(this, toolbar, getCampaigns().get(0));
        if (addFragment) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.prxsc_campaign_container,
                            ScreenSupport.withCampaign(new LoyaltyNotificationFragment(), getCampaigns().get(0)))
                    .commit();
        }
    }

    @Override
    public void openUrl(String url) {
        ScreenSupport.openUrl(this, url);
    }

    @Override
    public void onBackPressed() {
        reportDismiss();
        dispatchCampaign(getCampaigns().get(0));
        finish();
    }
}
