/*
 * Callback given the activity, the campaign being opened, and whether that campaign was received.
 */
package com.pelrivia.sdk.bridge;

import android.app.Activity;

import com.pelrivia.sdk.json.model.transmitter.Campaign;

public interface OnOpenCampaignListener {
    void onOpenCampaign(Activity activity, Campaign campaign, boolean campaignReceived);
}
