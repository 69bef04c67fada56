package com.pelrivia.sdk.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pelrivia.sdk.BaseCampaignActivity;
import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.fragment.dialog.SimpleNotificationDialog;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

/**
 * Screen of a "simple-notification" campaign: a message, and an identifier (deep link) for the host
 * app. It shows SimpleNotificationDialog over a translucent window. A campaign opened from its
 * notification, or any campaign while the dialog before deep links is disabled, hands its
 * identifier over at once and shows nothing.
 */
public class SimpleNotificationActivity extends BaseCampaignActivity implements SimpleNotificationDialog.OnCloseListener {

    private static final String DIALOG_TAG = "simplePush";

    private Campaign campaign;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ScreenSupport.applyDefaultTheme(this, R.style.PelriviaTheme_Translucent);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getCampaigns() == null || getCampaigns().isEmpty()) {
            finish();
            return;
        }
        campaign = getCampaigns().get(0);

        // After recreation the fragment manager shows the dialog again itself.
        if (savedInstanceState != null) {
            return;
        }
        boolean hasIdentifier = campaign.getIdentifier() != null && !campaign.getIdentifier().isEmpty();
        if (hasIdentifier && isAnimByPush()) {
            // Tapped in the notification tray: the host app comes up and takes the identifier.
            ScreenSupport.startHost(this);
            SimpleNotificationDialog.handOverIdentifier(campaign);
            onSimpleNotificationClosed();
        } else if (hasIdentifier && !PelriviaConfig.getInstance().isDialogBeforeDeepLinkEnabled()) {
            SimpleNotificationDialog.handOverIdentifier(campaign);
            onSimpleNotificationClosed();
        } else {
            SimpleNotificationDialog.newInstance(isMultiCampaign(), getCampaigns())
                    .show(getSupportFragmentManager(), DIALOG_TAG);
        }
    }

    @Override
    public void onSimpleNotificationClosed() {
        reportDismiss();
        dispatchCampaign(campaign);
        setResult(RESULT_OK, ScreenSupport.closedCampaignResult(campaign));
        ScreenSupport.returnToHost(this);
        finish();
    }
}
