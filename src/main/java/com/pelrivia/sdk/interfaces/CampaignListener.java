/*
 * Callback delivering one Campaign on success, or a no-argument error signal.
 */
package com.pelrivia.sdk.interfaces;

import com.pelrivia.sdk.json.model.transmitter.Campaign;

public interface CampaignListener {
    void onCampaign(Campaign campaign);
    void onCampaignError();
}
