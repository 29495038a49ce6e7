package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;

import java.util.List;

/**
 * Keeps each geofence's creation, last enter and last exit times across transition events. The
 * fences themselves are the ones stored for the subscribed workspaces.
 */
class SimpleGeofenceStore {

    private final SharedPreferences times;
    private final List<Workspace> workspaces;

    /**
     * Reads the stored workspaces once; every lookup for the event at hand uses them.
     */
    public SimpleGeofenceStore(Context context) {
        this.times = context.getSharedPreferences("SimpleGeofenceStore", Context.MODE_PRIVATE);
        this.workspaces = Util.getStoredWorkspaces(context);
    }

    /**
     * The stored fence with this id, with its saved times; null when no stored workspace holds it.
     */
    public GeoFenceVO getGeofence(String id) {
        Workspace workspace = getWorkspace(id);
        if (workspace == null) {
            return null;
        }
        for (GeoFenceVO geofence : workspace.getGeofences()) {
            if (geofence.getId().equals(id)) {
                geofence.setCreationTime(times.getLong(id + ".creation", geofence.getCreationTime()));
                geofence.setLastEnterTime(times.getLong(id + ".enter", geofence.getLastEnterTime()));
                geofence.setLastExitTime(times.getLong(id + ".exit", geofence.getLastExitTime()));
                return geofence;
            }
        }
        return null;
    }

    public void saveGeofence(String id, GeoFenceVO geofence) {
        times.edit().putLong(id + ".creation", geofence.getCreationTime())
                .putLong(id + ".enter", geofence.getLastEnterTime())
                .putLong(id + ".exit", geofence.getLastExitTime()).apply();
    }

    /**
     * The stored workspace whose geofences hold this id, or null.
     */
    public Workspace getWorkspace(String id) {
        for (Workspace workspace : workspaces) {
            for (GeoFenceVO geofence : workspace.getGeofences()) {
                if (geofence.getId().equals(id)) {
                    return workspace;
                }
            }
        }
        return null;
    }
}
