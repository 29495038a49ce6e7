// Stand-in for AltBeacon BeaconSimulator (Bluetooth side): the beacons the device sees instead of radio ones.
package org.altbeacon.beacon.simulator;

import org.altbeacon.beacon.Beacon;

import java.util.List;

public interface BeaconSimulator {
    List<Beacon> getBeacons();
}
