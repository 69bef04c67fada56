/*
 * Tracks the device's location and turns each fix into a partner lookup around that point, with 30
 * passed as the range. It then splits the returned points of interest into those close enough to
 * show campaigns now and those to watch with geofences. start must run first, because it sets the
 * context reference and the API client that every other method uses; configureLocationRequest then
 * builds the request and subscribes. Fixes arrive either through the location callback
 * (asynchronous fetch) or through handleLocation (synchronous fetch, then a post to the main
 * thread). Both paths end in processPartners, which notifies campaigns, switches the foreground
 * service through intent actions and re-registers up to ten enter geofences.
 */
package com.pelrivia.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pelrivia.sdk.interfaces.PartnerListener;
import com.pelrivia.sdk.json.model.partner.BasePartner;
import com.pelrivia.sdk.json.model.partner.Partner;
import com.pelrivia.sdk.json.model.partner.Poi;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;
import com.pelrivia.sdk.util.LogUtils;
import com.pelrivia.sdk.util.SdkPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance is used; all state below lives in it and is set up by start.
 */
class GeofenceLocationTracker {
    private static final String tag = LogUtils.formatTag(GeofenceLocationTracker.class);


    private WeakReference<Context> contextRef;
    /**
     * Built once by getGeofencePendingIntent and then reused, so every geofence registration
     * targets the same broadcast.
     */
    private PendingIntent geofencePendingIntent;

    /**
     * Stays null until configureLocationRequest runs; restartUpdates and setPriority do nothing
     * while it is null.
     */
    private LocationRequest locationRequest;
    private ApiClient apiClient;

    private CampaignLogger campaignLogger;
    private static final GeofenceLocationTracker instance = new GeofenceLocationTracker();

    /**
     * When true, out-of-range pois that carry campaigns are geofenced too; out-of-range pois with
     * transmitters are geofenced either way.
     */
    private boolean retainPois = true;
    private boolean started = false;

    /**
     * Each fix is stored as float latitude and longitude, then fetched against; a result without a
     * last location is ignored.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if(locationResult != null && locationResult.getLastLocation() != null) {

                SdkPreferences.setCurrentLocation(contextRef.get(), (float)locationResult.getLastLocation().getLatitude(), (float) locationResult.getLastLocation().getLongitude());
                fetchPartnersAt(locationResult.getLastLocation());
            }
        }
    };


    static GeofenceLocationTracker getInstance() {
        return instance;
    }

    /**
     * Needs locationRequest, which only configureLocationRequest sets; callbacks run on the
     * calling thread's looper.
     */
    private void requestLocationUpdates() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(contextRef.get());
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback,
                Looper.myLooper());
    }

    /**
     * On success the batch goes to processPartners; on error onFetchEmpty does nothing, so earlier
     * geofences and foreground state stay as they were.
     */
    private void fetchPartnersAt(Location location) {
        apiClient.fetchPartnersInRange(new PartnerListener() {
            @Override
            public void onPartner(BasePartner partners) {
                processPartners(partners);
            }

            @Override
            public void onPartnerError() {
                onFetchEmpty();
            }

        }, location.getLatitude(), location.getLongitude(), 30);

    }

    private void processPartners(BasePartner partners) {
        // With animation disabled the batch is dropped entirely: no campaigns, no foreground
        // change and no geofence refresh.
        if (SdkPreferences.isAnimationDisabled(contextRef.get())) return;

        if(campaignLogger != null) {
           campaignLogger.flushLogs();
        }


        if (partners != null && partners.getData() != null) {
            List<Partner> partnerList = partners.getData().getPartners();

            List<Campaign> campaigns = new ArrayList<>();
            List<Poi> geofences = new ArrayList<>();

            // These track which poi the campaigns came from. Example: a poi with id 7 gives
            // latestPoi 7 and hasMultiplePois false; a later poi with id 9 sets hasMultiplePois
            // true, and the label becomes "multiple_pois".
            boolean hasMultiplePois = false;
            int latestPoi = -1;
            boolean hasTransmitter = false;
            for (Partner partner : partnerList) {
                List<Poi> pois = partner.getPois();
                if (pois != null && !pois.isEmpty()) {
                    for (Poi poi : pois) {
                        // A poi counts as in range when its animation radius is at least its
                        // distance, e.g. radius 0.5 and distance 0.3.
                        if (poi.getAnimationRadius() >= poi.getDistance()) {

                            List<Transmitter> transmitters = poi.getTransmitters();

                            if (transmitters != null && !transmitters.isEmpty()) {
                                for (Transmitter transmitter : transmitters) {
                                    // Only a transmitter with at least one campaign sets
                                    // hasTransmitter; its animation is cached only when a logger
                                    // exists.
                                    if (transmitter.getCampaigns() != null && transmitter.getCampaigns().size() > 0) {
                                        hasTransmitter = true;
                                        if(campaignLogger != null) {
                                            campaignLogger.cacheAnimation(poi, transmitter);
                                        }
                                    }
                                }
                            }

                            List<Campaign> poiCampaigns = poi.getCampaigns();
                            if (poiCampaigns != null) {
                                // This stays false for the first poi with campaigns and becomes
                                // true for every later one.
                                hasMultiplePois = (latestPoi != -1);
                                latestPoi = poi.getId();

                                for (Campaign campaign : poiCampaigns) {
                                    // Each campaign carries its source poi so that the notifier
                                    // can tell where it came from.
                                    campaign.setPoi(poi);
                                }
                                campaigns.addAll(poiCampaigns);
                            }
                        } else if( (retainPois && poi.getCampaigns() != null && ! poi.getCampaigns().isEmpty()) ||
                                (poi.getTransmitters() != null && ! poi.getTransmitters().isEmpty())) {
                            geofences.add(poi);
                        }
                    }

                }
            }



            if (campaigns.size() > 0) {
                // The label is either "multiple_pois" or the single poi's id as text.
                String latestPoiValue = hasMultiplePois ? "multiple_pois" : String.valueOf(latestPoi);
                CampaignNotifier.getInstance().onCampaignsReceived(campaigns, latestPoiValue, null);
            }


            // The foreground state is re-evaluated on every processed batch; it stays on only
            // while some in-range transmitter has campaigns.
            if(hasTransmitter) {
                enterForeground();
            } else {
                exitForeground();
            }

            // This is called even with an empty list, so geofences from the previous batch are
            // removed.
            addGeofences(geofences);
        }
    }

    private void onFetchEmpty() {}


    /**
     * Acts only on API 26 and up; action 20 is sent only when the preference says the service is
     * not yet enabled.
     */
    private void enterForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(! SdkPreferences.isForegroundServiceEnabled(contextRef.get())) {
                Intent intent = new Intent(contextRef.get(), PelriviaBeaconService.class);
                intent.putExtra("action", 20);
                contextRef.get().startForegroundService(intent);
            }
        }
    }

    /**
     * Mirrors enterForeground with action 30, sent only while the service is marked enabled.
     */
    private void exitForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(SdkPreferences.isForegroundServiceEnabled(contextRef.get())) {
                Intent intent = new Intent(contextRef.get(), PelriviaBeaconService.class);
                intent.putExtra("action", 30);
                contextRef.get().startForegroundService(intent);
            }
        }
    }

    private void addGeofences(List<Poi> geofences) {
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(contextRef.get());
        // Removal comes first, so an empty list or a missing fine-location permission leaves no
        // geofences registered.
        removeGeofences(geofencingClient);
        if(geofences == null || geofences.isEmpty()) return;
        if (ActivityCompat.checkSelfPermission(contextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            List<Geofence> list = new ArrayList<>();

            List<Poi> pois = new ArrayList<>();
            // Only the first ten pois are kept, matching the ten fixed ids that removeGeofences
            // clears; ids are reused by list position.
            if(geofences.size() > 10) {
                pois.addAll(geofences.subList(0, 10));
            } else {
                pois.addAll(geofences);
            }




            for(int i=0; i<pois.size(); i++) {
                Poi poi = pois.get(i);
                // The radius is the animation radius times 1000, truncated, plus 100 m; e.g. 0.25
                // gives 250 + 100 = 350 m.
                list.add(new Geofence.Builder()
                        .setRequestId("geo_prxsc_"+i)
                        .setCircularRegion(
                                poi.getLatitude(),
                                poi.getLongitude(),
                                (int) (poi.getAnimationRadius() * 1000.0) + 100
                        )
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build());
            }

            LogUtils.logDebug(tag, "ADD GEOFENCES NOW");

            geofencingClient.addGeofences(buildGeofencingRequest(list), getGeofencePendingIntent());

        }
    }

    /**
     * Clears ids geo_prxsc_0 to geo_prxsc_9 by name, whether or not each one is registered.
     */
    private void removeGeofences(GeofencingClient geofencingClient) {
        List<String> geofenceList = new ArrayList<>();
        for(int i=0; i<10; i++) {
            geofenceList.add("geo_prxsc_"+i);
        }
        LogUtils.logDebug(tag, "GEOFENCES REMOVED");
        geofencingClient.removeGeofences(geofenceList);
    }

    private GeofencingRequest buildGeofencingRequest(List<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device that is already inside a region gets an enter event
        // as soon as it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {

        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(contextRef.get(), GeofenceBroadcastReceiver.class);
        // The extra lets the receiver tell that the broadcast came from this geofence path.
        intent.putExtra("prxsc_receiver_provider", 1);
        // From Android 12 a PendingIntent must state its mutability; Play services fills this one in.
        geofencePendingIntent = PendingIntent.getBroadcast(contextRef.get(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    boolean isStarted() {
        return started;
    }

    /**
     * started becomes true before setup finishes. The campaign logger is set only when SQLite is
     * enabled, and logging steps are skipped while it is null. The API client is initialised only
     * if it is not already.
     */
    void start(WeakReference<Context> context) {
        started = true;
        this.contextRef = context;

        if (SdkPreferences.isSqliteEnabled(contextRef.get())) {
            campaignLogger = CampaignLogger.getInstance();
        }

        apiClient = ApiClient.getInstance();

        if (!apiClient.isInitialized()) {
            apiClient.init(contextRef.get());
        }
    }

    /**
     * Balanced power, a 10 s interval, 1 s fastest, and only after 100 m of movement; it
     * subscribes immediately, so start must have run.
     */
    void configureLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setSmallestDisplacement(100f);

        requestLocationUpdates();

    }



    /**
     * Does nothing while the SDK reports the app in the foreground.
     */
    void handleLocation(Location location) {
        if(SdkManager.getInstance().isInForeground()) return;
        SdkPreferences.setCurrentLocation(contextRef.get(), (float) location.getLatitude(), (float) location.getLongitude());

        // The notifier is initialised here because this path can run before anything else has set
        // it up.
        if(! CampaignNotifier.getInstance().isInitialized()) {
            CampaignNotifier.getInstance().init(contextRef.get());
        }
        // This blocks the calling thread until the fetch returns; a null result is tolerated by
        // processPartners.
        final BasePartner partners = ApiClient.getInstance().fetchPartnersInRangeSync(location.getLatitude(), location.getLongitude(), 30);
        // Shown on the main thread: Glide loads campaign images only from there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                processPartners(partners);
            }
        });
    }


    /**
     * Unsubscribing before resubscribing keeps the callback from being registered twice.
     */
    void restartUpdates() {
        if(locationRequest != null) {
            stopLocationUpdates();
            requestLocationUpdates();
        }
    }

    /**
     * A new priority takes effect only through the resubscription below.
     */
    void setPriority(int priority) {
        if(locationRequest != null) {
            locationRequest.setPriority(priority);
            stopLocationUpdates();
            requestLocationUpdates();
        }
    }

    /**
     * Removal matches on the callback object, so it undoes requestLocationUpdates.
     */
    void stopLocationUpdates() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(contextRef.get());
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }




}
