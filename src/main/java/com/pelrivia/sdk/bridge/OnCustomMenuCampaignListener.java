/*
 * Callback handed an Android Menu object for the host to customise.
 */
package com.pelrivia.sdk.bridge;

import android.view.Menu;

public interface OnCustomMenuCampaignListener {
    void customizeMenu(Menu menu);
}
