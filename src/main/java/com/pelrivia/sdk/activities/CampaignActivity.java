package com.pelrivia.sdk.activities;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.BaseCampaignActivity;
import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.fragment.template.AudioNotificationFragment;
import com.pelrivia.sdk.fragment.template.DefaultNotificationFragment;
import com.pelrivia.sdk.fragment.template.FullscreenImageFragment;
import com.pelrivia.sdk.fragment.template.WebViewNotificationFragment;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

/**
 * Shows one campaign, the first of the "list_campaigns" extra, with the template fragment of its
 * type. Closing it, by the toolbar or back, logs the dismiss through BaseCampaignActivity.
 */
public class CampaignActivity extends BaseCampaignActivity implements UrlOpenListener {

    private Campaign campaign;

    /**
     * Other types get the rich template, as CampaignNotifier sends every other type here.
     */
    private static Fragment createTemplateFragment(String templateType) {
        switch (templateType) {
            case PelriviaConfig.WEB_CAMPAIGN:
                return new WebViewNotificationFragment();
            case PelriviaConfig.AUDIO_CAMPAIGN:
                return new AudioNotificationFragment();
            case PelriviaConfig.FULLSCREEN_IMAGE_CAMPAIGN:
                return new FullscreenImageFragment();
            default:
                return new DefaultNotificationFragment();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prxsc_activity_campaign);
        campaign = getCampaigns().get(0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.prxsc_toolbar);
        // The fullscreen template has its own close button and no toolbar.
        if (PelriviaConfig.FULLSCREEN_IMAGE_CAMPAIGN.equals(campaign.getTemplateType())) {
            toolbar.setVisibility(View.GONE);
        } else {
            ScreenSupport.styleToolbar(this, toolbar, campaign);
        }
        // After recreation the fragment manager restores the template fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.prxsc_campaign_container,
                            ScreenSupport.withCampaign(createTemplateFragment(campaign.getTemplateType()), campaign))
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
        reportDismiss();
        dispatchCampaign(campaign);
        finish();
    }
}
