package com.pelrivia.sdk.json.model.animation;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

import java.util.List;

/**
 * Answer carrying a list of campaigns under data.campaigns (campaigns by user action, favorites;
 * BaseLoyalty has the same shape). Either level is null when the JSON leaves it out.
 */
@Keep
public class AnimationData {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    @Keep
    public static class Data {

        @SerializedName("campaigns")
        private List<Campaign> campaigns;

        public List<Campaign> getCampaigns() {
            return campaigns;
        }
    }
}
