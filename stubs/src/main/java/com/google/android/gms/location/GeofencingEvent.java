// Stand-in for Google Play services location GeofencingEvent (device side): reads back the extras the device put on a geofence PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(Device.ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(Device.TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        // An intent without fence ids throws NullPointerException here; Play services returns
        // null.
        for (String id : intent.getStringArrayListExtra(Device.FENCE_IDS)) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(Device.LOCATION);
    }
}
