package com.pelrivia.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * This is a ListenableWorker because its result arrives later from a location callback rather than
 * from startWork.
 */
public class PelriviaWorker extends ListenableWorker {

    /**
     * This field is package-private so LastLocationListener and LocationUpdateThread can complete
     * it. Each path must set it for the work to finish.
     */
    SettableFuture<Result> resultFuture;

    public PelriviaWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * SettableFuture comes from a restricted androidx.work package.
     */
    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // Create a Future to track the result of this operation and return it at the end of this method
        resultFuture = SettableFuture.create();

        // request last know location
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without location permission the work ends as a success, so WorkManager does not
            // retry it.
            resultFuture.set(Result.success());
        } else {
            LastLocationListener listener = new LastLocationListener(this);
            // ask for last know location
            LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation().addOnSuccessListener(listener)
                    .addOnFailureListener(new OnFailureListener() {
                        // A failed request ends the work as a failure; otherwise it would never end.
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            resultFuture.set(Result.failure());
                        }
                    });
        }

        // return future
        return resultFuture;
    }
}
