/*
 * Handles the confirm button of the loyalty refresh dialog. It shows the owning fragment's
 * spinner, passes that fragment and its campaign id to PelriviaUtils.registerEventListener, then
 * dismisses the dialog.
 */
package com.pelrivia.sdk.fragment.template;

import android.app.AlertDialog;
import android.view.View;

import com.pelrivia.sdk.PelriviaUtils;

class ConfirmRefreshClickListener implements View.OnClickListener {
    final AlertDialog dialog;
    final RefreshDialogListener listener;

    ConfirmRefreshClickListener(RefreshDialogListener pListener, AlertDialog pDialog) {
        listener = pListener;
        dialog = pDialog;
    }

    @Override
    public void onClick(View v) {
        listener.fragment.spinner.setVisibility(View.VISIBLE);
        PelriviaUtils.registerEventListener(listener.fragment, listener.fragment.campaign.getId());
        dialog.dismiss();
    }
}
