package com.pelrivia.sdk.json.model.loyalty;

import androidx.annotation.Keep;

import com.pelrivia.sdk.json.model.animation.AnimationData;

/**
 * Answer of a loyalty refresh: the refreshed campaign is the first of data.campaigns.
 */
@Keep
public class BaseLoyalty extends AnimationData {
}
