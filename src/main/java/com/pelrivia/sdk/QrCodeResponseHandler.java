/*
 * Turns a QR code link into a transmitter lookup through ApiClient, started by the constructor,
 * and acts on the answer. The campaigns found are shown at once through
 * CampaignNotifier.showCampaignsNow. An answer without transmitters, or a failed request, goes to
 * the listener registered in PelriviaConfig when there is one. Without that listener, an empty
 * answer opens EmptyCampaignActivity and a failure does nothing.
 */
package com.pelrivia.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelrivia.sdk.activities.EmptyCampaignActivity;
import com.pelrivia.sdk.interfaces.TransmitterStateListener;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;

class QrCodeResponseHandler implements TransmitterStateListener {

    private CampaignNotifier campaignManager;
    private Context context;

    QrCodeResponseHandler(Context context, Uri data) {
        this.context = context;

        campaignManager = CampaignNotifier.getInstance();

        String urlString = data.toString();
        // the transmitter id and coordinates are taken from the last path segments
        String[] segments = urlString.split("\\/");
        int len = segments.length;
        // The id, latitude and longitude are the fourth-, third- and second-to-last segments; a
        // link with four or fewer segments sends no request.
        if (len > 4) {
            String transmitterId = segments[len - 4];
            String latitude = segments[len - 3];
            String longitude = segments[len - 2];

            ApiClient apiClient = ApiClient.getInstance();
            apiClient.fetchQrTransmitter(this, transmitterId, latitude, longitude);
        }
    }

    @Override
    public void onTransmitterUpdate(Transmitter transmitter) {
        for (Campaign campaign : transmitter.getCampaigns()) {
            // Each campaign is given the transmitter's first point of interest before display.
            campaign.setPoi(transmitter.getPoi().get(0));
        }

        campaignManager.showCampaignsNow(transmitter.getCampaigns(),
                null, String.valueOf(transmitter.getId()));

    }

    @Override
    public void onTransmitterLost() {
        if (PelriviaConfig.getOnResponseFromQrScanListener() != null) {
            PelriviaConfig.getOnResponseFromQrScanListener().onNoCampaignOnQrCodeResponse();
        } else {
            Intent intent = new Intent(context, EmptyCampaignActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("from_qr_manager", true);

            context.startActivity(intent);
        }
    }

    @Override
    public void onTransmitterDone() {
        if (PelriviaConfig.getOnResponseFromQrScanListener() != null) {
            PelriviaConfig.getOnResponseFromQrScanListener().onErrorOnQrCodeResponse();
        }
    }
}
