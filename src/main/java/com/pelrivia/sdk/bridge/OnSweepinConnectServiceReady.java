/*
 * Callback with a single no-argument signal that a service is ready.
 */
package com.pelrivia.sdk.bridge;

public interface OnSweepinConnectServiceReady {
    void onSweepinConnectServiceReady();
}
