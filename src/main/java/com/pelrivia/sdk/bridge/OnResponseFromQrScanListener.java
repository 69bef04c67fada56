/*
 * Callback for two QR scan outcomes: no campaign in the answer, or an error.
 */
package com.pelrivia.sdk.bridge;

public interface OnResponseFromQrScanListener {
    void onNoCampaignOnQrCodeResponse();
    void onErrorOnQrCodeResponse();
}
