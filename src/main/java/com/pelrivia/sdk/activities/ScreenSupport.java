package com.pelrivia.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.R;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

/**
 * What the campaign screens of this package share: the campaign toolbar, the template fragment's
 * argument and the web page of a campaign link; and the templates' intent for a link that is no
 * web link.
 */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    /**
     * Title and colours come from the campaign's top bar; the close icon runs the activity's back
     * handling.
     */
    static void styleToolbar(final Activity activity, Toolbar toolbar, Campaign campaign) {
        toolbar.setTitle(campaign.getTopbarTitle());
        int fontColor = Color.parseColor(campaign.getTopbarFontColor());
        toolbar.setTitleTextColor(fontColor);
        toolbar.setBackgroundColor(Color.parseColor(campaign.getTopbarBackgroundColor()));
        Drawable closeIcon = ContextCompat.getDrawable(activity, R.drawable.ic_clear).mutate();
        closeIcon.setColorFilter(new PorterDuffColorFilter(fontColor, PorterDuff.Mode.MULTIPLY));
        toolbar.setNavigationIcon(closeIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * The template fragments read the campaign they show from the "campaign" argument.
     */
    public static Fragment withCampaign(Fragment fragment, Campaign campaign) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("campaign", campaign);
        fragment.setArguments(arguments);
        return fragment;
    }

    static void openUrl(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        activity.startActivity(intent);
    }

    /**
     * A bare number is dialled; a link with its own scheme (tel:, mailto:...) is opened as it is.
     */
    public static Intent linkIntent(String url) {
        Uri link = Uri.parse(url);
        Intent intent = new Intent(link.getScheme() == null || link.getScheme().equals("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW);
        intent.setData(link.getScheme() == null ? Uri.parse("tel:" + url) : link);
        return intent;
    }
}
