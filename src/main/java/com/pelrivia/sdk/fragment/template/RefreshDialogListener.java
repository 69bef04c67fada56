/*
 * On each click, builds and shows a confirmation dialog from the prxsc_refresh_loyalty_dialog
 * layout, taking the title, body and button labels from the fragment's string resources. The
 * positive button passes this listener and the dialog to ConfirmRefreshClickListener, which
 * reaches the fragment through the package-private field. The negative button only dismisses the
 * dialog.
 */
package com.pelrivia.sdk.fragment.template;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrivia.sdk.R;

class RefreshDialogListener implements View.OnClickListener {
    /**
     * Package-private so ConfirmRefreshClickListener can reach the fragment's spinner and
     * campaign.
     */
    final LoyaltyNotificationFragment fragment;

    RefreshDialogListener(LoyaltyNotificationFragment pFragment) {
        fragment = pFragment;
    }

    @Override
    public void onClick(View v) {
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        // Inflated without a parent because AlertDialog.setView attaches it. As a result, layout
        // parameters on the root element of the layout are not applied.
        View layout = inflater.inflate(R.layout.prxsc_refresh_loyalty_dialog, null);

        final AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity()).create();
        dialog.setView(layout);

        TextView title = (TextView) layout.findViewById(R.id.title_dialog);
        title.setText(fragment.getString(R.string.prxsc_loyalty_confirm_refresh_title));

        TextView content = (TextView) layout.findViewById(R.id.content_dialog);
        content.setText(fragment.getString(R.string.prxsc_loyalty_confirm_refresh_content));

        Button choicePositive = (Button) layout.findViewById(R.id.choice_positive);
        choicePositive.setText(fragment.getString(R.string.prxsc_agree));
        choicePositive.setOnClickListener(new ConfirmRefreshClickListener(this, dialog));

        Button choiceNegative = (Button) layout.findViewById(R.id.choice_negative);
        choiceNegative.setText(fragment.getString(R.string.prxsc_disagree));
        choiceNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
