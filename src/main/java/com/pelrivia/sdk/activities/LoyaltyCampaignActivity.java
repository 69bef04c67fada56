package com.pelrivia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.pelrivia.sdk.BaseCampaignActivity;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.fragment.template.LoyaltyNotificationFragment;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.List;

/**
 * Shows a loyalty campaign (stamps) with LoyaltyNotificationFragment. While it is on top,
 * CampaignNotifier sends the same campaign here again when it is received anew, with
 * REORDER_TO_FRONT: onNewIntent then rebuilds the fragment from the fresh copy, so new stamps show.
 */
public class LoyaltyCampaignActivity extends BaseCampaignActivity implements UrlOpenListener {

    private static final String FRAGMENT_TAG = "loyalty_template";

    private Toolbar toolbar;
    private Campaign campaign;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ScreenSupport.applyDefaultTheme(this, R.style.PelriviaTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prxsc_activity_campaign);
        toolbar = (Toolbar) findViewById(R.id.prxsc_toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getCampaigns() == null || getCampaigns().isEmpty()) {
            finish();
            return;
        }
        // After recreation the fragment manager restores the loyalty fragment itself.
        showCampaign(getCampaigns().get(0), savedInstanceState == null);
    }

    /**
     * FragmentActivity.onNewIntent marks the state as not saved, so the replace may commit here
     * even when the screen was stopped.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        List<Campaign> campaigns = intent.getParcelableArrayListExtra("list_campaigns");
        if (campaigns == null || campaigns.isEmpty()) {
            return;
        }
        setIntent(intent);
        readExtras(intent);
        reportEvent("viewed");
        if (isAnimByPush()) {
            reportEvent("push_engaged");
        }
        showCampaign(getCampaigns().get(0), true);
    }

    private void showCampaign(Campaign campaign, boolean addFragment) {
        this.campaign = campaign;
        ScreenSupport.styleToolbar(this, toolbar, campaign);
        if (addFragment) {
            LoyaltyNotificationFragment fragment = new LoyaltyNotificationFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("campaign", campaign);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.prxsc_campaign_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void openUrl(String url) {
        ScreenSupport.openUrl(this, url);
    }

    @Override
    public void onBackPressed() {
        if (campaign != null) {
            reportDismiss();
            dispatchCampaign(campaign);
            setResult(RESULT_OK, ScreenSupport.closedCampaignResult(campaign));
        }
        ScreenSupport.returnToHost(this);
        finish();
    }
}
