/*
 * Callback receiving Transmitter updates, plus argument-free signals for lost and done states.
 */
package com.pelrivia.sdk.interfaces;

import com.pelrivia.sdk.json.model.transmitter.Transmitter;

public interface TransmitterStateListener {
    void onTransmitterUpdate(Transmitter transmitter);
    void onTransmitterLost();
    void onTransmitterDone();
}
