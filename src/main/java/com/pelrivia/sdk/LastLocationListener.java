/*
 * Completes the last-location request that PelriviaWorker starts. A null location finishes the
 * work at once; any other location goes to a LocationUpdateThread, which finishes it.
 */
package com.pelrivia.sdk;

import android.location.Location;

import androidx.work.ListenableWorker;

import com.google.android.gms.tasks.OnSuccessListener;

class LastLocationListener implements OnSuccessListener<Location> {

    final PelriviaWorker worker;

    LastLocationListener(PelriviaWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onSuccess(Location location) {
        if (location != null) {
            LocationUpdateThread thread = new LocationUpdateThread(this, location);
            thread.start();
        } else {
            // getLastLocation can succeed with no location, so the future is set here; otherwise
            // the worker's future would stay pending.
            worker.resultFuture.set(ListenableWorker.Result.success());
        }
    }
}
