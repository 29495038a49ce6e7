// Stand-in for AltBeacon RangeNotifier (Bluetooth side): told the beacons ranged in a region.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
