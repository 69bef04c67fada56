/*
 * Callback told when a campaign closes, with whether one was received and the campaign list.
 */
package com.pelrivia.sdk.bridge;

import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.List;

public interface OnCloseCampaignListener {
    void onCloseCampaign(boolean campaignReceived, List<Campaign> campaigns);
}
