// Stand-in for Google Play services location GeofencingClient (device side, client style): adds and removes geofences on the device.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class GeofencingClient {

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        Device.addGeofences(context, request, intent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        Device.removeGeofences(requestIds);
        return Tasks.forResult(null);
    }
}
