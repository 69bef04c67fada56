/*
 * Callback interface with a single no-argument method, onCloseCampaign.
 */
package com.pelrivia.sdk.bridge;

public interface OnCloseReceivedCampaignListener {

    void onCloseCampaign();
}
