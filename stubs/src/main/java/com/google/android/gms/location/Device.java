// Stand-in for Google Play services location (device side): geofences and location requests of both client styles, fed mock locations.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Device {

    static final String LOCATIONS = "com.google.android.gms.location.LOCATIONS";
    static final String TRANSITION = "com.google.android.gms.location.TRANSITION";
    static final String FENCE_IDS = "com.google.android.gms.location.FENCE_IDS";
    static final String LOCATION = "com.google.android.gms.location.LOCATION";
    static final String ERROR = "com.google.android.gms.location.ERROR";

    private static Location last;
    private static final Set<LocationListener> listeners = new LinkedHashSet<>();
    private static final Set<PendingIntent> updates = new LinkedHashSet<>();
    private static final Map<String, Watch> fences = new LinkedHashMap<>();

    private Device() {
    }

    static final class Fence implements Geofence {
        final String id;
        final int transitions;
        final double latitude;
        final double longitude;
        final float radius;
        final long duration;

        Fence(String id, int transitions, double latitude, double longitude, float radius, long duration) {
            this.id = id;
            this.transitions = transitions;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.duration = duration;
        }

        @Override
        public String getRequestId() {
            return id;
        }
    }

    private static final class Watch {
        final Fence fence;
        final PendingIntent intent;
        final int initialTrigger;
        final long expiresAt;
        Boolean inside;

        Watch(Fence fence, PendingIntent intent, int initialTrigger) {
            this.fence = fence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = fence.duration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.duration;
        }
    }

    static synchronized Location lastLocation() {
        return last;
    }

    static synchronized void addListener(LocationListener listener) {
        listeners.add(listener);
    }

    static synchronized void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    static synchronized void addUpdates(PendingIntent intent) {
        updates.add(intent);
    }

    static synchronized void removeUpdates(PendingIntent intent) {
        updates.remove(intent);
    }

    static synchronized void addGeofences(Context context, GeofencingRequest request, PendingIntent intent) {
        for (Geofence geofence : request.geofences) {
            Watch watch = new Watch((Fence) geofence, intent, request.initialTrigger);
            fences.put(geofence.getRequestId(), watch);
            if (last != null) {
                check(context, watch, last);
            }
        }
    }

    static synchronized void removeGeofences(List<String> requestIds) {
        fences.keySet().removeAll(requestIds);
    }

    static synchronized void setLocation(Context context, Location location) {
        last = location;
        for (LocationListener listener : new ArrayList<>(listeners)) {
            // Listeners run synchronously on the thread that sets the location; Play services
            // delivers LocationListener calls through a Looper.
            listener.onLocationChanged(location);
        }
        for (PendingIntent intent : new ArrayList<>(updates)) {
            send(context, intent, new Intent().putParcelableArrayListExtra(LOCATIONS, new ArrayList<>(Collections.singletonList(location))));
        }
        for (Iterator<Watch> it = fences.values().iterator(); it.hasNext(); ) {
            Watch watch = it.next();
            if (SystemClock.elapsedRealtime() >= watch.expiresAt) {
                it.remove();
            } else {
                check(context, watch, location);
            }
        }
    }

    // A fence reports the change of side; a fence whose side is not yet known reports only what its request's initial trigger asks.
    private static void check(Context context, Watch watch, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), watch.fence.latitude, watch.fence.longitude, distance);
        boolean inside = distance[0] <= watch.fence.radius;
        int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        boolean changed = watch.inside == null ? (watch.initialTrigger & transition) != 0 : watch.inside != inside;
        watch.inside = inside;
        if (changed && (watch.fence.transitions & transition) != 0) {
            send(context, watch.intent, new Intent().putExtra(TRANSITION, transition)
                    .putStringArrayListExtra(FENCE_IDS, new ArrayList<>(Collections.singletonList(watch.fence.id)))
                    .putExtra(LOCATION, location));
        }
    }

    private static void send(Context context, PendingIntent intent, Intent fillIn) {
        try {
            intent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // The app cancelled it: nobody is left to tell.
        }
    }
}
