/*
 * Callback told whether location access was granted or denied, carrying no data.
 */
package com.pelrivia.sdk.bridge;

public interface OnAccessLocationListener {
    void onAccessLocationGranted();
    void onAccessLocationDenied();
}
