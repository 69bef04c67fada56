package com.pelrivia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.BaseCampaignActivity;
import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.fragment.VideoAnimationFragment;
import com.pelrivia.sdk.fragment.template.AudioNotificationFragment;
import com.pelrivia.sdk.fragment.template.DefaultNotificationFragment;
import com.pelrivia.sdk.fragment.template.FullscreenImageFragment;
import com.pelrivia.sdk.fragment.template.WebViewNotificationFragment;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.List;

/**
 * Shows one campaign, the first of the "list_campaigns" extra, with the template fragment of its
 * type. Closing it, by the toolbar or back, logs the dismiss through BaseCampaignActivity.
 */
public class CampaignActivity extends BaseCampaignActivity implements UrlOpenListener {

    private static final String FRAGMENT_TAG = "campaign_template";

    private Toolbar toolbar;
    private Campaign campaign;

    /**
     * The template fragments read their campaign from the "campaign" argument. Unknown types fall
     * back to the rich template.
     */
    private static Fragment createTemplateFragment(UrlOpenListener host, Campaign campaign) {
        Fragment fragment;
        String templateType = campaign.getTemplateType() != null ? campaign.getTemplateType() : "";
        switch (templateType) {
            case PelriviaConfig.WEB_CAMPAIGN:
                fragment = new WebViewNotificationFragment();
                break;
            case PelriviaConfig.AUDIO_CAMPAIGN:
                fragment = new AudioNotificationFragment();
                break;
            case PelriviaConfig.FULLSCREEN_IMAGE_CAMPAIGN:
                fragment = new FullscreenImageFragment();
                break;
            case "video-notification":
                fragment = VideoAnimationFragment.newInstance(host);
                break;
            default:
                fragment = new DefaultNotificationFragment();
                break;
        }
        Bundle arguments = new Bundle();
        arguments.putParcelable("campaign", campaign);
        fragment.setArguments(arguments);
        return fragment;
    }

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
        // After recreation the fragment manager restores the template fragment itself.
        showCampaign(getCampaigns().get(0), savedInstanceState == null);
    }

    /**
     * An SDK launch with REORDER_TO_FRONT reaches a running screen here: it then shows the new
     * campaign in place of the current one.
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
        // The fullscreen template has its own close button and no toolbar.
        toolbar.setVisibility(PelriviaConfig.FULLSCREEN_IMAGE_CAMPAIGN.equals(campaign.getTemplateType()) ? View.GONE : View.VISIBLE);
        if (addFragment) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.prxsc_campaign_container, createTemplateFragment(this, campaign), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void openUrl(String url) {
        ScreenSupport.openUrl(this, url);
    }

    /**
     * Back, the toolbar's close icon and the fullscreen template's close button all end here.
     */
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
