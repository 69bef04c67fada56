package com.pelrivia.sdk.fragment;

import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.util.SharedCampaign;

/**
 * Fields are not saved in instance state, so a recreated fragment starts with a null
 * SharedCampaign until it is set again.
 */
public class ShareFragment extends Fragment {
    private SharedCampaign sharedCampaign;

    public SharedCampaign getSharedCampaign() {
        return sharedCampaign;
    }

    public void setSharedCampaign(SharedCampaign sharedCampaign) {
        this.sharedCampaign = sharedCampaign;
    }
}
