package com.pelrivia.sdk.json.model.partner;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer carrying a list of partners under data.partners (partners in range; BaseFeed has the same
 * shape). Either level is null when the JSON leaves it out.
 */
@Keep
public class BasePartner {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    @Keep
    public static class Data {

        @SerializedName("partners")
        private List<Partner> partners;

        public List<Partner> getPartners() {
            return partners;
        }
    }
}
