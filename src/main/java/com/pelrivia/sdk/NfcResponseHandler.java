/*
 * Turns an NFC link into a transmitter lookup and acts on the answer; the constructor itself
 * starts the request through ApiClient, which replies through one of the three TransmitterListener
 * methods. The campaigns found are passed to CampaignNotifier with their transmitter's id. An
 * answer without transmitters opens EmptyCampaignActivity, and a failed request does nothing.
 */
package com.pelrivia.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelrivia.sdk.activities.EmptyCampaignActivity;
import com.pelrivia.sdk.interfaces.TransmitterListener;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;

final class NfcResponseHandler implements TransmitterListener {

    private CampaignNotifier campaignManager;
    private Context context;

    NfcResponseHandler(Context context, Uri data) {
        this.context = context;

        campaignManager = CampaignNotifier.getInstance();

        String urlString = data.toString();
        // the transmitter id and coordinates are taken from the last path segments
        String[] segments = urlString.split("\\/");
        int len = segments.length;
        // The id and coordinates are the fourth-, third- and second-to-last segments. For
        // ".../42/48.8/2.3/x" that gives 42, 48.8 and 2.3, and a link with four or fewer segments
        // sends no request.
        if (len > 4) {
            String transmitterId = segments[len - 4];
            String latitude = segments[len - 3];
            String longitude = segments[len - 2];

            ApiClient apiClient = ApiClient.getInstance();
            apiClient.fetchNfcTransmitter(this, transmitterId, latitude, longitude);
        }
    }

    @Override
    public void onTransmitter(Transmitter transmitter) {
        for (Campaign campaign : transmitter.getCampaigns()) {
            // Each campaign is given the transmitter's first point of interest before display.
            campaign.setPoi(transmitter.getPoi().get(0));
        }
        campaignManager.showCampaigns(transmitter.getCampaigns(),
                null,
                String.valueOf(transmitter.getId()));
    }

    @Override
    public void onTransmitterError() {
        Intent intent = new Intent(context, EmptyCampaignActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from_nfc_manager", true);

        context.startActivity(intent);
    }

    @Override
    public void onTransmitterRefresh() {
    }
}
