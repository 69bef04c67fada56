/*
 * Checks what SDK initialisation sets up, and how one worker run ends when no location comes back,
 * under Robolectric. The first test reads the notification manager, stored preferences and
 * WorkManager after TestSdk.init(). The second grants fine-location permission, enqueues a single
 * worker run and polls until WorkManager reports it FAILED.
 */
package com.pelrivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelrivia.sdk.util.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initSetsUpChannelsIdScanPeriodsAndPeriodicWork() throws Exception {
        // Every assertion below reads state that this one call is expected to have created;
        // nothing else runs before them.
        Application app = TestSdk.init();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("com.pelrivia.sdk_channel"));
        assertNotNull(manager.getNotificationChannel("prx_beacon_service"));
        assertFalse(SdkPreferences.getAnonymousId(app).isEmpty());
        assertEquals(1100, SdkPreferences.getForegroundScanPeriod(app));
        // A zero between-scan period means foreground scans follow each other with no pause,
        // unlike the background pair of 5000 and 25000 ms.
        assertEquals(0, SdkPreferences.getForegroundBetweenScanPeriod(app));
        assertEquals(5000, SdkPreferences.getBackgroundScanPeriod(app));
        assertEquals(25000, SdkPreferences.getBackgroundBetweenScanPeriod(app));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("prxsc_periodic_worker").get();
        // Exactly one entry under this unique name is expected, so init enqueued the periodic work
        // once.
        assertEquals(1, work.size());
        assertFalse(work.get(0).getState().isFinished()); // enqueued, or running already
        // WorkManager tags each request built from a worker class with that class's name, so this
        // tag ties the work to PelriviaWorker.
        assertTrue(work.get(0).getTags().contains(PelriviaWorker.class.getName()));
    }

    @Test
    public void workerEndsWhenTheLastLocationFails() throws Exception {
        // No location stand-in here: Play services' client answers with a failed task.
        Application app = TestSdk.init();
        // With the permission granted, the run gets as far as asking for the last location, whose
        // failure is what should end it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OneTimeWorkRequest run = OneTimeWorkRequest.from(PelriviaWorker.class);
        WorkManager.getInstance(app).enqueue(run);
        // The test passes only once the run's state is FAILED, so a run that succeeds never meets
        // the condition.
        TestSdk.waitFor(() -> WorkManager.getInstance(app).getWorkInfoById(run.getId()).get().getState() == WorkInfo.State.FAILED);
    }
}
