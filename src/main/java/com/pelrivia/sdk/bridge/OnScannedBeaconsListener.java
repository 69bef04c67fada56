/*
 * Callback handed the AltBeacon beacons found by a scan, as a collection.
 */
package com.pelrivia.sdk.bridge;

import org.altbeacon.beacon.Beacon;

import java.util.Collection;

public interface OnScannedBeaconsListener {
    void onScannedBeacons(Collection<Beacon> beacons);
}
