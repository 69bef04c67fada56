package com.pelrivia.sdk.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pelrivia.sdk.BaseCampaignActivity;
import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.fragment.dialog.SimpleNotificationDialog;

/**
 * Screen of a "simple-notification" campaign: a message, and an identifier (deep link) for the host
 * app. It shows SimpleNotificationDialog over a translucent window; while the dialog before deep
 * links is disabled, the identifier goes to the host at once and nothing shows.
 */
public class SimpleNotificationActivity extends BaseCampaignActivity implements SimpleNotificationDialog.OnCloseListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PelriviaConfig.getInstance().isDialogBeforeDeepLinkEnabled()) {
            SimpleNotificationDialog.handOverIdentifier(getCampaigns().get(0));
            onSimpleNotificationClosed();
        } else if (savedInstanceState == null) {
            // After recreation the fragment manager shows the dialog again itself.
            SimpleNotificationDialog.newInstance(false, getCampaigns())
                    .show(getSupportFragmentManager(), "simplePush");
        }
    }

    @Override
    public void onSimpleNotificationClosed() {
        reportDismiss();
        dispatchCampaign(getCampaigns().get(0));
        finish();
    }
}
