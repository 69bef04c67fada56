/*
 * Handles one location from the worker on its own thread rather than the one that delivered it. If
 * GeofenceLocationTracker is not yet started, it starts it with the worker's application context,
 * passes it the location, and then reports success on the worker's future.
 */
package com.pelrivia.sdk;

import android.content.Context;
import android.location.Location;

import androidx.work.ListenableWorker;

import java.lang.ref.WeakReference;

class LocationUpdateThread extends Thread {

    private final Location location;
    private final LastLocationListener listener;

    LocationUpdateThread(LastLocationListener listener, Location location) {
        super();
        this.listener = listener;
        this.location = location;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so super.run() does nothing here.
        super.run();
        if (!GeofenceLocationTracker.getInstance().isStarted()) {
            GeofenceLocationTracker.getInstance().start(new WeakReference<Context>(listener.worker.getApplicationContext()));
        }
        // The tracker is started just above when needed, so the location is never handed to a
        // tracker that has not started.
        GeofenceLocationTracker.getInstance().handleLocation(location);
        listener.worker.resultFuture.set(ListenableWorker.Result.success());
    }
}
