/*
 * Callback with two channels, BaseTransmitterData and a single Transmitter as info; neither method
 * reports errors.
 */
package com.pelrivia.sdk.interfaces;

import com.pelrivia.sdk.json.model.transmitter.BaseTransmitterData;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;

public interface TransmitterDataListener {
    void onTransmitterData(BaseTransmitterData baseTransmitterData);
    void onTransmitterInfo(Transmitter transmitter);
}
