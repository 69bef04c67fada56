/*
 * A base screen for campaigns that reads the campaigns and launch flags from its intent extras. On
 * first creation it logs "viewed" and push-engagement events and calls the global open listener.
 * On final destruction it calls the global close listener. Subclasses use the getters and the
 * report and dispatch methods afterwards. These methods depend on onCreate having run, because
 * reportViews is where the shared tracker gets set.
 */
package com.pelrivia.sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.List;

public class BaseCampaignActivity extends AppCompatActivity {
   private List<Campaign> campaigns;
   /**
    * All four flags default to false and are set only from the launching intent's extras. Here,
    * multiExtra suppresses the "viewed" log, and campaignReceived gates the dismiss log.
    */
   private boolean campaignReceived, multiExtra, animByPush, multiCampaign;
   private CampaignLogger tracker;
   private String poiId;
   private String transmitterId;

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Extras must be read first, because reportViews and the listener check both use campaigns,
      // poiId and the flags.
      readExtras(getIntent());
      reportViews(savedInstanceState == null);

      // The open listener fires only when exactly one campaign was passed, and not again when the
      // screen is recreated (a rotation, for instance).
      if (savedInstanceState == null && PelriviaConfig.getOnOpenCampaignListener() != null && campaigns.size() == 1) {
         PelriviaConfig.getOnOpenCampaignListener().onOpenCampaign(this, campaigns.get(0),
               campaignReceived);
      }
   }

   private void reportViews(boolean firstCreation) {
      // Assigned on every creation, including recreations, so reportDismiss and reportEvent have a
      // logger even when nothing is logged here.
      tracker = CampaignLogger.getInstance();
      // Launches flagged as multi-extra skip the "viewed" event; push engagement is logged
      // independently. A recreated screen logs neither again.
      if (firstCreation && !multiExtra) {
         tracker.logCampaignsWithPoi(campaigns, "viewed", poiId, transmitterId);
      }
      if (firstCreation && animByPush) {
         tracker.logCampaignsWithPoi(campaigns, "push_engaged", poiId, transmitterId);
      }
   }

   /**
    * If the intent carries no extras, every field keeps its previous value, which is null or false
    * on a fresh activity.
    */
   public void readExtras(Intent intent) {
      if (intent.getExtras() != null) {
         campaigns = intent.getParcelableArrayListExtra("list_campaigns");
         animByPush = intent.getBooleanExtra("anim_by_push", false);
         multiExtra = intent.getBooleanExtra("is_multi_extra", false);
         multiCampaign = intent.getBooleanExtra("is_multi_campaign", false);
         campaignReceived = intent.getBooleanExtra("campaign_received_extra", false);
         poiId = intent.getStringExtra("poi_id");
         transmitterId = intent.getStringExtra("transmitter_id");
      }
   }

   /**
    * Logs "dismiss" only for launches flagged campaign_received_extra; otherwise it does nothing.
    */
   public void reportDismiss() {
      if (campaignReceived) {
         tracker.logCampaignsWithPoi(campaigns, "dismiss", poiId, transmitterId);
      }
   }

   public boolean isAnimByPush() {
      return animByPush;
   }

   public boolean isCampaignReceived() {
      return campaignReceived;
   }

   public List<Campaign> getCampaigns() {
      return campaigns;
   }

   public boolean isMultiCampaign() {
      return multiCampaign;
   }

   public String getPoiId() {
      return poiId;
   }

   public String getTransmitterId() {
      return transmitterId;
   }

   /**
    * Removes the campaign only from CampaignNotifier; the list held here is left unchanged.
    */
   public void dispatchCampaign(Campaign campaign) {
      CampaignNotifier.getInstance().removeCampaign(campaign);
   }

   /**
    * Unlike the other log calls, this one sends no POI or transmitter id with the status.
    */
   public void reportEvent(String status) {
      tracker.logCampaigns(campaigns, status);
   }

   @Override
   protected void onDestroy() {
      // The listener is notified before the activity's own teardown, but not when the screen is
      // only being recreated.
      if (!isChangingConfigurations() && PelriviaConfig.getOnCloseCampaignListener() != null) {
         PelriviaConfig.getOnCloseCampaignListener()
               .onCloseCampaign(campaignReceived, campaigns);
      }
      super.onDestroy();
   }
}
