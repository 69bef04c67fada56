/*
 * Builds one log entry per campaign for an event and sends the batch through ApiClient; when
 * SQLite storage is enabled in SdkPreferences, it also routes logs through CampaignStore. init
 * must run before any other call, because it sets the client and, only when storage is enabled,
 * the store. flushLogs hands this object to the store as RefreshListener, so a resend of saved
 * logs ends in onSuccess, which empties the local Logs table. Logs passed back through
 * onCampaignLogs are written to that table.
 */
package com.pelrivia.sdk;

import android.content.Context;

import com.pelrivia.sdk.interfaces.LogListener;
import com.pelrivia.sdk.interfaces.RefreshListener;
import com.pelrivia.sdk.json.model.log.BaseLogResponse;
import com.pelrivia.sdk.json.model.log.CampaignLogs;
import com.pelrivia.sdk.json.model.log.Log;
import com.pelrivia.sdk.json.model.partner.Poi;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;
import com.pelrivia.sdk.util.SdkPreferences;

import java.util.List;

public class CampaignLogger implements LogListener, RefreshListener {

  private static final CampaignLogger instance = new CampaignLogger();
  private ApiClient apiClient;
  private CampaignStore campaignStore;
  private boolean enabled = true;

  public static CampaignLogger getInstance() {
    return instance;
  }

  private CampaignLogger() {
  }

  void init(Context context) {
    apiClient = ApiClient.getInstance();
    // Read once here; with storage off, every store-backed method below does nothing.
    enabled = SdkPreferences.isSqliteEnabled(context);
    if (enabled) {
      campaignStore = CampaignStore.getInstance();
    }
  }

  void logCampaignsWithPoi(List<Campaign> campaigns, String event, String poi, String transmitter) {
    CampaignLogs campaignLogs = new CampaignLogs();
    for (Campaign campaign : campaigns) {
      String poiId = null;
      if (poi != null) {
        // For the marker value "multiple_pois", each entry takes the id of its own campaign's POI;
        // any other non-null value goes to every entry, and null leaves poiId null.
        if (poi.equals("multiple_pois")) {
          poiId = String.valueOf(campaign.getPoi().getId());
        } else {
          poiId = poi;
        }
      }
      Log log = new Log(campaign.getId(), event, PelriviaUtils.getCurrentTimestamp(), poiId, transmitter);
      campaignLogs.addLog(log);
    }
    apiClient.sendLogs(this, null, campaignLogs);
  }

  void logCampaigns(final List<Campaign> campaigns, final String action) {
    CampaignLogs campaignLogs = new CampaignLogs();
    for (Campaign campaign : campaigns) {
      Log log = new Log(campaign.getId(), action, PelriviaUtils.getCurrentTimestamp());
      campaignLogs.addLog(log);
    }
    apiClient.sendLogs(this, null, campaignLogs);
  }

  void flushLogs() {
    if (enabled) {
      campaignStore.flushAnimations(this);
    }
  }

  void cacheAnimation(Poi poi, Transmitter transmitter) {
    if (enabled) {
      campaignStore.cacheOfflineAnimation(poi, transmitter);
    }
  }

  @Override
  public void onBaseLogResponse(BaseLogResponse baseLogResponse) {
  }

  @Override
  public void onCampaignLogs(CampaignLogs campaignLogs) {
    if (enabled) {
      campaignStore.insertLogs(campaignLogs);
    }
  }

  @Override
  public void onSuccess() {
    if (enabled) {
      campaignStore.clearLogs();
    }
  }

  @Override
  public void onFailure() {
  }
}
