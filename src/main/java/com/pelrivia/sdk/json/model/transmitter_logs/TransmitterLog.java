package com.pelrivia.sdk.json.model.transmitter_logs;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;

/**
 * One entry or exit of a transmitter. type is "entry" or "exit"; timestamp is
 * "yyyy-MM-dd HH:mm:ss"; transmitter carries the scanned identifiers.
 */
@Keep
public class TransmitterLog {

    @SerializedName("transmitter")
    private Transmitter transmitter;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("type")
    private String type;

    public TransmitterLog(Transmitter transmitter, String timestamp, String type) {
        this.transmitter = transmitter;
        this.timestamp = timestamp;
        this.type = type;
    }
}
