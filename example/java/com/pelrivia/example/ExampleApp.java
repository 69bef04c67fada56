package com.pelrivia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.PelriviaUtils;
import com.pelrivia.sdk.util.ApiConfig;
import com.pelrivia.stubs.StubServer;

/** The example host app's Application: it does a host's part and lets the SDK do the rest. */
public class ExampleApp extends Application {
    /** Where the SDK's backend is (ExampleRun sets it to the stand-in server of stubs/). */
    public static final String API_URL_PROPERTY = "pelrivia.api.url";

    @Override
    public void onCreate() {
        super.onCreate();
        hostManifest();
        // On a device the manifest's androidx.startup initialises WorkManager.
        WorkManager.initialize(this, new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
        String url = System.getProperty(API_URL_PROPERTY);
        if (url != null) {
            ApiConfig.API_URL = url;
            ApiConfig.BASE_URL = url;
        }
        PelriviaConfig.getInstance().initSweepinConnectSdk(this);
        PelriviaConfig.getInstance().setMainActivity(MainActivity.class);
    }

    /**
     * A host declares its app id and secret as meta-data in its AndroidManifest.xml. Robolectric runs
     * with the SDK's merged manifest, so the example puts them into its package info here.
     */
    private void hostManifest() {
        Bundle metaData = new Bundle();
        metaData.putString(PelriviaUtils.META_APP_ID, StubServer.DEMO_APP_ID);
        metaData.putString(PelriviaUtils.META_APP_SECRET, StubServer.DEMO_APP_SECRET);
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData = metaData;
    }
}
