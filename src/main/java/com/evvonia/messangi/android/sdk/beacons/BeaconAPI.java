/*
 * Builds signed GET URLs for the beacon endpoints and runs them as Play Services Tasks on a shared
 * thread pool. Each URL is the host and endpoint, then a slash-separated path of fields, then a
 * signature computed over that path with the workspace private key. getBeacons parses the response
 * into MessangiBeacon objects, and beaconEvent reports a region enter or exit. One instance is
 * cached for each workspace public key. Failures are logged and also left on the returned Task.
 */
package com.evvonia.messangi.android.sdk.beacons;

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
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BeaconAPI {

    private static final String TAG = "BeaconAPI";

    private static Map<String, BeaconAPI> map = new ArrayMap<>();

    /**
     * Shared by all workspaces. A cached pool creates threads on demand and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final MessangiApp app;
    private final Workspace workspace;

    public static BeaconAPI getInstances(Workspace workspace) {
        BeaconAPI self = map.get(workspace.getPublicKey());
        if (self == null) {
            self = new BeaconAPI(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private BeaconAPI(Workspace workspace) {
        this.app = MessangiApp.getInstance();
        this.workspace = workspace;
    }

    protected Task<List<MessangiBeacon>> getBeacons() {
        MessangiOptions options = app.getOptions();
        // The signed part is appName/publicKey/timestamp. The host and the endpoint path are not
        // covered by the signature.
        String url_unsigned = options.getAppName() + "/" + workspace.getPublicKey() + "/" + Util.generateTimeStamp();
        String url = options.getHost() + Constants.BEACONS_LIST + "/" + url_unsigned + "/"
                + Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        return Tasks.call(executor, () -> MessangiBeacon.parse(Util.httpRequest(url)))
                .addOnFailureListener(e -> MessangiLog.error(TAG, "Fail Fetching Beacons - FAIL URL:" + url, e));
    }

    protected Task<Boolean> beaconEvent(String regionId, String status, double lat, double lon) {
        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // The same timestamp appears twice, after the status and at the end, so it is generated
        // once. Coordinates are written in Java's double text, for example -1.0.
        String url_unsigned = regionId + "/" + MessangiInstanceId.getInstance().getDeviceID() + "/" + status + "/"
                + timeStamp + "/" + lat + "/" + lon + "/BEACON/" + options.getAppName() + "/"
                + Constants.PLATFORM + "/" + workspace.getPublicKey() + "/" + timeStamp;
        String url = options.getHost() + Constants.REGION_EVENT + "/" + url_unsigned + "/"
                + Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        // The result is true when the response body contains "true" anywhere. The task fails only
        // when the request throws.
        return Tasks.call(executor, () -> Util.httpRequest(url).contains("true"))
                .addOnFailureListener(e -> MessangiLog.error(TAG, "Fail Notifying Beacon Event - FAIL URL:" + url, e));
    }
}
