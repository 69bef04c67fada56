/*
 * Callback given the Campaign behind a clicked animation, such as a list row.
 */
package com.pelrivia.sdk.bridge;

import com.pelrivia.sdk.json.model.transmitter.Campaign;

public interface OnAnimationListener {
    void onClickAnimation(Campaign campaign);
}
