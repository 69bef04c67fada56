package com.pelrivia.sdk.json.model.feed;

import androidx.annotation.Keep;

import com.pelrivia.sdk.json.model.partner.BasePartner;

/**
 * Answer of the partners feed: same shape as BasePartner, partners under data.partners.
 */
@Keep
public class BaseFeed extends BasePartner {
}
