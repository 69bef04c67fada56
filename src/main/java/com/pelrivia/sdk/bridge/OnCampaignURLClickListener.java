package com.pelrivia.sdk.bridge;

public interface OnCampaignURLClickListener {
    /**
     * Returns true when the host consumed the URL, so the SDK opens nothing itself.
     */
    boolean onCampaignURLCLick(String url);
}
