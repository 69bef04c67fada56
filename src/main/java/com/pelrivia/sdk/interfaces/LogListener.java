/*
 * Callback with two separate results, a BaseLogResponse or CampaignLogs, each through its own
 * method.
 */
package com.pelrivia.sdk.interfaces;

import com.pelrivia.sdk.json.model.log.BaseLogResponse;
import com.pelrivia.sdk.json.model.log.CampaignLogs;

public interface LogListener {
    void onBaseLogResponse(BaseLogResponse response);
    void onCampaignLogs(CampaignLogs campaignLogs);
}
