/*
 * Callback delivering a Transmitter, plus separate argument-free error and refresh signals.
 */
package com.pelrivia.sdk.interfaces;

import com.pelrivia.sdk.json.model.transmitter.Transmitter;

public interface TransmitterListener {
    void onTransmitter(Transmitter transmitter);
    void onTransmitterError();
    void onTransmitterRefresh();
}
