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
import java.util.Iterator;
import java.util.List;

/**
 * Lists several campaigns received together. A row opens that campaign's own screen, flagged with
 * "is_multi_campaign"; when that screen is closed its campaign leaves the list, and the list screen
 * closes with its last campaign. Closing the list logs the remaining campaigns as dismissed.
 */
public class MultiCampaignsActivity extends BaseCampaignActivity {

    private static final int REQUEST_OPEN_CAMPAIGN = 1;

    private ListView listView;
    private AnimationAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ScreenSupport.applyDefaultTheme(this, R.style.PelriviaTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prxsc_activity_multi_campaigns);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.prxsc_toolbar);
        toolbar.setTitle(PelriviaConfig.getInstance().getTitleCampaigns());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorTitleCampaigns()));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorToolbarCampaigns()));
        toolbar.setNavigationIcon(R.drawable.ic_clear);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.prxsc_campaign_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCampaign(adapter.getItem(position));
            }
        });

        if (getCampaigns() == null || getCampaigns().isEmpty()) {
            finish();
            return;
        }
        showCampaigns();
    }

    /**
     * SDK launches with REORDER_TO_FRONT reach a running list here, with the merged list of pending
     * campaigns: the list is rebuilt from it.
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
        if (isAnimByPush()) {
            reportEvent("push_engaged");
        }
        showCampaigns();
    }

    private void showCampaigns() {
        // The adapter holds the same list, so removing a campaign below is seen by the list.
        adapter = new AnimationAdapter(this, getCampaigns());
        listView.setAdapter(adapter);
    }

    /**
     * The campaign's screen is chosen by template type, as CampaignNotifier does. It logs its own
     * "viewed" for this one campaign, with the POI or transmitter the list came with.
     */
    private void openCampaign(Campaign campaign) {
        Intent intent;
        String templateType = campaign.getTemplateType() != null ? campaign.getTemplateType() : "";
        switch (templateType) {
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
        ArrayList<Campaign> campaigns = new ArrayList<>();
        campaigns.add(campaign);
        intent.putParcelableArrayListExtra("list_campaigns", campaigns);
        intent.putExtra("is_multi_campaign", true);
        intent.putExtra("campaign_received_extra", isCampaignReceived());
        if (getPoiId() != null) {
            intent.putExtra("poi_id", getPoiId());
        } else if (getTransmitterId() != null) {
            intent.putExtra("transmitter_id", getTransmitterId());
        }
        startActivityForResult(intent, REQUEST_OPEN_CAMPAIGN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_CAMPAIGN && resultCode == RESULT_OK && data != null) {
            int campaignId = data.getIntExtra(ScreenSupport.EXTRA_CAMPAIGN_ID, -1);
            Iterator<Campaign> iterator = getCampaigns().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == campaignId) {
                    iterator.remove();
                    break;
                }
            }
            if (getCampaigns().isEmpty()) {
                ScreenSupport.returnToHost(this);
                finish();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (getCampaigns() != null) {
            reportDismiss();
            for (Campaign campaign : getCampaigns()) {
                dispatchCampaign(campaign);
            }
        }
        ScreenSupport.returnToHost(this);
        finish();
    }
}
