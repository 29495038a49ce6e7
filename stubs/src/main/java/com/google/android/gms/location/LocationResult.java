// Stand-in for Google Play services location LocationResult (device side): reads back the locations the device put on an update PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent.hasExtra(Device.LOCATIONS);
    }

    public static LocationResult extractResult(Intent intent) {
        return hasResult(intent) ? new LocationResult(intent.<Location>getParcelableArrayListExtra(Device.LOCATIONS)) : null;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
