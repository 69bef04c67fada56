/*
 * Callback that receives either the list of retrieved partners or an error message string.
 */
package com.pelrivia.sdk.bridge;

import com.pelrivia.sdk.json.model.partner.Partner;

import java.util.List;

public interface OnRetrievePartnersListener {
    void onRetrievePartners(List<Partner> partners);
    void onRetrievePartnersError(String message);
}
