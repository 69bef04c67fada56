package com.pelrivia.sdk.json.model.log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of a log upload: the inserted and rejected logs under data.
 */
@Keep
public class BaseLogResponse {

    @SerializedName("data")
    private LogResponseData data;

    public LogResponseData getData() {
        return data;
    }
}
