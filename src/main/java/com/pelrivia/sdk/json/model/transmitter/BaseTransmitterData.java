package com.pelrivia.sdk.json.model.transmitter;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The data part of a transmitter answer. transmitters is null when the JSON leaves it out.
 */
@Keep
public class BaseTransmitterData {

    @SerializedName("transmitters")
    private List<Transmitter> transmitters;

    public List<Transmitter> getTransmitters() {
        return transmitters;
    }
}
