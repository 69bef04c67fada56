/*
 * Handles geofence broadcasts tagged with provider 1 and ignores all others. On an enter
 * transition while the app is not in the foreground, it queues PelriviaWorker as unique work.
 */
package com.pelrivia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      int provider = intent.getIntExtra("prxsc_receiver_provider", -1);
      if (provider == 1) {
         GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
         if (geofencingEvent == null) {
            return;
         }
         // An errored event is logged with its code and dropped without scheduling work.
         if (geofencingEvent.hasError()) {
            Log.e("WTF", "Geofencing error code :" + geofencingEvent.getErrorCode());
            return;
         }

         if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER
               && !SdkManager.getInstance().isInForeground()) {
            OneTimeWorkRequest workRequest =
                  new OneTimeWorkRequest.Builder(PelriviaWorker.class).build();
            // With REPLACE, a new enter cancels any unfinished worker queued under the same name,
            // so at most one is pending.
            WorkManager.getInstance(context)
                  .enqueueUniqueWork("prxsc_geofence_worker", ExistingWorkPolicy.REPLACE,
                        workRequest);
         }
      }
   }
}
