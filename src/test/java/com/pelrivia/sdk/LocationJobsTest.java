/*
 * Drives the SDK's location tracking end to end under Robolectric with ShadowLocationServices.
 * Tests start and stop the tracker through PelriviaConfig and feed fixes through the shadow. They
 * then poll with TestSdk.waitFor for geofences, started activities, notifications, WorkManager
 * states and SQLite row counts, because these results arrive asynchronously. setUp initialises the
 * SDK and waits until the periodic worker scheduled at init has run without location permission;
 * only then does it grant the permission, so that run cannot interfere. Tests share state through
 * the shadow's static request and geofence list and through stored preferences.
 */
package com.pelrivia.sdk;

import static com.pelrivia.sdk.TestSdk.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelrivia.sdk.activities.CampaignActivity;
import com.pelrivia.sdk.activities.LoyaltyCampaignActivity;
import com.pelrivia.sdk.activities.MultiCampaignsActivity;
import com.pelrivia.sdk.database.DatabaseHelper;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.SdkPreferences;
import com.pelrivia.stubs.ShadowLocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Location, geofence, worker and offline-log jobs against the stand-in server and the location
 * stand-in. Stub data: POI 101 (campaigns 1001 rich, 1004 simple), 102 (1002 webview; iBeacon 201),
 * 103 (no campaign, background fetch; Eddystone 202), 104 (1005 loyalty).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationServices.class)
public class LocationJobsTest {
    /**
     * NEAR_NONE is a point that starts no campaign; after a fix there, the tests expect all four
     * POIs P101 to P104 as geofences.
     */
    static final double[] P101 = {45.7578, 4.8320}, P102 = {45.7606, 4.8590}, P103 = {45.7454, 4.8710},
            P104 = {45.7665, 4.8270}, NEAR_NONE = {45.7719, 4.8902};
    private Application app;
    private PelriviaConfig config;

    /** The periodic PelriviaWorker scheduled at init runs first, without permission, doing nothing. */
    @Before
    public void setUp() throws Exception {
        app = TestSdk.init();
        config = PelriviaConfig.getInstance();
        // periodicRuns reads the period count of the unique periodic work, and waiting for it to
        // pass zero ensures that first run has been counted.
        TestSdk.waitFor(() -> periodicRuns() > 0);
        // This grant comes after the wait so the first periodic run sees no permission; a test can
        // still deny the permission again, as the first test does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void startWithStoredFlagsNeedsPermissionAndStopRemovesUpdates() {
        SdkPreferences.setStartLocationManager(app, true);
        SdkPreferences.setStartBeaconManager(app, true);
        // Stored flags ask for both managers, but with the permission denied the start call still
        // runs its callback while requesting no updates and starting no service.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int[] ready = {0};
        // The int array lets the lambda count calls; the count rises by one for each start call,
        // with or without permission.
        config.startSweepinConnectService(() -> ready[0]++);
        assertEquals(1, ready[0]);
        assertNull(ShadowLocationServices.request());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        config.startSweepinConnectService(() -> ready[0]++);
        assertEquals(2, ready[0]);
        // With the permission held, the stored flags alone start updates at a 10000 ms interval
        // and start the beacon service with no action extra.
        assertEquals(10000, ShadowLocationServices.request().getInterval());
        assertService(0);
        config.stopSweepinConnectService();
        // Stopping leaves the shadow with no recorded request, so the updates are removed.
        assertNull(ShadowLocationServices.request());
    }

    @Test
    public void managersStartOnlyAfterServiceStartAndPriorityAndRequestUpdateReRegister() {
        config.startLocationManager();
        // Called before the service has started, startLocationManager leaves the stored flag
        // false.
        assertFalse(SdkPreferences.isStartLocationManager(app));
        config.startSweepinConnectService(null);
        // Starting the service with no stored flags and a null callback requests no updates on its
        // own.
        assertNull(ShadowLocationServices.request());
        config.startLocationManager();
        config.startBeaconManager();
        // Balanced power accuracy is the default priority.
        assertEquals(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, ShadowLocationServices.request().getPriority());
        assertService(0);
        config.setLocationPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // A priority change while running registers a new request, so the shadow now holds high
        // accuracy.
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, ShadowLocationServices.request().getPriority());
        config.stopSweepinConnectService();
        config.requestLocationUpdate();
        // requestLocationUpdate registers a request even after the service was stopped.
        assertNotNull(ShadowLocationServices.request());
    }

    @Test
    public void locationInForegroundOpensTheScreenAddsGeofencesAndEntersForegroundMode() throws Exception {
        // A resumed activity puts the app in foreground; without it the same fix posts
        // notifications, as the next test shows.
        host();
        startTracker();
        deliver(P102);
        Intent screen = nextActivity();
        assertEquals(CampaignActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(Collections.singletonList(1002), ids(screen));
        assertEquals("102", screen.getStringExtra("poi_id"));
        List<Geofence> fences = ShadowLocationServices.geofences();
        // Three fences, for P101, P103 and P104: the four POIs minus P102, where the fix is.
        assertEquals(3, fences.size());
        Geofence p101 = fence(P101);
        assertEquals(300f, p101.getRadius(), 0.01);
        assertNotNull(fence(P103));
        assertNotNull(fence(P104));
        // Entering foreground mode restarts the beacon service with action 20.
        assertService(20);
        assertEquals(P102[0], config.getLastKnownLocation().latitude, 1e-4);
    }

    @Test
    public void locationInBackgroundPostsNotificationsWhoseTapOpensTheScreens() throws Exception {
        // No host activity is built, so the app stays in background and campaigns come as
        // notifications.
        startTracker();
        deliver(P101);
        // P101 holds two campaigns, so a single notification with the multi-campaign text stands
        // for both.
        Notification multi = notification(0);
        assertEquals(app.getString(R.string.prxsc_multi_campaigns_notification_content), text(multi));
        // Sending the content intent acts as a tap; it must open the list screen flagged as opened
        // from a push.
        multi.contentIntent.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiCampaignsActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("anim_by_push", false));

        deliver(P104);
        // The second fix adds a notification at index 1 for the loyalty campaign alone, with the
        // campaign's own text.
        Notification single = notification(1);
        assertEquals("Reader card", text(single));
        single.contentIntent.send();
        assertEquals(LoyaltyCampaignActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNotificationWaitingForItsImageKeepsItsCampaignAndTheLoyaltyScreenTakesOneMore() throws Exception {
        CampaignNotifier notifier = CampaignNotifier.getInstance();
        JsonObject card = TestSdk.json(1005);
        // The nanoTime suffix makes the image URL new on every run, so this notification has to
        // wait for its image to load.
        card.addProperty("image", "media/loyalty.png?" + System.nanoTime()); // not in Glide's memory yet
        notifier.onCampaignsReceived(Collections.singletonList(new Gson().fromJson(card, Campaign.class)), "104", null);
        // Campaign 1004 has no image, so it posts first at index 0, while the loyalty notification
        // arrives later at index 1 and still carries campaign 1005.
        notifier.onCampaignsReceived(campaigns(1004), "101", null); // posted at once, with no image
        Notification single = notification(1);
        assertEquals("Reader card", text(single));
        single.contentIntent.send();
        Intent loyalty = shadowOf(app).getNextStartedActivity();
        assertEquals(Collections.singletonList(1005), ids(loyalty));
        // Its screen on top, pending emptied by the notification: one more campaign shows nothing.
        Robolectric.buildActivity(LoyaltyCampaignActivity.class, loyalty).setup();
        notifier.onCampaignsReceived(campaigns(1005), "104", null);
        // With the loyalty screen on top, a repeat of campaign 1005 starts no new activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void atMostTenPoisOutOfRangeBecomeGeofences() throws Exception {
        startTracker();
        ShadowLocationServices.deliver(45.1885, 5.7245); // POI 105, eleven kiosks of Grenoble around
        // More than ten POIs are out of range from this fix, and the wait succeeds only when
        // exactly ten are fenced.
        TestSdk.waitFor(() -> ShadowLocationServices.geofences().size() == 10);
    }

    @Test
    public void severalCampaignsInForegroundOpenTheListNoTransmitterLeavesForegroundModeDisabledShowsNothing() throws Exception {
        host();
        startTracker();
        // With the foreground service enabled, foreground mode starts the service with action 30
        // rather than the 20 seen earlier.
        SdkPreferences.setForegroundServiceEnabled(app, true);
        deliver(P101);
        Intent screen = nextActivity();
        assertEquals(MultiCampaignsActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("is_multi_extra", false));
        assertService(30);

        // With all campaigns disabled, a fix at P104 opens no screen; settle() lets pending work
        // finish before the check.
        config.disableAllCampaigns(true);
        ShadowLocationServices.deliver(P104[0], P104[1]);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The P104 fence left by the P101 fix is still in place.
        assertNotNull(fence(P104));
    }

    @Test
    public void geofenceEntryInBackgroundRunsTheWorkerThatShowsCampaignsAndGeofences() throws Exception {
        startTracker();
        deliver(NEAR_NONE);
        // The count of four is awaited here because deliver only checks for a non-empty list.
        TestSdk.waitFor(() -> ShadowLocationServices.geofences().size() == 4);
        // Entering a fence in background enqueues the unique geofence worker.
        ShadowLocationServices.enter(fence(P104).getRequestId());
        TestSdk.waitFor(() -> state("prxsc_geofence_worker") == WorkInfo.State.SUCCEEDED);
        assertEquals("Reader card", text(notification(0)));
        assertNull(fence(P104));
        // The worker posts the loyalty notification and rebuilds the fences around P104, dropping
        // its own and leaving three.
        assertEquals(3, ShadowLocationServices.geofences().size());
    }

    @Test
    public void geofenceEntryInForegroundIsIgnored() throws Exception {
        startTracker();
        deliver(NEAR_NONE);
        TestSdk.waitFor(() -> ShadowLocationServices.geofences().size() == 4);
        // The host activity comes up only after the fences exist, so the entry happens in
        // foreground.
        host();
        ShadowLocationServices.enter(fence(P104).getRequestId());
        settle();
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("prxsc_geofence_worker").get().isEmpty());
    }

    @Test
    public void periodicWorkRunsTheSameWorkerOnTheLastLocation() throws Exception {
        ShadowLocationServices.deliver(P102[0], P102[1]);
        // The periodic work is cancelled, waiting for the result, and then rescheduled so that a
        // fresh run happens with the permission granted and the P102 fix as the last location.
        WorkManager.getInstance(app).cancelUniqueWork("prxsc_periodic_worker").getResult().get();
        PelriviaUtils.schedulePeriodicWork(app);
        TestSdk.waitFor(() -> periodicRuns() > 0);
        // That run shows P102's campaign as a notification and fences the other three POIs.
        assertEquals("Our menu", text(notification(0)));
        assertEquals(3, ShadowLocationServices.geofences().size());
    }

    @Test
    public void failedLogsAreStoredThenSentAndClearedAtTheNextPartnersAnswer() throws Exception {
        // SQLite storage must be on for failed logs to be kept in the Logs table.
        config.enableSQLiteDatabase(true);
        startTracker();
        // A wrong app secret makes the log request fail, so the log is stored.
        secret("wrong");
        CampaignLogger.getInstance().logCampaigns(campaigns(1002), "viewed");
        TestSdk.waitFor(() -> rows("Logs") == 1);
        secret(TestSdk.APP_SECRET);
        host();
        // With the secret restored, a foreground fix leads to the partners answer, after which the
        // stored log is sent and the table emptied.
        ShadowLocationServices.deliver(NEAR_NONE[0], NEAR_NONE[1]);
        TestSdk.waitFor(() -> rows("Logs") == 0);
        // The server holds the resent log under this device's anonymous id, with its original
        // action.
        assertEquals("viewed", TestSdk.server().logs(SdkPreferences.getAnonymousId(app)).get(0).get("action").getAsString());
    }

    @Test
    public void backgroundFetchPoiCachesItsTransmitterCampaignsUntilTheyAreLogged() throws Exception {
        config.enableSQLiteDatabase(true);
        startTracker();
        ShadowLocationServices.deliver(P103[0], P103[1]);
        // P103 caches its transmitter campaigns as one Animations row; the blob is cast to text to
        // look for the offline image field.
        TestSdk.waitFor(() -> rows("Animations") == 1);
        TestSdk.waitFor(() -> {
            try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase()) {
                return DatabaseUtils.stringForQuery(db, "SELECT CAST(animation AS TEXT) FROM Animations", null).contains("image_offline");
            }
        });
        secret("wrong");
        // Campaign 1006 is logged with a wrong secret, so one failed log is stored.
        CampaignLogger.getInstance().logCampaigns(campaigns(1006), "viewed");
        TestSdk.waitFor(() -> rows("Logs") == 1);
        secret(TestSdk.APP_SECRET);
        ShadowLocationServices.deliver(P103[0], P103[1]);
        TestSdk.waitFor(() -> rows("Logs") == 0);
        // Once the log is sent after the second P103 fix, the cached Animations row is dropped as
        // well.
        assertEquals(0, rows("Animations"));
    }

    /**
     * Builds and resumes a plain activity so the app counts as in foreground.
     */
    private void host() {
        Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Starts the service before the location manager, the order the second test shows is needed.
     */
    private void startTracker() {
        config.startSweepinConnectService(null);
        config.startLocationManager();
    }

    /**
     * Waits until geofences exist and none lies at the fix point, the sign that the fix was
     * handled.
     */
    private void deliver(double[] point) throws Exception {
        ShadowLocationServices.deliver(point[0], point[1]);
        TestSdk.waitFor(() -> !ShadowLocationServices.geofences().isEmpty() && fence(point) == null);
    }

    /**
     * Finds a fence by coordinates within 1e-6 degrees, returning null if none matches.
     */
    private static Geofence fence(double[] point) {
        for (Geofence fence : ShadowLocationServices.geofences()) {
            if (Math.abs(fence.getLatitude() - point[0]) < 1e-6 && Math.abs(fence.getLongitude() - point[1]) < 1e-6) {
                return fence;
            }
        }
        return null;
    }

    /**
     * Polls until an activity start is recorded; the array carries the intent out of the lambda.
     */
    private Intent nextActivity() throws Exception {
        Intent[] next = new Intent[1];
        TestSdk.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Checks that the next started service is the beacon service; action 0 means the extra must be
     * absent, which reads back as the default -1.
     */
    private void assertService(int action) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PelriviaBeaconService.class.getName(), service.getComponent().getClassName());
        assertEquals(action == 0 ? -1 : action, service.getIntExtra("action", -1));
    }

    /**
     * Waits until more than index notifications are posted, then returns the one at index.
     */
    private Notification notification(int index) throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        TestSdk.waitFor(() -> shadowOf(manager).getAllNotifications().size() > index);
        return shadowOf(manager).getAllNotifications().get(index);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text extra into the string "null" and not an exception.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Collects campaign ids, in order, from the list_campaigns parcelable extra.
     */
    private static List<Integer> ids(Intent screen) {
        List<Integer> ids = new ArrayList<>();
        for (Campaign campaign : screen.<Campaign>getParcelableArrayListExtra("list_campaigns")) {
            ids.add(campaign.getId());
        }
        return ids;
    }

    /**
     * Builds a one-campaign list carrying only the id, parsed by Gson.
     */
    private static List<Campaign> campaigns(int id) {
        return Collections.singletonList(new Gson().fromJson("{\"id\":" + id + "}", Campaign.class));
    }

    /**
     * Returns the state of the first work under a unique name, or null when none is enqueued.
     */
    private WorkInfo.State state(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    /**
     * Reads the period count from WorkManager's own database; the DAO query runs through
     * supplyAsync, so not on the test's main thread, and is joined with get().
     */
    private int periodicRuns() throws Exception {
        WorkManagerImpl manager = WorkManagerImpl.getInstance(app);
        String id = manager.getWorkInfosForUniqueWork("prxsc_periodic_worker").get().get(0).getId().toString();
        return CompletableFuture.supplyAsync(() ->
                manager.getWorkDatabase().workSpecDao().getWorkSpec(id).getPeriodCount()).get();
    }

    /**
     * Counts rows in a table of the SDK's database, opening and closing a fresh helper on each
     * call.
     */
    private long rows(String table) {
        try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, table);
        }
    }

    /**
     * Overwrites the app secret in the package's meta-data, so later reads of the application info
     * see the new value.
     */
    private void secret(String secret) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(PelriviaUtils.META_APP_SECRET, secret);
    }
}
