package com.pelrivia.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.pelrivia.sdk.interfaces.CampaignListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by the SDK: the host app's credentials, request metadata, text and scheduling.
 */
public final class PelriviaUtils {

    /**
     * Names of the meta-data entries that the host app declares in its manifest's application tag.
     */
    public static final String META_APP_ID = "com.pelrivia.sdk.APP_ID";
    public static final String META_APP_SECRET = "com.pelrivia.sdk.APP_SECRET";

    private PelriviaUtils() {
    }

    public static String getAppId(Context context) {
        return readMetaData(context, META_APP_ID);
    }

    public static String getAppSecret(Context context) {
        return readMetaData(context, META_APP_SECRET);
    }

    /**
     * Returns "" when the host app does not declare the entry.
     */
    private static String readMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData != null ? metaData.get(name) : null;
            return value != null ? String.valueOf(value) : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
    }

    public static String stripHtml(String html) {
        if (html == null) {
            return "";
        }
        return Html.fromHtml(html).toString().trim();
    }

    /**
     * Asks the server to reset the user's stamps of a loyalty campaign; the refreshed campaign
     * reaches the listener.
     */
    public static void registerEventListener(CampaignListener listener, int campaignId) {
        ApiClient.getInstance().refreshLoyaltyCampaign(listener, campaignId);
    }

    /**
     * Runs PelriviaWorker every 15 minutes (the shortest period WorkManager allows); scheduling
     * again keeps the existing work.
     */
    public static void schedulePeriodicWork(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PelriviaWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("prxsc_periodic_worker",
                ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
