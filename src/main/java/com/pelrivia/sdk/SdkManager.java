/*
 * Wires the SDK together. init stores the application, initializes ApiClient once, creates the
 * notification channel, prepares CampaignNotifier, registers lifecycle callbacks and schedules
 * periodic work; it must precede every other method, because getContext reads the stored
 * application. startSdk then starts location tracking and the beacon service when fine-location
 * permission is granted and their preferences allow it. The lifecycle callbacks keep inForeground
 * current and forward each resumed activity to CampaignNotifier. The ActionListener methods start
 * the tracker or the beacon service again on request.
 */
package com.pelrivia.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.pelrivia.sdk.interfaces.ActionListener;
import com.pelrivia.sdk.util.SdkPreferences;

import java.lang.ref.WeakReference;

/**
 * SDK controller
 */
class SdkManager implements ActionListener {
    private static final SdkManager instance = new SdkManager();
    /**
     * Only resume and pause do work: resume marks the app as in the foreground and passes the
     * activity to CampaignNotifier, and pause clears the flag. campaignManager is set in init
     * before these callbacks are registered.
     */
    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                inForeground = true;
                campaignManager.onActivityChanged(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                inForeground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
    };
    private WeakReference<Application> applicationRef;
    /**
     * Null until startLocationTrackerIfEnabled first assigns it; the other location methods do
     * nothing while it is null.
     */
    private GeofenceLocationTracker locationTracker;
    private CampaignNotifier campaignManager;
    /**
     * Written by the lifecycle callbacks and read by isInForeground; it is false between a pause
     * and the next resume.
     */
    private boolean inForeground = false;

    static SdkManager getInstance() {
        return instance;
    }

    /**
     * Starts the location tracker once, if it is enabled in the preferences
     */
    private void startLocationTrackerIfEnabled() {
        if (SdkPreferences.isStartLocationManager(getContext())) {
            // locationTracker is assigned only once. Later calls, such as from onStart, skip both
            // start and configureLocationRequest. isStarted avoids starting a tracker that is
            // already running.
            if (locationTracker == null) {
                locationTracker = GeofenceLocationTracker.getInstance();
                if (!locationTracker.isStarted()) {
                    locationTracker.start(new WeakReference<>(applicationRef.get().getApplicationContext()));
                }

                locationTracker.configureLocationRequest();

            }
        }
    }

    private void startBeaconService() {
        // Starts PelriviaBeaconService only when the beacon preference is on; starting a service
        // that is already running sends it a new start request rather than creating a second
        // instance.
        if (SdkPreferences.isStartBeaconManager(getContext())) {
            Intent intent = new Intent(getContext(), PelriviaBeaconService.class);
            getContext().startService(intent);
        }
    }


    // Create notification channel for Android Oreo
    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions nothing is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Beacon Service";
            String channelId = "prx_beacon_service";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(getContext(), R.color.design_default_color_primary));
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{500, 500});
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Dereferences the application stored by init, so it requires init to have run.
     */
    Context getContext() {
        return applicationRef.get().getApplicationContext();
    }

    void init(Application application) {
        applicationRef = new WeakReference<>(application);
        // The flag check keeps a repeated init from rebuilding ApiClient's service; ApiClient
        // receives the application context, not an activity.
        if (!ApiClient.getInstance().isInitialized()) {
            ApiClient.getInstance().init(getContext());
        }

        // For Android Oreo
        createNotificationChannel();

        campaignManager = CampaignNotifier.getInstance();

        campaignManager.init(getContext());

        // register activity callbacks to track app visibility state
        applicationRef.get().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        PelriviaUtils.schedulePeriodicWork(getContext());
    }

    void startSdk() {
        // Registering this object lets PelriviaConfig call onStart and onStop here.
        PelriviaConfig.setManagersCallback(this);
        // Without fine-location permission neither the tracker nor the beacon service starts, yet
        // the ready callback below still fires.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationTrackerIfEnabled();
            startBeaconService();
        }

        if (PelriviaConfig.getOnSweepinConnectServiceReady() != null) {
            PelriviaConfig.getOnSweepinConnectServiceReady().onSweepinConnectServiceReady();
        }
    }

    void restartLocationUpdates() {
        if (locationTracker != null) {
            locationTracker.restartUpdates();
        }
    }

    void setLocationPriority(int priority) {
        if (locationTracker != null) {
            locationTracker.setPriority(priority);
        }
    }

    // ActionListener
    @Override
    public void onStart() {
        // Goes through startLocationTrackerIfEnabled, so it starts nothing once a tracker is
        // already held.
        startLocationTrackerIfEnabled();
    }

    @Override
    public void onStop() {
        // Starts the beacon service again, subject to the same preference check.
        startBeaconService();
    }

    /**
     * Stops updates but keeps locationTracker set, so startLocationTrackerIfEnabled will not start
     * it again.
     */
    void stopLocationUpdates() {
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
    }

    /**
     * Reflects the last resume or pause, so it is true only while an activity is resumed.
     */
    boolean isInForeground() {
        return inForeground;
    }
}
