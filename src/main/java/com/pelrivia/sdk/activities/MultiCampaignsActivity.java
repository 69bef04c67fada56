/*
 * Lists the campaigns of the base activity in an AnimationAdapter built from getCampaigns().
 * Tapping a row starts that campaign's screen with it alone, forwarding the received flag and one
 * origin id, then removes the campaign from getCampaigns() and notifies the adapter. Back reports
 * the dismiss once and dispatches each campaign still in the list.
 */
package com.pelrivia.sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.pelrivia.sdk.BaseCampaignActivity;
import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.adapter.AnimationAdapter;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.ArrayList;

/**
 * Lists several campaigns received together. A row opens that campaign's own screen, flagged with
 * "is_multi_campaign". Closing the list logs the campaigns still listed as dismissed.
 */
public class MultiCampaignsActivity extends BaseCampaignActivity {

    private AnimationAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prxsc_activity_multi_campaigns);

        Toolbar toolbar = (Toolbar) findViewById(R.id.prxsc_toolbar);
        // Title and colours come from SDK-wide settings, not from a campaign as on the
        // single-campaign screens.
        toolbar.setTitle(PelriviaConfig.getInstance().getTitleCampaigns());
        // The getters return colour resource ids, which ContextCompat resolves to colours.
        toolbar.setTitleTextColor(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorTitleCampaigns()));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorToolbarCampaigns()));
        // The close icon goes through onBackPressed, so closing by it logs the same as the back
        // key.
        toolbar.setNavigationIcon(R.drawable.ic_clear);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adapter = new AnimationAdapter(this, getCampaigns());
        ListView listView = (ListView) findViewById(R.id.prxsc_campaign_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCampaign(adapter.getItem(position));
            }
        });
    }

    /**
     * The campaign's screen is chosen by template type, as CampaignNotifier does. It logs its own
     * "viewed" for this one campaign, with the POI or transmitter the list came with.
     */
    private void openCampaign(Campaign campaign) {
        Intent intent;
        // Simple and loyalty campaigns get their own screens; every other type, unknown ones
        // included, goes to CampaignActivity.
        switch (campaign.getTemplateType()) {
            case PelriviaConfig.SIMPLE_CAMPAIGN:
                intent = new Intent(this, SimpleNotificationActivity.class);
                break;
            case PelriviaConfig.LOYALTY_CAMPAIGN:
                intent = new Intent(this, LoyaltyCampaignActivity.class);
                break;
            default:
                intent = new Intent(this, CampaignActivity.class);
                break;
        }
        // A one-item list, since each target screen shows the first entry of "list_campaigns".
        ArrayList<Campaign> campaigns = new ArrayList<>();
        campaigns.add(campaign);
        intent.putParcelableArrayListExtra("list_campaigns", campaigns);
        intent.putExtra("is_multi_campaign", true);
        intent.putExtra("campaign_received_extra", isCampaignReceived());
        // Only one origin is forwarded: the POI id wins when both are set.
        if (getPoiId() != null) {
            intent.putExtra("poi_id", getPoiId());
        } else if (getTransmitterId() != null) {
            intent.putExtra("transmitter_id", getTransmitterId());
        }
        startActivity(intent);
        // Its own screen logs its dismiss, so it leaves the list, as in PelriviaAnimationActivity.
        getCampaigns().remove(campaign);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        reportDismiss();
        // Opened campaigns were removed in openCampaign, so each is dispatched at most once, by
        // its own screen or here.
        for (Campaign campaign : getCampaigns()) {
            dispatchCampaign(campaign);
        }
        finish();
    }
}
