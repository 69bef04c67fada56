/*
 * Runs beacon scanning in a service built on AltBeacon. It registers two beacon layouts and a
 * fixed set of regions plus UUIDs taken from preferences, then binds to the BeaconManager. On
 * connection it ranges and monitors each region and forwards the enter, exit, state and range
 * callbacks to a TransmitterScanner. Start commands can switch it into foreground mode with a
 * notification. That notification's stop button returns through ForegroundNotificationReceiver to
 * quitReceiver. A preference flag records whether foreground mode is on.
 */
package com.pelrivia.sdk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

import com.pelrivia.sdk.util.LogUtils;
import com.pelrivia.sdk.util.SdkPreferences;

public class PelriviaBeaconService extends Service implements BeaconConsumer, RangeNotifier,
      MonitorNotifier {
   private static final String tag = LogUtils.formatTag(PelriviaBeaconService.class);
   private BeaconManager beaconManager;
   private TransmitterScanner beaconEventHandler;
   private List<Region> regions;
   /**
    * Registered by startForegroundMode. Any broadcast carrying a quit_action extra ends foreground
    * mode and stops the service.
    */
   private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String quitAction = intent.getStringExtra("quit_action");
         if (quitAction != null) {
            stopForegroundMode();
         }
      }
   };

   @Nullable @Override public IBinder onBind(Intent intent) {
      return null;
   }

   /**
    * Action 20 enters foreground mode and action 30 leaves it. Any other value, or a null intent
    * after a restart, goes straight to the normal start below.
    */
   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         int action = intent.getIntExtra("action", -1);
         if (action == 20) {
            // When already bound, the manager is unbound, and rebinding after startForeground
            // makes onBeaconServiceConnect restart ranging and monitoring under the foreground
            // service.
            if (beaconManager != null && beaconManager.isBound(this)) {
               beaconManager.unbind(this);
               startForegroundMode();
               beaconManager.bind(this);
               return START_STICKY;
            } else {
               // The manager has to exist before startForegroundMode, because it sets scan periods
               // on it; execution then falls through and starts scanning.
               beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
               startForegroundMode();
            }
         } else if (action == 30) {
            if (beaconManager != null && beaconManager.isBound(this)) {
               stopForegroundMode();
            }
         }
      }

      // A bound manager means scanning is already running, so repeated start commands do not
      // rebind.
      if (beaconManager != null && beaconManager.isBound(this)) {
         return START_STICKY;
      }

      beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());

      if (!CampaignNotifier.getInstance().isInitialized()) {
         CampaignNotifier.getInstance().init(getApplicationContext());
      }

      if (beaconEventHandler == null) {
         beaconEventHandler = new TransmitterScanner(getApplicationContext());
      }
      // The handler is created before startScanning binds, so region callbacks always have a
      // target.
      startScanning();
      return START_STICKY;
   }

   private void startScanning() {
      // The list is cleared rather than appended to, so a repeated call rebuilds the same set of
      // regions.
      if (regions == null) {
         regions = new ArrayList<>();
      } else {
         regions.clear();
      }

      beaconManager.getBeaconParsers().add(
            new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
      beaconManager.getBeaconParsers().add(
            new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));

      regions.add(new Region("8808EC6F-9771-405B-9229-6B82ABEC01F5",
            Identifier.parse("8808EC6F-9771-405B-9229-6B82ABEC01F5"), null, null));
      regions.add(new Region("F46EFD73-819B-4766-AB45-CAE5A282CD59",
            Identifier.parse("F46EFD73-819B-4766-AB45-CAE5A282CD59"), null, null));
      regions.add(new Region("12E4CE63-E9D1-40E9-A529-096DE63E504E",
            Identifier.parse("12E4CE63-E9D1-40E9-A529-096DE63E504E"), null, null));
      regions.add(new Region("B9407F30-F5F8-466E-AFF9-25556B57FE6D",
            Identifier.parse("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), null, null));
      regions.add(new Region("0000FDDE-0000-1000-8000-00805F9B34FB",
            Identifier.parse("0000FDDE-0000-1000-8000-00805F9B34FB"), null, null));
      regions.add(new Region("EDD1EBEAC04E5DEFA017",
            Identifier.parse("EDD1EBEAC04E5DEFA017"), null, null));

      // Turning scheduled scan jobs off before the first bind makes the library scan through its
      // own service instead.
      if (!beaconManager.isBound(this)) {
         beaconManager.setEnableScheduledScanJobs(false);
      }

      // Below Android 8, the library's background power saver is created to manage scanning mode.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
         new BackgroundPowerSaver(getApplicationContext());
      }

      beaconManager.setBackgroundScanPeriod(
            SdkPreferences.getBackgroundScanPeriod(getApplicationContext()));
      beaconManager.setBackgroundBetweenScanPeriod(
            SdkPreferences.getBackgroundBetweenScanPeriod(getApplicationContext()));

      beaconManager.setForegroundScanPeriod(
            SdkPreferences.getForegroundScanPeriod(getApplicationContext()));
      beaconManager.setForegroundBetweenScanPeriod(
            SdkPreferences.getForegroundBetweenScanPeriod(getApplicationContext()));

      try {
         beaconManager.updateScanPeriods();
      } catch (RemoteException e) {
         e.printStackTrace();
      }

      // Each stored UUID becomes its own region. A malformed one is logged and skipped, and the
      // remaining ones are still added.
      if (SdkPreferences.getListUuids(getApplicationContext()) != null
            && SdkPreferences.getListUuids(getApplicationContext()).length > 0) {
         for (String uuid : SdkPreferences.getListUuids(getApplicationContext())) {
            try {
               regions.add(new Region(uuid, Identifier.parse(uuid), null, null));
            } catch (IllegalArgumentException e) {
               LogUtils.logError(tag, "Unable to add the uuid : " + uuid + ". Wrong format");
            }
         }
      }

      // Bind comes last because onBeaconServiceConnect iterates regions, so the list must be
      // complete first.
      beaconManager.bind(this);
   }

   /**
    * The periods are adjusted before startForeground, so scanning under the foreground service
    * uses the background values.
    */
   private void startForegroundMode() {
      updateForegroundScanPeriods();
      NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(getApplicationContext(),
                  "prx_beacon_service").setSmallIcon(
                  R.drawable.prxsc_ic_small_foreground_notification).setLargeIcon(
                  BitmapFactory.decodeResource(getResources(), R.drawable.prxsc_ic_notification))
                  .setContentText(getString(R.string.prxsc_foreground_notification_content))
                  .setContentTitle(getString(R.string.prxsc_foreground_notification_title));

      // Stop goes to ForegroundNotificationReceiver, which rebroadcasts to quitReceiver, which
      // then calls stopForegroundMode.
      Intent quitIntent = new Intent(this, ForegroundNotificationReceiver.class);
      quitIntent.setAction("quit_action");
      PendingIntent quitPendingIntent = PendingIntent.getBroadcast(this, 1, quitIntent,
            PendingIntent.FLAG_IMMUTABLE);
      notificationBuilder.addAction(0,
            getString(R.string.prxsc_foreground_notification_btn_stop), quitPendingIntent);

      try {
         // The main activity is resolved by class name. If it cannot be loaded, the notification
         // is still shown, only without the open button.
         Intent intent = new Intent(this, Class.forName(PelriviaConfig.getMainActivity(this)));
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 2, intent,
               PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         notificationBuilder.addAction(0,
               getString(R.string.prxsc_foreground_notification_btn_open), pendingIntent);
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
      }

      // Unregistering first means a repeated call leaves a single registration of quitReceiver.
      unregisterQuitReceiver();
      registerReceiver(quitReceiver,
            new IntentFilter("foreground_click_listener"));
      SdkPreferences.setForegroundServiceEnabled(getApplicationContext(), true);
      startForeground(12, notificationBuilder.build());
   }

   private void stopForegroundMode() {
      unregisterQuitReceiver();
      SdkPreferences.setForegroundServiceEnabled(getApplicationContext(), false);
      stopForeground(true);
      // Stopping the service leads to onDestroy, which unbinds the manager and notifies the
      // handler.
      stopSelf();
   }

   /**
    * Copies the background periods into the foreground settings and pushes them to the library
    * only when bound.
    */
   private void updateForegroundScanPeriods() {
      beaconManager.setForegroundScanPeriod(
            SdkPreferences.getBackgroundScanPeriod(getApplicationContext()));
      beaconManager.setForegroundBetweenScanPeriod(
            SdkPreferences.getBackgroundBetweenScanPeriod(getApplicationContext()));
      try {
         if (beaconManager.isBound(this)) {
            beaconManager.updateScanPeriods();
         }
      } catch (RemoteException e) {
         e.printStackTrace();
      }
   }

   /**
    * Swallows the error raised for an unregistered receiver, so every stop path can call this
    * unconditionally.
    */
   private void unregisterQuitReceiver() {
      try {
         if (quitReceiver != null) {
            unregisterReceiver(quitReceiver);
         }
      } catch (IllegalArgumentException ex) {
         // receiver was not registered
      }
   }

   @Override
   public void onBeaconServiceConnect() {
      // While the app is in the background, the foreground periods are replaced with the
      // background values before scanning begins.
      if (!SdkManager.getInstance().isInForeground()) {
         updateForegroundScanPeriods();
      }
      beaconManager.addRangeNotifier(this);
      beaconManager.addMonitorNotifier(this);

      // A single try wraps the loop, so a RemoteException leaves every remaining region neither
      // ranged nor monitored.
      try {
         for (Region region : regions) {
            beaconManager.startRangingBeaconsInRegion(region);
            beaconManager.startMonitoringBeaconsInRegion(region);
         }
      } catch (RemoteException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void didEnterRegion(Region region) {
      beaconEventHandler.onBeaconFirstSeen(region);
   }

   @Override
   public void didExitRegion(Region region) {
      beaconEventHandler.onBeaconLost(region);
   }

   @Override
   public void didDetermineStateForRegion(int state, Region region) {
      beaconEventHandler.onDeterminationChanged(state, region);
   }

   @Override
   public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
      LogUtils.logDebug("beacontest", "RANGE");
      beaconEventHandler.onBeaconsRanged(beacons, region);
   }

   /**
    * Clears the foreground flag first and then tells the handler that regions are exited. It then
    * unbinds and drops the quit receiver, each step guarded against never having been set up.
    */
   @Override
   public void onDestroy() {
      SdkPreferences.setForegroundServiceEnabled(getApplicationContext(), false);
      if (beaconEventHandler != null) {
         beaconEventHandler.onRegionExit();
      }
      if (beaconManager != null) {
         beaconManager.unbind(this);
      }
      unregisterQuitReceiver();
      super.onDestroy();
   }
}
