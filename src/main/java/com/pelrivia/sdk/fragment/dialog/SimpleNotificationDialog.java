package com.pelrivia.sdk.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.PelriviaUtils;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a "simple-notification" campaign: its title and text. A campaign with an identifier (a deep
 * link into the host app) offers to open it, which hands the identifier to the
 * OnCatchIdentifierListener. Outside a list the campaign is the first one given; in a list it is the
 * one the host posted sticky on the EventBus when its row was clicked.
 */
public class SimpleNotificationDialog extends DialogFragment {

    /**
     * A host implementing this is told when the user is done with the dialog (a button, back or a
     * touch outside). Other hosts are finished then, unless the dialog sits over a list.
     */
    public interface OnCloseListener {
        void onSimpleNotificationClosed();
    }

    private static final String ARG_MULTIPLE = "is_multiple";
    private static final String ARG_CAMPAIGNS = "campaigns";

    private boolean multiple;
    private Campaign campaign;

    public static SimpleNotificationDialog newInstance(boolean isMultiple, List<Campaign> campaigns) {
        SimpleNotificationDialog dialog = new SimpleNotificationDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_MULTIPLE, isMultiple);
        arguments.putParcelableArrayList(ARG_CAMPAIGNS, campaigns != null ? new ArrayList<>(campaigns) : new ArrayList<Campaign>());
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Hands the campaign's identifier to the registered OnCatchIdentifierListener. Returns false
     * when there is no identifier or no listener.
     */
    public static boolean handOverIdentifier(Campaign campaign) {
        if (campaign == null || campaign.getIdentifier() == null || campaign.getIdentifier().isEmpty()
                || PelriviaConfig.getOnCatchIdentifierListener() == null) {
            return false;
        }
        PelriviaConfig.getOnCatchIdentifierListener().onCatchIdentifier(campaign.getIdentifier());
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiple = getArguments().getBoolean(ARG_MULTIPLE, false);
        List<Campaign> campaigns = getArguments().getParcelableArrayList(ARG_CAMPAIGNS);
        campaign = pickCampaign(campaigns);
    }

    private Campaign pickCampaign(List<Campaign> campaigns) {
        if (campaigns == null || campaigns.isEmpty()) {
            return null;
        }
        if (multiple) {
            Campaign clicked = EventBus.getDefault().getStickyEvent(Campaign.class);
            if (clicked != null) {
                for (Campaign candidate : campaigns) {
                    if (candidate.getId() == clicked.getId()) {
                        return candidate;
                    }
                }
            }
        }
        return campaigns.get(0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (campaign == null) {
            return builder.setPositiveButton(R.string.prxsc_scr_ok, closeClick()).create();
        }

        if (campaign.getTitle() != null && !campaign.getTitle().isEmpty()) {
            builder.setTitle(PelriviaUtils.stripHtml(campaign.getTitle()));
        }
        if (campaign.getContentText() != null && !campaign.getContentText().isEmpty()) {
            builder.setMessage(HtmlCompat.fromHtml(campaign.getContentText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        boolean hasIdentifier = campaign.getIdentifier() != null && !campaign.getIdentifier().isEmpty();
        if (hasIdentifier && PelriviaConfig.getOnCatchIdentifierListener() != null) {
            builder.setPositiveButton(R.string.prxsc_scr_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handOverIdentifier(campaign);
                    notifyClosed();
                }
            });
            builder.setNegativeButton(R.string.prxsc_scr_close, closeClick());
        } else {
            builder.setPositiveButton(R.string.prxsc_scr_ok, closeClick());
        }
        return builder.create();
    }

    private DialogInterface.OnClickListener closeClick() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyClosed();
            }
        };
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyClosed();
    }

    /**
     * Runs only on a user's answer, not on the dismiss a rotation causes.
     */
    private void notifyClosed() {
        Context host = getActivity();
        if (host instanceof OnCloseListener) {
            ((OnCloseListener) host).onSimpleNotificationClosed();
        } else if (!multiple && getActivity() != null) {
            getActivity().finish();
        }
    }
}
