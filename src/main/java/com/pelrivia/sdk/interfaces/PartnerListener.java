/*
 * Callback delivering a BasePartner result, or an error without details.
 */
package com.pelrivia.sdk.interfaces;

import com.pelrivia.sdk.json.model.partner.BasePartner;

public interface PartnerListener {
    void onPartner(BasePartner basePartner);
    void onPartnerError();
}
