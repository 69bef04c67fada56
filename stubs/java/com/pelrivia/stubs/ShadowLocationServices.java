/*
 * STAND-IN: a Robolectric shadow standing in for the device's Google Play services location (fused
 * locations and geofences), which these machines lack: under Robolectric the real clients only
 * answer with failed tasks. Use it with @Config(shadows = ShadowLocationServices.class). Its
 * clients do what the SDK calls: a location a run gives to deliver reaches each registered
 * LocationCallback on its looper and becomes the last location; added geofences are recorded with
 * their PendingIntent, and enter fires that intent with the extras GeofencingEvent.fromIntent
 * reads. Any other client method throws UnsupportedOperationException. State starts empty for each
 * Application.
 */
package com.pelrivia.stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    private static Application owner;
    private static Location lastLocation;
    private static LocationRequest request;
    private static final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();
    private static final List<Geofence> geofences = new ArrayList<>();
    private static PendingIntent geofenceIntent;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(FusedLocationProviderClient.class);
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return client(GeofencingClient.class);
    }

    private static <T> T client(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> call(method, args == null ? new Object[0] : args)));
    }

    private static synchronized Object call(Method method, Object[] args) {
        state();
        switch (method.getName() + args.length) {
            case "getLastLocation0":
                return Tasks.forResult(lastLocation);
            case "requestLocationUpdates3":
                if (args[1] instanceof LocationCallback) {
                    request = (LocationRequest) args[0];
                    callbacks.put((LocationCallback) args[1], (Looper) args[2]);
                    return Tasks.forResult(null);
                }
                break;
            case "removeLocationUpdates1":
                if (args[0] instanceof LocationCallback) {
                    callbacks.remove(args[0]);
                    return Tasks.forResult(null);
                }
                break;
            case "addGeofences2":
                geofences.addAll(((GeofencingRequest) args[0]).getGeofences());
                geofenceIntent = (PendingIntent) args[1];
                return Tasks.forResult(null);
            case "removeGeofences1":
                if (args[0] instanceof List) {
                    geofences.removeIf(g -> ((List<?>) args[0]).contains(g.getRequestId()));
                    return Tasks.forResult(null);
                }
                break;
            default:
        }
        throw new UnsupportedOperationException(method.toString());
    }

    private static void state() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            lastLocation = null;
            request = null;
            callbacks.clear();
            geofences.clear();
            geofenceIntent = null;
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The device gets a fix: it becomes the last location and each callback receives it. */
    public static synchronized void deliver(double latitude, double longitude) {
        state();
        lastLocation = location(latitude, longitude);
        LocationResult result = LocationResult.create(Collections.singletonList(lastLocation));
        for (Map.Entry<LocationCallback, Looper> e : callbacks.entrySet()) {
            new Handler(e.getValue()).post(() -> e.getKey().onLocationResult(result));
        }
    }

    /** The device enters the geofence: its centre becomes the last location, its intent fires. */
    public static void enter(String requestId) throws PendingIntent.CanceledException {
        Geofence fence = null;
        for (Geofence g : geofences()) {
            fence = g.getRequestId().equals(requestId) ? g : fence;
        }
        lastLocation = location(fence.getLatitude(), fence.getLongitude());
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();
        Intent extras = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", lastLocation);
        geofenceIntent.send(owner, 0, extras);
    }

    public static synchronized List<Geofence> geofences() {
        state();
        return new ArrayList<>(geofences);
    }

    /** The request of the last requestLocationUpdates, or null when no callback is registered. */
    public static synchronized LocationRequest request() {
        state();
        return callbacks.isEmpty() ? null : request;
    }
}
