package com.pelrivia.sdk.json.model.transmitter;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of a transmitter lookup (beacon, Eddystone, NFC, QR code): transmitters under
 * data.transmitters.
 */
@Keep
public class BaseTransmitterResponse {

    @SerializedName("data")
    private BaseTransmitterData data;

    public BaseTransmitterData getData() {
        return data;
    }
}
