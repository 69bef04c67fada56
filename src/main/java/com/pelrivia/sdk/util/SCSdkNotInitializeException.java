package com.pelrivia.sdk.util;

/**
 * Thrown when a manager is started before the SDK has been initialised and started.
 */
public class SCSdkNotInitializeException extends Exception {

    public SCSdkNotInitializeException() {
        super("Pelrivia SDK is not initialised: call initSweepinConnectSdk and startSweepinConnectService first");
    }
}
