/*
 * Callback that delivers a list of Campaign objects, or signals an error without details.
 */
package com.pelrivia.sdk.interfaces;

import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.List;

public interface OnGetCampaignsByUserActionListener {
    void onGetCampaignsByUserAction(List<Campaign> campaigns);
    void onGetCampaignsByUserActionError();
}
