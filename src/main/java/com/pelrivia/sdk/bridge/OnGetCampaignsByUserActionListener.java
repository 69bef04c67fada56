/*
 * Callback pair: one method receives a list of Campaign objects, the other signals an error
 * without details.
 */
package com.pelrivia.sdk.bridge;

import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.List;

public interface OnGetCampaignsByUserActionListener {

    void onGetCampaignsByUserAction(List<Campaign> campaigns);

    void onGetCampaignsByUserActionError();
}
