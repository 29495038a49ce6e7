/*
 * Calls the server's geofence endpoints for one workspace, running each HTTP call on a shared
 * thread pool and returning it as a Play services Task. Instances are cached per workspace public
 * key and reached through getInstances. Each request joins path segments into an unsigned string,
 * signs it with the workspace private key and appends the signature as the last segment. Failures
 * are logged with the full URL and still fail the returned task.
 */
package com.evvonia.messangi.android.sdk.geofences;

import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.Constants;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class GeofenceAPI {

    private static final String TAG = "GeofenceAPI";

    /**
     * Holds one instance per workspace public key; this class only adds entries.
     */
    private static Map<String, GeofenceAPI> map = new ArrayMap<>();

    /**
     * Shared by every instance; idle threads are reused, and new ones start when all are busy.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final MessangiApp app;
    private final Workspace workspace;

    public static GeofenceAPI getInstances(Workspace workspace) {
        // A second workspace with the same public key gets the cached instance, which is still
        // bound to the first workspace's private key.
        GeofenceAPI self = map.get(workspace.getPublicKey());
        if (self == null) {
            self = new GeofenceAPI(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private GeofenceAPI(Workspace workspace) {
        this.app = MessangiApp.getInstance();
        this.workspace = workspace;
    }

    protected Task<List<MessangiGeofence>> getGeofences() {
        MessangiOptions options = app.getOptions();
        // With app name "demo" and key "k1" this gives "demo/k1/<timestamp>", so the signed string
        // changes with the timestamp.
        String url_unsigned = options.getAppName() + "/" + workspace.getPublicKey() + "/" + Util.generateTimeStamp();
        String url = options.getHost() + Constants.GEOFENCES_LIST + "/" + url_unsigned + "/"
                + Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        return Tasks.call(executor, () -> MessangiGeofence.parse(Util.httpRequest(url)))
                .addOnFailureListener(e -> MessangiLog.error(TAG, "Fail Fetching Geofences - FAIL URL:" + url, e));
    }

    /**
     * Reports a region event (type GEOFENCE or BEACON) of this workspace
     */
    protected Task<Boolean> geoFenceEvent(String fenceId, String status, double lat, double lon, String type) {
        MessangiOptions options = app.getOptions();
        // One timestamp fills both the event-time segment and the final segment, so the two always
        // match.
        String timeStamp = Util.generateTimeStamp();
        String url_unsigned = fenceId + "/" + MessangiInstanceId.getInstance().getDeviceID() + "/" + status + "/"
                + timeStamp + "/" + lat + "/" + lon + "/" + type + "/" + options.getAppName() + "/"
                + Constants.PLATFORM + "/" + workspace.getPublicKey() + "/" + timeStamp;
        String url = options.getHost() + Constants.REGION_EVENT + "/" + url_unsigned + "/"
                + Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        // Success means the raw response contains "true" anywhere; the response is not parsed.
        return Tasks.call(executor, () -> Util.httpRequest(url).contains("true"))
                .addOnFailureListener(e -> MessangiLog.error(TAG, "Fail Notifying Region Event - FAIL URL:" + url, e));
    }
}
