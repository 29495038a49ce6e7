/*
 * Reports a latitude and longitude to the configured host through signed URLs, keeping one cached
 * LocationAPI per workspace public key. Each call builds a slash-separated path of the action, a
 * timestamp, the coordinates and the public key, then signs it with the workspace private key. The
 * signature is appended and the request runs on a shared thread pool. The returned Task resolves
 * to whether the response text contains "true". sendLocation also embeds the user id and the
 * literal "APP" segment, and it skips the network when no user id exists.
 */
package com.evvonia.messangi.android.sdk.location;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.commons.Util;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class LocationAPI {

    private final static String TAG = "NotificationAPI";

    /**
     * Shared by all instances; a cached pool creates threads on demand and reuses idle ones.
     */
    private final static ExecutorService executor = Executors.newCachedThreadPool();

    private static Map<String, LocationAPI> map = new ArrayMap<>();
    private static final MessangiInstanceId instanceId = MessangiInstanceId.getInstance();

    private final MessangiApp app = MessangiApp.getInstance();
    private final Workspace workspace ;

    public static LocationAPI getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static LocationAPI getInstances(Workspace workspace) {
        // A later Workspace with the same public key gets the instance built for the first one,
        // which keeps that first workspace's private key for signing.
        LocationAPI self = map.get(workspace.getPublicKey());
        if(self == null) {
            self = new LocationAPI(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private LocationAPI(Workspace workspace) {
        this.workspace = workspace;
    }

    protected Task<Boolean> sendLocation(String action, double latitude, double longitude)  {

        // TextUtils.isEmpty treats null and "" alike, so with no user id the Task completes at
        // once with false.
        if (TextUtils.isEmpty(instanceId.getUserID()))
            return Tasks.forResult(false);

        MessangiOptions options = app.getOptions();

        String datetime = Util.generateTimeStamp();

        // With action "enter", user "u1", timestamp T, latitude 10.5, longitude -3.25 and key K
        // this yields "enter/u1/T/10.5/-3.25/APP/K/T", with the timestamp both third and last;
        // doubles go through Double.toString, so 0.0001 becomes "1.0E-4".
        String url_unsigned =
                action + "/" +
                        instanceId.getUserID() + "/" +
                        datetime + "/" +
                        latitude + "/" +
                        longitude + "/" +
                        "APP" + "/" +
                        this.workspace.getPublicKey() + "/" +
                        datetime;

        String signature = Util.generateSignature(url_unsigned, this.workspace.getPrivateKey());

        // The host is joined to "sendLocation" with no separator, so any slash between them must
        // come from the host string.
        String url = options.getHost() + "sendLocation" +  "/" + url_unsigned + "/" + signature;

        // Any exception thrown by httpRequest fails the Task and reaches the failure listener.
        // Success is a plain substring test, so any response containing "true" anywhere yields
        // true.
        return Tasks.call(executor, () -> {
            String xml_response = Util.httpRequest(url);
            return xml_response.contains("true");
        }).addOnFailureListener((exception) -> {
            MessangiLog.error(TAG,"Fail Fetching Pending Message - FAIL URL:" + url, exception);
        });

    }

    protected Task<Boolean> sendUserLocation(String action, double latitude, double longitude)  {

        MessangiOptions options = app.getOptions();

        String datetime = Util.generateTimeStamp();

        // Unlike sendLocation there is no user id, no "APP" segment and no early exit: the same
        // inputs give "enter/T/10.5/-3.25/K/T".
        String url_unsigned =
                action + "/" +
                        datetime + "/" +
                        latitude + "/" +
                        longitude + "/" +
                        this.workspace.getPublicKey() + "/" +
                        datetime;

        String signature = Util.generateSignature(url_unsigned, this.workspace.getPrivateKey());

        String url = options.getHost() + "sendUserLocation" +  "/" + url_unsigned + "/" + signature;

        return Tasks.call(executor, () -> {
            String xml_response = Util.httpRequest(url);
            return xml_response.contains("true");
        }).addOnFailureListener((exception) -> {
            MessangiLog.error(TAG,"Fail Fetching Pending Message - FAIL URL:" + url, exception);
        });

    }

}
