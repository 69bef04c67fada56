/*
 * Callback handed a campaign's identifier string, as SimpleNotificationDialog does when the user
 * opens it.
 */
package com.pelrivia.sdk.bridge;

public interface OnCatchIdentifierListener {
    void onCatchIdentifier(String identifier);
}
