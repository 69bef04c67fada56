/*
 * Runs PelriviaBeaconService under Robolectric with the beacon library's BeaconService bound
 * in-process, then pushes beacons straight into the notifiers the service registered and checks
 * the screens started, the transmitter logs on the server and the foreground notification. setUp
 * resets the library singleton, grants location and BLE, and fixes a distance formula so that RSSI
 * alone decides which beacon is nearer. Calls must follow the order startService then range,
 * because range reads the regions and notifiers that exist only after the service is connected.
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.pelrivia.sdk.activities.CampaignActivity;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.SdkPreferences;
import com.pelrivia.stubs.ShadowLocationServices;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Beacon jobs of PelriviaBeaconService and TransmitterScanner: the scan, the lookup of ranged
 * transmitters and foreground mode. The Bluetooth scan is a device: beacons are handed to the
 * notifiers the service registered with the library, as the library does. Stub data: iBeacon 201
 * (campaign 1003), Eddystone 202 (campaign 1006).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocationServices.class)
public class BeaconJobsTest {
    private Application app;
    private PelriviaConfig config;
    /**
     * Fetched only after the service starts, so it is the instance that service configured.
     */
    private BeaconManager manager;
    /**
     * Kept so a test can send further start commands to the same service.
     */
    private ServiceController<PelriviaBeaconService> controller;

    @Before
    public void setUp() throws Exception {
        app = TestSdk.init();
        config = PelriviaConfig.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Clears the library's private static singleton by reflection, so each test gets a fresh
        // BeaconManager rather than one still holding the regions and notifiers of an earlier
        // test.
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A real BeaconService is created and its binder registered for bindService, so the
        // manager's bind connects in-process.
        BeaconService scanner = Robolectric.buildService(BeaconService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                scanner.onBind(new Intent(app, BeaconService.class)));
        // Distance is 10^((txPower - rssi) / 20): with txPower -59, rssi -50 gives about 0.35, -60
        // about 1.12, -80 about 11.2 and -90 about 35.5, so a stronger signal always reads as
        // nearer.
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20.0));
    }

    @Test
    public void serviceBindsAndRangesAndMonitorsItsRegionsWithTheStoredPeriods() throws Exception {
        // The list mixes a valid UUID and a malformed entry; the assertions below check only the
        // valid one.
        config.addUuidsToBeaconScanner(Arrays.asList("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "not-a-uuid"));
        // Scan and between-scan periods in milliseconds: 3000 scanning, then 9000 idle.
        config.setBackgroundScanPeriod(3000, 9000);
        PelriviaBeaconService service = startService();
        // The service registers itself as a monitoring notifier as well as a ranging one.
        assertTrue(manager.getMonitoringNotifiers().contains(service));
        List<String> ranged = new ArrayList<>();
        for (Region region : manager.getRangedRegions()) {
            ranged.add(region.getUniqueId());
        }
        // Seven regions are ranged and also monitored, among them the added UUID and one fixed
        // UUID.
        assertEquals(7, ranged.size());
        assertTrue(ranged.contains("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"));
        assertTrue(ranged.contains("B9407F30-F5F8-466E-AFF9-25556B57FE6D"));
        assertEquals(7, manager.getMonitoredRegions().size());
        assertEquals(3000, manager.getBackgroundScanPeriod());
        assertEquals(9000, manager.getBackgroundBetweenScanPeriod());
        // App in background at connect: the background periods serve as the foreground ones.
        assertEquals(3000, manager.getForegroundScanPeriod());
        assertEquals(9000, manager.getForegroundBetweenScanPeriod());
    }

    @Test
    public void rangedBeaconsAreLookedUpOnceWithin30sAndTheirCampaignsShown() throws Exception {
        // Each ranged batch is handed to the static scanned-beacons listener; the three range()
        // calls below give three batches.
        List<Collection<Beacon>> batches = new ArrayList<>();
        PelriviaConfig.setOnScannedBeaconsListener(batches::add);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        startService();
        // Two sightings of the same iBeacon in quick succession.
        range(ibeacon(-60));
        range(ibeacon(-61));
        // Only one screen opens, for transmitter 201 with campaign 1003.
        assertScreen("201", 1003);
        // After settle no second screen has started, so the repeated sighting was not looked up
        // again.
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The host is paused and resumed before the Eddystone is ranged, which then opens campaign
        // 1006 of transmitter 202.
        host.pause().resume();
        range(eddystone(-60));
        assertScreen("202", 1006);
        assertEquals(3, batches.size());
    }

    @Test
    public void closestBeaconModeLooksUpTheNearestOnly() throws Exception {
        // In closest-beacon mode only the nearest beacon of each batch is looked up.
        config.enableClosestBeaconMode(true);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        startService();
        // At -50 the Eddystone (about 0.35) is nearer than the iBeacon at -80 (about 11.2), so
        // only its campaign opens.
        range(ibeacon(-80), eddystone(-50));
        assertScreen("202", 1006);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The Eddystone went away, the iBeacon came near: the new distances decide.
        host.pause().resume();
        // Now the iBeacon at -60 (about 1.12) beats the Eddystone at -90 (about 35.5).
        range(eddystone(-90), ibeacon(-60));
        assertScreen("201", 1003);
    }

    @Test
    public void entryAndExitLogsReachTheServer() throws Exception {
        // With entry and exit logging on, the first ranging of each beacon sends an entry log.
        config.enableEntryExitLog(true);
        startService();
        range(ibeacon(-60));
        range(eddystone(-60));
        // Every monitoring notifier is told of an exit from one monitored region, which yields an
        // exit log for each of the two transmitters.
        for (MonitorNotifier notifier : manager.getMonitoringNotifiers()) {
            notifier.didExitRegion(manager.getMonitoredRegions().iterator().next());
        }
        // Uploads are asynchronous, so the test waits until all four logs are on the server.
        TestSdk.waitFor(() -> TestSdk.server().transmitterLogs().size() == 4);
        List<String> logs = new ArrayList<>();
        for (JsonObject log : TestSdk.server().transmitterLogs()) {
            logs.add(log.get("type").getAsString() + " " + log.getAsJsonObject("transmitter").get("type").getAsString());
        }
        Collections.sort(logs);
        assertEquals(Arrays.asList("entry eddystone", "entry ibeacon", "exit eddystone", "exit ibeacon"), logs);
        // After the exit no transmitter is stored as the last one detected.
        assertNull(SdkPreferences.getLastTransmitterDetected(app));
    }

    @Test
    public void foregroundModeNotificationStopLeavesForegroundAndStopsTheService() throws Exception {
        // The main activity set here becomes the target of the notification's Open action.
        config.setMainActivity(Activity.class);
        // A fresh service, as GeofenceLocationTracker starts it when SdkManager has not, goes
        // foreground and then binds and scans.
        Intent foreground = new Intent(app, PelriviaBeaconService.class).putExtra("action", 20);
        // Started with this intent, the service posts a foreground notification at once.
        PelriviaBeaconService service = startService(foreground);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // A bound service is unbound and bound again around it.
        controller.withIntent(foreground).startCommand(0, 2);
        // The later notification carries Stop then Open, in that order.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("Open", notification.actions[1].title.toString());
        assertEquals(Activity.class.getName(),
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        // The foreground choice is stored in SdkPreferences.
        assertTrue(SdkPreferences.isForegroundServiceEnabled(app));

        // Firing Stop makes the service leave foreground, stop itself and clear the stored flag;
        // the wait covers the asynchronous delivery of the pending intent.
        notification.actions[0].actionIntent.send();
        TestSdk.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(SdkPreferences.isForegroundServiceEnabled(app));
    }

    /** Starts the service as SdkManager does and waits for the library to connect it. */
    private PelriviaBeaconService startService() throws Exception {
        return startService(null);
    }

    private PelriviaBeaconService startService(Intent intent) throws Exception {
        // A null intent gives the plain start; the start command uses start id 1.
        controller = Robolectric.buildService(PelriviaBeaconService.class, intent).create().startCommand(0, 1);
        manager = BeaconManager.getInstanceForApplication(app);
        // Appearing among the ranging notifiers shows that the library has connected the service,
        // which the range() calls depend on.
        TestSdk.waitFor(() -> manager.getRangingNotifiers().contains(controller.get()));
        return controller.get();
    }

    private void range(Beacon... beacons) {
        // Every notifier is handed the same single region, taken as the first ranged one.
        Region region = manager.getRangedRegions().iterator().next();
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            // Called synchronously on the test thread, as the library would call it from its scan.
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), region);
        }
    }

    private static Beacon ibeacon(int rssi) {
        // An iBeacon with UUID id1, major 100 and minor 1; the fixed txPower of -59 lets the rssi
        // alone set the distance.
        return new Beacon.Builder().setId1("8a3c2f10-5b7e-4d21-9c64-0e1f2a3b4c5d").setId2("100").setId3("1")
                .setTxPower(-59).setRssi(rssi).build();
    }

    private static Beacon eddystone(int rssi) {
        // Service UUID 0xfeaa marks an Eddystone frame, with id1 as namespace and id2 as instance.
        return new Beacon.Builder().setServiceUuid(0xfeaa).setId1("0xedd1ebeac04e5defa017").setId2("0x0000000000c1")
                .setTxPower(-59).setRssi(rssi).build();
    }

    private void assertScreen(String transmitterId, int campaignId) throws Exception {
        Intent[] next = new Intent[1];
        // A one-slot array carries the started intent out of the lambda, which may capture only
        // effectively final locals.
        TestSdk.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CampaignActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(transmitterId, next[0].getStringExtra("transmitter_id"));
        // The campaigns arrive as a parcelable list extra; its first item must be the expected
        // campaign.
        List<Campaign> campaigns = next[0].getParcelableArrayListExtra("list_campaigns");
        assertEquals(campaignId, campaigns.get(0).getId());
    }
}
