/*
 * Turns beacon ranging results into transmitter lookups and campaign notifications.
 * onBeaconsRanged checks fine-location permission, forwards the raw batch to an optional listener
 * and hands it to processBeacons. In closest-only mode processBeacons keeps one beacon; otherwise
 * it handles each one. processBeacon builds a Transmitter, logs entry and exit events when exactly
 * one beacon was ranged, and limits lookups to one per transmitter every 30 s through the entries
 * list. Results return through onTransmitterData, which attaches the first poi to each campaign
 * and passes them to CampaignNotifier.
 */
package com.pelrivia.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.pelrivia.sdk.interfaces.TransmitterDataListener;
import com.pelrivia.sdk.json.model.transmitter.BaseTransmitterData;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;
import com.pelrivia.sdk.json.model.transmitter_logs.TransmitterLog;
import com.pelrivia.sdk.json.model.transmitter_logs.TransmittersLogs;
import com.pelrivia.sdk.util.LogUtils;
import com.pelrivia.sdk.util.SdkPreferences;
import com.pelrivia.sdk.util.TransmitterTimer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

class TransmitterScanner implements TransmitterDataListener {

    private static final String tag = LogUtils.formatTag(TransmitterScanner.class);
    private WeakReference<Context> contextRef;

    private Beacon nearestBeacon;

    private ApiClient apiClient;
    /**
     * Holds one timer per transmitter with the timestamp of its last dispatch; onTransmitterInfo
     * empties it.
     */
    private List<TransmitterTimer> entries;
    /**
     * Read once here, so later preference changes are not picked up by this instance.
     */
    private boolean closestOnly;


    /**
     * Every beacon in a batch shares this timestamp.
     */
    private long lastScanTime;

    TransmitterScanner(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        this.nearestBeacon = null;
        this.closestOnly = SdkPreferences.isDetectOnlyClosestBeacon(contextRef.get());
        entries = new ArrayList<>();
        apiClient = ApiClient.getInstance();

        // When SQLite is enabled the store singleton is created here; the returned instance is not
        // kept.
        if (SdkPreferences.isSqliteEnabled(contextRef.get())) {
            CampaignStore.getInstance();
        }

    }

    private void processBeacons(Collection<Beacon> beacons) {
        lastScanTime = System.currentTimeMillis();
        // The nearest beacon is searched within this batch only: one kept from an earlier scan
        // would compete with its old distance.
        nearestBeacon = null;

        for (Beacon beacon : beacons) {
            if (closestOnly) {
                // only the nearest beacon is kept and processed after the loop
                if (nearestBeacon != null
                        && nearestBeacon.getIdentifiers() != beacon.getIdentifiers()
                        && !(nearestBeacon.getDistance() > beacon.getDistance())) {
                    // Skipped when its identifiers differ and it is not strictly closer. Example:
                    // with 2.0 m kept, a beacon at 1.5 m replaces it, but one at 2.0 m or 3.0 m
                    // does not.
                    continue;
                }
                nearestBeacon = beacon;
            } else {
                // The batch size is passed on because it decides whether entry and exit events are
                // logged.
                processBeacon(beacon, beacons.size());
            }
        }

        // The nearest beacon is one of this batch, and the next scan starts the search fresh.
        if (closestOnly && nearestBeacon != null) {
            processBeacon(nearestBeacon, beacons.size());
        }
    }

    private void processBeacon(Beacon beacon, int rangedBeaconsCount){
        final Transmitter t = new Transmitter();
        // Service UUID 0xfeaa marks Eddystone; namespace and instance drop the first two
        // characters of the identifier text.
        if (beacon.getServiceUuid() == 0xfeaa) {
            t.setType("eddystone");
            t.setNamespace(beacon.getId1().toString().substring(2));
            t.setInstance(beacon.getId2().toString().substring(2));
        } else {
            t.setType("ibeacon");
            t.setUuid(beacon.getId1().toString());
            t.setMajor(beacon.getId2().toString());
            t.setMinor(beacon.getId3().toString());
        }

        // Entry and exit are logged only when exactly one beacon was ranged; with two or more, the
        // stored last transmitter is left unchanged.
        if(PelriviaConfig.isEntryExitLogEnabled() && rangedBeaconsCount == 1) {
            if(SdkPreferences.getLastTransmitterDetected(contextRef.get()) == null ||
                    !isSameTransmitter(t, SdkPreferences.getLastTransmitterDetected(contextRef.get()))) {
                if(SdkPreferences.getLastTransmitterDetected(contextRef.get()) != null) {
                    // if a different transmitter was seen previously, finish that visit.
                    logEvent(SdkPreferences.getLastTransmitterDetected(contextRef.get()), "exit");
                }
                // The new transmitter is stored before its entry event is sent.
                SdkPreferences.setLastTransmitterDetected(contextRef.get(), t);
                logEvent(t, "entry");
            }
        }

        if (entries != null && entries.size() > 0) {
            boolean exists = false;
            for (int i = 0; i < entries.size(); i++) {
                TransmitterTimer entry = entries.get(i);
                if (isSameTransmitter(entry.getTransmitter(), t)) {
                    exists = true;
                    // Example: a dispatch at 100000 stores 100000; a sighting at 120000 gives a
                    // diff of 20000 and is skipped; one at 131000 gives 31000, resets the timer
                    // and dispatches.
                    long diff = lastScanTime - entry.getTimeLeft();
                    if (diff >= TimeUnit.SECONDS.toMillis(30)) {
                        entries.get(i).setTimeLeft(lastScanTime);
                        dispatchTransmitter(t);
                    }
                    break;
                }
            }

            if (!exists) {
                entries.add(new TransmitterTimer(t, lastScanTime));
                dispatchTransmitter(t);
            }
        } else {
            // An empty list is handled the same as an unknown transmitter: add a timer and
            // dispatch.
            entries.add(new TransmitterTimer(t, lastScanTime));
            dispatchTransmitter(t);
        }

    }

    private void dispatchTransmitter(Transmitter t) {
        // The scanner passes itself as the listener, so the response arrives in onTransmitterData.
        apiClient.fetchTransmitter(this, t, t.getType().equals("eddystone"));
    }

    private void logEvent(Transmitter t, String type) {
        TransmittersLogs logs = new TransmittersLogs();
        TransmitterLog transmitterLog = new TransmitterLog(t, PelriviaUtils.getCurrentTimestamp(), type);
        logs.addLog(transmitterLog);
        apiClient.sendTransmitterLogs(logs);
    }

    private void refreshEntry(Transmitter transmitterDetected) {
        for (TransmitterTimer entry : entries) {
            if (isSameTransmitter(entry.getTransmitter(), transmitterDetected)) {
                // Only the first matching timer is adjusted, by 30 s.
                entry.reduceTimeLeft(TimeUnit.SECONDS.toMillis(30));
                break;
            }
        }
    }

    private void clearEntries() {
        if (entries != null)
            entries.clear();
    }

    /**
     * Types must match. Eddystone compares namespace and instance ignoring case; iBeacon compares
     * the UUID ignoring case and major and minor exactly. Null or any other type gives false.
     */
    private boolean isSameTransmitter(Transmitter a, Transmitter b) {
        if (a == null || b == null) return false;
        if (! a.getType().equals(b.getType())) return false;

        if (a.getType().equals("eddystone")
                && a.getNamespace().equalsIgnoreCase(b.getNamespace())
                && a.getInstance().equalsIgnoreCase(b.getInstance())) {
            return true;
        }

        if (a.getType().equals("ibeacon")
                && a.getUuid().equalsIgnoreCase(b.getUuid())
                && a.getMajor().equals(b.getMajor())
                && a.getMinor().equals(b.getMinor())) {
            return true;
        }

        return false;
    }

    /**
     * Clearing the stored transmitter means the next single beacon logs a fresh entry.
     */
    private void endCurrentVisit() {
        if (PelriviaConfig.isEntryExitLogEnabled() &&
                SdkPreferences.getLastTransmitterDetected(contextRef.get()) != null) {
            logEvent(SdkPreferences.getLastTransmitterDetected(contextRef.get()), "exit");
            SdkPreferences.setLastTransmitterDetected(contextRef.get(), null);
        }
    }


    /**
     * Does the same as endCurrentVisit, for region exits.
     */
    void onRegionExit() {
        if (PelriviaConfig.isEntryExitLogEnabled() &&
                SdkPreferences.getLastTransmitterDetected(contextRef.get()) != null) {
            logEvent(SdkPreferences.getLastTransmitterDetected(contextRef.get()), "exit");
            SdkPreferences.setLastTransmitterDetected(contextRef.get(), null);
        }
    }

    @Override
    public void onTransmitterData(BaseTransmitterData response) {
        if (SdkPreferences.isAnimationDisabled(contextRef.get())) return;

        if (response != null) {
            if (response.getTransmitters() != null && response.getTransmitters().size() > 0) {
                // Only the first transmitter in the response is used, and every campaign gets that
                // transmitter's first poi.
                Transmitter t = response.getTransmitters().get(0);
                ArrayList<Campaign> campaigns = (ArrayList<Campaign>) t.getCampaigns();

                if (campaigns.size() > 0) {
                    refreshEntry(t);
                    for (Campaign c : campaigns) {
                        c.setPoi(t.getPoi().get(0));
                    }
                    // No poi label is sent; the transmitter id is passed as text.
                    CampaignNotifier.getInstance().onCampaignsReceived(campaigns, null, String.valueOf(t.getId()));
                }

            }
        }
    }

    @Override
    public void onTransmitterInfo(Transmitter transmitter) {
        // Any info callback clears every timer, so each transmitter seen next is dispatched again
        // at once.
        clearEntries();
    }

    void onBeaconFirstSeen(Region region) {
        LogUtils.logDebug(tag, "I just saw a beacon for the first time! ");
    }

    void onBeaconLost(Region region) {
        endCurrentVisit();
        LogUtils.logDebug(tag, "I no longer see a beacon");
    }

    void onDeterminationChanged(int state, Region region) {
        LogUtils.logDebug(tag, "I have just switched from seeing/not seeing beacons: "+state);
    }

    void onBeaconsRanged(Collection<Beacon> beacons, Region region) {
        // Without fine-location permission the whole batch is dropped, including the listener
        // callback, and lastScanTime stays unchanged.
        if (ContextCompat.checkSelfPermission(contextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (PelriviaConfig.getOnScannedBeaconsListener() != null) {
                PelriviaConfig.getOnScannedBeaconsListener().onScannedBeacons(beacons);
            }
            processBeacons(beacons);
        }

    }


}
