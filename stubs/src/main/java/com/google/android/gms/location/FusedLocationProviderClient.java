// Stand-in for Google Play services FusedLocationProviderClient (device side, client style): the mock device location.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(Device.lastLocation());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        Device.addUpdates(intent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        Device.removeUpdates(intent);
        return Tasks.forResult(null);
    }

    /**
     * Works without setMockMode(true), which Play services requires before accepting a mock
     * location.
     */
    public Task<Void> setMockLocation(Location location) {
        Device.setLocation(context, location);
        return Tasks.forResult(null);
    }
}
