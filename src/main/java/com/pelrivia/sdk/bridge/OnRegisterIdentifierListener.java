/*
 * Callback that reports whether registering an identifier succeeded or failed, with no data.
 */
package com.pelrivia.sdk.bridge;

public interface OnRegisterIdentifierListener {
    void onRegisterIdentierSuccess();
    void onErrorRegisteringIdentifier();
}
