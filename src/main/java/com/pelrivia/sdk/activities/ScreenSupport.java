package com.pelrivia.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

/**
 * What the campaign screens of this package share: their theme when the manifest gives none, the
 * campaign toolbar, the web page of a campaign link and the way back to the host app.
 */
final class ScreenSupport {

    /**
     * Key of the campaign id a closed screen hands back to MultiCampaignsActivity.
     */
    static final String EXTRA_CAMPAIGN_ID = "campaign_id";

    private ScreenSupport() {
    }

    /**
     * The screens extend AppCompatActivity, which needs an AppCompat theme. The manifest's theme
     * wins; the given one is applied only when neither the activity nor the application declares
     * one. Must run before super.onCreate.
     */
    static void applyDefaultTheme(Activity activity, int themeRes) {
        try {
            if (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource() == 0) {
                activity.setTheme(themeRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            activity.setTheme(themeRes);
        }
    }

    /**
     * Title and colours come from the campaign's top bar. Colours that parseColor rejects keep the
     * layout's defaults. The close icon runs the activity's back handling.
     */
    static void styleToolbar(final Activity activity, Toolbar toolbar, Campaign campaign) {
        toolbar.setTitle(campaign.getTopbarTitle() != null ? campaign.getTopbarTitle() : "");
        int fontColor = parseColor(campaign.getTopbarFontColor(), Color.BLACK);
        toolbar.setTitleTextColor(fontColor);
        toolbar.setBackgroundColor(parseColor(campaign.getTopbarBackgroundColor(), Color.WHITE));
        Drawable closeIcon = ContextCompat.getDrawable(activity, R.drawable.ic_clear);
        if (closeIcon != null) {
            closeIcon = closeIcon.mutate();
            closeIcon.setColorFilter(new PorterDuffColorFilter(fontColor, PorterDuff.Mode.MULTIPLY));
            toolbar.setNavigationIcon(closeIcon);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    static int parseColor(String color, int defaultColor) {
        if (color == null || color.isEmpty()) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    static void openUrl(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        activity.startActivity(intent);
    }

    /**
     * A screen started from a notification may be alone in its task: closing it then brings up the
     * host app, as startHost does. Inside the app's task the screen below shows again by itself.
     */
    static void returnToHost(Activity activity) {
        if (activity.isTaskRoot()) {
            startHost(activity);
        }
    }

    /**
     * In current-activity mode the registered activity is brought to the front, otherwise the main
     * activity is started. A class name that cannot be resolved starts nothing.
     */
    static void startHost(Activity activity) {
        boolean current = PelriviaConfig.getInstance().isUsingCurrentActivity();
        String className = current ? PelriviaConfig.getInstance().getCurrentActivity()
                : PelriviaConfig.getMainActivity(activity);
        if (className == null || className.isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(activity, Class.forName(className));
            if (current) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            activity.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result a campaign screen opened from MultiCampaignsActivity hands back on close.
     */
    static Intent closedCampaignResult(Campaign campaign) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CAMPAIGN_ID, campaign.getId());
        return data;
    }
}
