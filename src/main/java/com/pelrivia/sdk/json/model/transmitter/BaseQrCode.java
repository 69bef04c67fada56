package com.pelrivia.sdk.json.model.transmitter;

import androidx.annotation.Keep;

/**
 * Answer of a QR code lookup: same shape as BaseTransmitterResponse.
 */
@Keep
public class BaseQrCode extends BaseTransmitterResponse {
}
