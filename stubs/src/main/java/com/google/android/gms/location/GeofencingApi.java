// Stand-in for Google Play services location GeofencingApi (device side, GoogleApiClient style): adds and removes geofences on the device.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class GeofencingApi {

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        Device.addGeofences(client.getContext(), request, intent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        Device.removeGeofences(requestIds);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
