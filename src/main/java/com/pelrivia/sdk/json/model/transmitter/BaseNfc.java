package com.pelrivia.sdk.json.model.transmitter;

import androidx.annotation.Keep;

/**
 * Answer of an NFC tag lookup: same shape as BaseTransmitterResponse.
 */
@Keep
public class BaseNfc extends BaseTransmitterResponse {
}
