package com.pelrivia.sdk.json.model.log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a log upload: {"logs": [...]}. Starts empty, never null.
 */
@Keep
public class CampaignLogs {

    @SerializedName("logs")
    private List<Log> logs = new ArrayList<>();

    public void addLog(Log log) {
        logs.add(log);
    }

    public List<Log> getLogs() {
        return logs;
    }
}
