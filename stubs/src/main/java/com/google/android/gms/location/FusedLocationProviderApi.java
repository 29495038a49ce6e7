// Stand-in for Google Play services FusedLocationProviderApi (device side, GoogleApiClient style): the mock device location.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return Device.lastLocation();
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        Device.addListener(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Device.removeListener(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /**
     * Works without mock mode; Play services fails this unless setMockMode(client, true) came
     * first.
     */
    public PendingResult<Status> setMockLocation(GoogleApiClient client, Location location) {
        Device.setLocation(client.getContext(), location);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
