package com.pelrivia.sdk.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
 * OnCatchIdentifierListener (else to the deprecated OnHandleSimpleAnimationListener) and brings up
 * the host's main (or current) activity. Outside a list the campaign is the first one given; in a
 * list it is the one the host posted sticky on the EventBus when its row was clicked.
 */
public class SimpleNotificationDialog extends DialogFragment {

    /**
     * A host implementing this is told when the user is done with the dialog (a button, back or a
     * touch outside). Other hosts are finished then, unless the dialog sits over a list.
     */
    public interface OnCloseListener {
        void onSimpleNotificationClosed();
    }

    private boolean multiple;
    private Campaign campaign;

    public static SimpleNotificationDialog newInstance(boolean isMultiple, List<Campaign> campaigns) {
        SimpleNotificationDialog dialog = new SimpleNotificationDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean("is_multiple", isMultiple);
        arguments.putParcelableArrayList("campaigns", new ArrayList<>(campaigns));
        dialog.setArguments(arguments);
        return dialog;
    }

    public static void handOverIdentifier(Campaign campaign) {
        if (PelriviaConfig.getOnCatchIdentifierListener() != null) {
            PelriviaConfig.getOnCatchIdentifierListener().onCatchIdentifier(campaign.getIdentifier());
        } else if (PelriviaConfig.getOnHandleSimpleAnimationListener() != null) {
            PelriviaConfig.getOnHandleSimpleAnimationListener().onHandleIdentifier(campaign.getIdentifier());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiple = getArguments().getBoolean("is_multiple");
        List<Campaign> campaigns = getArguments().getParcelableArrayList("campaigns");
        campaign = campaigns.get(0);
        Campaign clicked = EventBus.getDefault().getStickyEvent(Campaign.class);
        if (multiple && campaigns.contains(clicked)) {
            campaign = campaigns.get(campaigns.indexOf(clicked));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(PelriviaUtils.stripHtml(campaign.getTitle()));
        if (campaign.getContentText() != null) {
            builder.setMessage(HtmlCompat.fromHtml(campaign.getContentText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        if (campaign.getIdentifier() != null && !campaign.getIdentifier().isEmpty()) {
            builder.setPositiveButton(R.string.prxsc_scr_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handOverIdentifier(campaign);
                    openHost();
                    notifyClosed();
                }
            });
            builder.setNegativeButton(R.string.prxsc_scr_close, closeClick());
        } else {
            builder.setPositiveButton(R.string.prxsc_scr_ok, closeClick());
        }
        return builder.create();
    }

    /**
     * In current-activity mode the registered activity is brought to the front, otherwise the main
     * activity is started.
     */
    private void openHost() {
        boolean current = PelriviaConfig.getInstance().isUsingCurrentActivity();
        try {
            Intent intent = new Intent(getActivity(), Class.forName(current
                    ? PelriviaConfig.getInstance().getCurrentActivity() : PelriviaConfig.getMainActivity(getActivity())));
            if (current) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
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
        Activity host = getActivity();
        if (host instanceof OnCloseListener) {
            ((OnCloseListener) host).onSimpleNotificationClosed();
        } else if (!multiple) {
            host.finish();
        }
    }
}
