// Stand-in for AltBeacon BeaconParser (Bluetooth side): a frame layout; simulated beacons carry their identifiers, so nothing is parsed.
package org.altbeacon.beacon;

public class BeaconParser {

    public BeaconParser setBeaconLayout(String layout) {
        return this;
    }
}
