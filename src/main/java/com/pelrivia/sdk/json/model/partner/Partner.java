package com.pelrivia.sdk.json.model.partner;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class Partner {

    /**
     * Null when the JSON has no pois.
     */
    @SerializedName("pois")
    private List<Poi> pois;

    public List<Poi> getPois() {
        return pois;
    }
}
