/*
 * Builds signed GET URLs for the messaging server and runs each request on a shared cached thread
 * pool. Each call returns a Play Services Task that resolves to parsed notifications or a success
 * flag. Instances are cached per workspace public key, so every call for a workspace reuses the
 * same object and its keys. Every request method follows the same path: join its arguments, the
 * public key and a fresh timestamp into a slash-separated path, sign that path with the workspace
 * private key, and append path and signature to the configured host plus an endpoint name. The XML
 * response is then fetched and parsed off the calling thread, and failures are logged with the
 * full URL and still surface through the returned Task.
 */
package com.evvonia.messangi.android.sdk.notifications;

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
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.entities.MessangiSimpleResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class NotificationAPI {

    private static final String TAG = "NotificationAPI";

    /**
     * One instance per workspace public key, filled lazily by getInstances and never emptied.
     */
    private static Map<String, NotificationAPI> map = new ArrayMap<>();

    /**
     * Read once when the class loads; device and user ids are queried from it each time a request
     * is built.
     */
    private static final MessangiInstanceId instanceId = MessangiInstanceId.getInstance();

    /**
     * Shared by all workspaces; a cached pool creates threads as needed and reuses idle ones, so
     * concurrent requests do not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final MessangiApp app;
    private final Workspace workspace;

    public static NotificationAPI getInstances() {
        return NotificationAPI.getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static NotificationAPI getInstances(Workspace workspace) {

        // The lookup is by public key, so two Workspace objects with the same public key share one
        // instance; a null workspace throws NullPointerException here.
        NotificationAPI self = map.get(workspace.getPublicKey());

        if (self == null) {
            self = new NotificationAPI(workspace);
            map.put(workspace.getPublicKey(), self);
        }

        return self;
    }

    private NotificationAPI(Workspace workspace) {
        this.app = MessangiApp.getInstance();
        this.workspace = workspace;
    }

    /**
     * The signed path is deviceId/appName/ANDROID/publicKey/timestamp, and the device id comes
     * from the shared instance id, not the workspace; the Task yields the list built by
     * MessangiNotification.parseMultiple.
     */
    protected Task<List<MessangiNotification>> fetchPendingMessages() {

        // Options are read on every call, so a changed host or app name applies to the next
        // request.
        MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        String url_unsigned = new StringBuilder()
                .append(instanceId.getDeviceID()).append("/")
                .append(options.getAppName()).append("/")
                .append("ANDROID").append("/")
                .append(workspace.getPublicKey()).append("/")
                .append(timeStamp).toString();

        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        String url = new StringBuilder().append(options.getHost()).append("getPendingMessages")
                .append("/").append(url_unsigned)
                .append("/").append(signature).toString();

        // Only the HTTP call and parsing run on the executor; URL building and signing happen on
        // the caller's thread before the Task exists.
        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiNotification.parseMultiple(xmlResponse);
        }).addOnFailureListener(e -> MessangiLog.error(TAG,
                "Fail Fetching Pending Message - FAIL URL:" + url, e));
    }

    protected Task<MessangiNotification> fetchMessage(String message_id) {

        MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        // For id 42 and public key abc the signed path is 42/abc/<timestamp>, and the URL becomes
        // host + getMessage/42/abc/<timestamp>/<signature>.
        String url_unsigned = message_id
                + "/" + workspace.getPublicKey()
                + "/" + timeStamp;

        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        String url = new StringBuilder().append(options.getHost()).append("getMessage")
                .append("/").append(url_unsigned)
                .append("/").append(signature).toString();

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiNotification.parse(xmlResponse);
        }).addOnFailureListener(exception -> MessangiLog.error(TAG,
                "Fail fetch message in Workspace- FAIL URL:" + url, exception));
    }

    /**
     * @param messageId The message to update
     * @return boolean result
     */
    protected Task<Boolean> notifyDelivered(String messageId) {

        MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        // The status is fixed to DELIVERED_TO_DEVICE and the endpoint is updateMsgStatus, whereas
        // updateMessage takes a caller-supplied status and calls updateMessageStatus.
        String url_unsigned = messageId
                + "/" + "DELIVERED_TO_DEVICE"
                + "/" + workspace.getPublicKey()
                + "/" + timeStamp;

        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        String url = new StringBuilder().append(options.getHost()).append("updateMsgStatus")
                .append("/").append(url_unsigned)
                .append("/").append(signature).toString();


        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            // Success is a plain substring test: any response containing true anywhere yields
            // true, otherwise false, without parsing the XML.
            return xmlResponse.contains("true");
        }).addOnFailureListener(exception -> MessangiLog.error(TAG,
                "Fail in Notify Status Message - FAIL URL:" + url, exception));
    }

    protected Task<Boolean> updateMessage(String message_id, String status) {

        MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();
        // The status is inserted into the path exactly as passed; the result is the validity flag
        // of the parsed simple response.
        String url_unsigned = message_id
                + "/" + status
                + "/" + workspace.getPublicKey()
                + "/" + timeStamp;

        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        String url = new StringBuilder().append(options.getHost()).append("updateMessageStatus")
                .append("/").append(url_unsigned)
                .append("/").append(signature).toString();

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiSimpleResponse.parse(xmlResponse).isValid();
        }).addOnFailureListener(exception -> MessangiLog.error(TAG,
                "Fail Fetching Pending Message - FAIL URL:" + url, exception));
    }

    protected Task<Boolean> sendResponse(String text) {
        // Checked before anything else and thrown on the calling thread, not through the Task, so
        // the user must be registered before calling.
        if (TextUtils.isEmpty(instanceId.getUserID()))
            throw new IllegalStateException("User Must Be Registered to use this method");

        MessangiOptions options = app.getOptions();

        try {
            // The reply text is Base64-encoded by Util.safeBase64Encode before it becomes a path
            // segment, and the signature covers the encoded form.
            text = Util.safeBase64Encode(text);

            String timeStamp = Util.generateTimeStamp();
            String url_unsigned = text
                    + "/" + instanceId.getUserID()
                    + "/" + options.getAppName()
                    + "/" + "ANDROID"
                    + "/" + workspace.getPublicKey()
                    + "/" + timeStamp;

            String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

            String url = new StringBuilder().append(options.getHost()).append("sendResponse")
                    .append("/").append(url_unsigned)
                    .append("/").append(signature).toString();

            return Tasks.call(executor, () -> {
                String xmlResponse = Util.httpRequest(url);
                return MessangiSimpleResponse.parse(xmlResponse).isValid();
            }).addOnFailureListener(exception -> MessangiLog.error(TAG,
                    "Fail Fetching Pending Message - FAIL URL:" + url, exception));

        } catch (UnsupportedEncodingException e) {
            MessangiLog.error(e.getLocalizedMessage(), e);
            // On an encoding failure the method returns null instead of a Task, so callers must
            // check for null before attaching listeners.
            return null;
        }
    }
}
