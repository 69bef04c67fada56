package com.pelrivia.sdk.json.model.log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One campaign event. timestamp is "yyyy-MM-dd HH:mm:ss"; poiId and transmitterId are null when
 * the event has none, and Gson then leaves them out of the JSON.
 */
@Keep
public class Log {

    @SerializedName("campaign_id")
    private int campaignId;
    @SerializedName("action")
    private String action;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("poi_id")
    private String poiId;
    @SerializedName("transmitter_id")
    private String transmitterId;

    public Log(int campaignId, String action, String timestamp) {
        this.campaignId = campaignId;
        this.action = action;
        this.timestamp = timestamp;
    }

    public Log(int campaignId, String action, String timestamp, String poiId, String transmitterId) {
        this(campaignId, action, timestamp);
        this.poiId = poiId;
        this.transmitterId = transmitterId;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getAction() {
        return action;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTransmitterId() {
        return transmitterId;
    }
}
