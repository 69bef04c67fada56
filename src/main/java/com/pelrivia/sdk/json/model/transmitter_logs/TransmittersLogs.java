package com.pelrivia.sdk.json.model.transmitter_logs;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a transmitter log upload: {"logs": [...]}. Starts empty, never null.
 */
@Keep
public class TransmittersLogs {

    @SerializedName("logs")
    private List<TransmitterLog> logs = new ArrayList<>();

    public void addLog(TransmitterLog log) {
        logs.add(log);
    }
}
