/*
 * Sends signed requests to the messaging backend and hands back Google Play Services Tasks that
 * run on one shared thread pool. Each operation builds an unsigned path from ids, the app name, a
 * public key and a fresh timestamp. It signs that path with the matching private key, which
 * belongs to the app or to a workspace. It then prefixes the host and a service path from
 * Constants. The task body makes the HTTP request and parses the XML reply into a Boolean, a list
 * or a notification. A failure listener logs the full URL.
 */
package com.evvonia.messangi.android.sdk;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiBeacon;
import com.evvonia.messangi.android.sdk.entities.MessangiGeofence;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.entities.MessangiSimpleResponse;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton class Messangi Api functions
 */

class MessangiAPI {
    private static final String TAG = "MessangiAPI";
    /**
     * Created eagerly when the class loads, and the constructor is private, so this is the only
     * instance; every operation is static, so callers need not go through it.
     */
    private static final MessangiAPI ourInstance = new MessangiAPI();
    /**
     * Resolved once at class load, so MessangiApp and MessangiInstanceId must be ready by then;
     * options and ids are still read from them on each call.
     */
    private static final MessangiApp app = MessangiApp.getInstance();
    private static final MessangiInstanceId instanceId = MessangiInstanceId.getInstance();
    /**
     * Shared by every request: each task body runs on a pooled thread, an idle thread is reused,
     * and a new one is created when none is free.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected static MessangiAPI getInstance() {
        return ourInstance;
    }

    private MessangiAPI() {
    }

    //-------------------------[BASIC CLIENT OPERATIONS]-----------------------//
    protected static Task<Boolean> pushRegister(String token) {
        // Options are read at call time, so a change made before this call is used in the URL.
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();

        // For device d1, app demo, token t, public key pk and timestamp ts, this gives
        // d1/demo/t/pk/ts. The values are joined raw, so a slash inside one of them would add a
        // path segment.
        String url_unsigned = instanceId.getDeviceID() + Constants.SPACER + options.getAppName() +
                Constants.SPACER + token + Constants.SPACER + options.getPublicKey() +
                Constants.SPACER + timeStamp;
        // Only the unsigned part is signed, with the app private key; the host and the service
        // path are not part of what is signed.
        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        // The host is joined directly to the service path, so it has to end with its own
        // separator, giving host + androidReg/d1/demo/t/pk/ts/ + signature.
        final String url = options.getHost() + Constants.ANDROID_REG + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        // Tasks.call runs the callable on the shared executor, and an exception thrown by the
        // request or by parsing fails the task.
        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // This call blocks, which is why it runs on a pool thread and not on the caller's
                // thread.
                String xmlResponse = Util.httpRequest(url);
                // True only when the parsed reply reports itself as valid; a reply that parses but
                // is not valid gives a successful task with false.
                return MessangiSimpleResponse.parse(xmlResponse).isValid();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // The listener only logs. addOnFailureListener returns the same task, so callers
                // still get the failure.
                Log.e(TAG, "Fail in PushToken Register - FAIL URL:" + url, exception);
            }
        });
    }


    protected static Task<Boolean> phoneRegister(final String phoneNumber) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Same shape as user registration, but the validation flag is always true, so the phone
        // number must later be confirmed through userValidation.
        String url_unsigned = instanceId.getDeviceID() + Constants.SPACER + options.getAppName() +
                Constants.SPACER + Constants.PLATFORM + Constants.SPACER + phoneNumber +
                Constants.SPACER + "true" + Constants.SPACER + options.getPublicKey() +
                Constants.SPACER + timeStamp;
        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        final String url = options.getHost() + Constants.REGISTER_USER + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiSimpleResponse.parse(xmlResponse).isValid();
        }).addOnFailureListener(exception -> {
            Log.e(TAG, "Fail in Phone Register - FAIL URL:" + url, exception);
        });
    }

    protected static Task<Boolean> userRegister(final String userId, final boolean requireValidation) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // The boolean becomes the literal segment true or false in the signed path.
        String url_unsigned = instanceId.getDeviceID() + Constants.SPACER + options.getAppName() +
                Constants.SPACER + Constants.PLATFORM + Constants.SPACER + userId +
                Constants.SPACER + (requireValidation ? "true" : "false") +
                Constants.SPACER + options.getPublicKey() + Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        final String url = options.getHost() + Constants.REGISTER_USER + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiSimpleResponse.parse(xmlResponse).isValid();
        }).addOnFailureListener(exception -> {
            Log.e(TAG, "Fail in User Register - FAIL URL:" + url, exception);
        });
    }

    /**
     * Remove User Registration from Server
     * @return Boolean Task (true on Success)
     */
    protected static Task<Boolean> unregisterUser(){
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Carries no user id; the server can tell which registration to remove only from the
        // device id, app name and platform.
        String url_unsigned = instanceId.getDeviceID() + Constants.SPACER + options.getAppName() +
                Constants.SPACER + Constants.PLATFORM + Constants.SPACER +
                options.getPublicKey() + Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        final String url = options.getHost() + Constants.UNREGISTER_USER + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiSimpleResponse.parse(xmlResponse).isValid();
        }).addOnFailureListener(exception -> {
            Log.e(TAG, "Fail in User UnRegister - FAIL URL:" + url, exception);
        });
    }


    /**
     * Registers user in a single step, without requiring validation
     *
     * @param deviceID device_id to auto-register to
     * @param userID   user_id to auto-register with
     * @return Boolean Task (true on Success)
     */
    protected static Task<Boolean> autoRegister(String deviceID, final String userID) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Uses the deviceID passed in rather than the stored one, and fixes the validation flag to
        // false, so no activation step follows.
        String url_unsigned = deviceID + Constants.SPACER + options.getAppName() +
                Constants.SPACER + Constants.PLATFORM + Constants.SPACER + userID +
                Constants.SPACER + "false" + Constants.SPACER + options.getPublicKey() +
                Constants.SPACER + timeStamp;



        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        final String url = options.getHost() + Constants.REGISTER_USER + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return MessangiSimpleResponse.parse(xmlResponse).isValid();
        }).addOnFailureListener(exception -> {
            Log.e(TAG, "Fail in User Register - FAIL URL:" + url, exception);
        });
    }

    /**
     * Validates the current user (device id must be registered already)
     *
     * @param activationCode Activation code to validate
     * @return Boolean Task (true on Success)
     */
    protected static Task<Boolean> userValidation(String activationCode) {
        final MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // The activation code takes the place where registration puts the user id, after the
        // stored device id, so the device must have registered first.
        String url_unsigned = instanceId.getDeviceID() + Constants.SPACER + options.getAppName() + Constants.SPACER +
                Constants.PLATFORM + Constants.SPACER + activationCode + Constants.SPACER + options.getPublicKey() +
                Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        final String url = options.getHost() + Constants.ACTIVATE_PHONE + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return MessangiSimpleResponse.parse(xmlResponse).isValid();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail in User Validation - FAIL URL:" + url, exception);
            }
        });
    }


    //-----------------------[SUBSCRIPTIONS OPERATIONS]----------------------------//

    /**
     * Returns Available Workspaces List
     *
     * @return Workspaces List Task
     */
    protected static Task<List<Workspace>> fetchAvailableWorkspaces() {
        // Without a registered user this throws on the caller's thread instead of returning a
        // failed task, so callers must check or catch it before waiting on a task.
        if (TextUtils.isEmpty(instanceId.getUserID()))
            throw new IllegalStateException("User Must Be Registered to use this method");

        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();

        // No device id is sent; the user is named by a userid= segment. For user u1 the path is
        // demo/ANDROID/userid=u1/pk/ts.
        String url_unsigned = options.getAppName() + Constants.SPACER + Constants.PLATFORM +
                Constants.SPACER + "userid=" + instanceId.getUserID() + Constants.SPACER +
                options.getPublicKey() + Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        final String url = options.getHost() + Constants.FETCH_WORKSPACES + Constants.SPACER +
                url_unsigned + Constants.SPACER + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            // The whole XML reply goes to Workspace.parse, and any parse exception fails the task.
            return Workspace.parse(xmlResponse);
        }).addOnFailureListener(exception ->
                Log.e(TAG, "Fetch Available Workspaces - FAIL URL:" + url, exception));

    }

    /**
     * Returns Subscribed Workspaces List
     *
     * @return Subscribed Workspaces List Task
     */
    protected static Task<List<Workspace>> fetchSubscribedWorkspaces() {
        if (TextUtils.isEmpty(instanceId.getUserID()))
            throw new IllegalStateException("User Must Be Registered to use this method");

        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Differs from the available-workspaces request only by this segment, for example
        // subscribed=true&userid=u1, which limits the reply to workspaces the user has joined.
        String url_unsigned = options.getAppName() + Constants.SPACER +
                Constants.PLATFORM + Constants.SPACER + "subscribed=true&userid="
                + instanceId.getUserID() + Constants.SPACER +
                options.getPublicKey() + Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        final String url = options.getHost() + Constants.FETCH_WORKSPACES + Constants.SPACER +
                url_unsigned + Constants.SPACER + signature;

        return Tasks.call(executor, () -> {
            String xmlResponse = Util.httpRequest(url);
            return Workspace.parse(xmlResponse);
        }).addOnFailureListener(exception ->
                Log.e(TAG, "Fetch Subscribed Workspaces - FAIL URL:" + url, exception));
    }

    /**
     * Register / Subscribe to a workspace
     *
     * @param workspace Target Workspace
     * @return Boolean Task (true on Success)
     */
    protected static Task<Boolean> subscribeToWorkspace(Workspace workspace) {
        // Unlike the fetch methods, a missing user id does not throw; it returns an already
        // completed task holding false.
        if (TextUtils.isEmpty(instanceId.getUserID()))
            return Tasks.forResult(false);

        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Uses the workspace public key, not the app key, and carries no device id.
        String url_unsigned = options.getAppName() + Constants.SPACER + Constants.PLATFORM +
                Constants.SPACER + instanceId.getUserID() + Constants.SPACER + workspace.getPublicKey()
                + Constants.SPACER + timeStamp;

        // Signed with the workspace private key, so the workspace must hold both of its keys.
        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        final String url = options.getHost() + Constants.JOIN_WORKSPACES + Constants.SPACER +
                url_unsigned + Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                // Success here means the reply text contains true anywhere, not a parsed validity
                // flag as in registration.
                return xmlResponse.contains("true");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail in Workspace Register - FAIL URL:" + url, exception);
            }
        });
    }

    /**
     * Un-Register / Un-Subscribe from a workspace
     *
     * @param workspace Target Workspace
     * @return Boolean Task (true on Success)
     */
    protected static Task<Boolean> unsubscribeFromWorkspace(Workspace workspace) {
        if (TextUtils.isEmpty(instanceId.getUserID()))
            return Tasks.forResult(false);

        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        String url_unsigned = options.getAppName() + Constants.SPACER + Constants.PLATFORM +
                Constants.SPACER + instanceId.getUserID() + Constants.SPACER + workspace.getPublicKey()
                + Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        // Same signed path as joining a workspace; only the service path, detachWorkspace,
        // differs.
        final String url = options.getHost() + Constants.LEAVE_WORKSPACES + Constants.SPACER +
                url_unsigned + Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return xmlResponse.contains("true");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail in Workspace Unregister - FAIL URL:" + url, exception);
            }
        });
    }

    //---------------------------[MESSAGING OPERATIONS]----------------------------//

    /**
     * Fetches Message Body by ID for a specific Workspace
     *
     * @param message_id workspace message id
     * @param workspace  target workspace
     * @return Messangi Notification Task
     */
    protected static Task<MessangiNotification> fetchMessage(String message_id, Workspace workspace) {
        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Only the message id, the workspace public key and the timestamp are sent, with no app
        // name or device id; the literal slash has the same value as SPACER.
        String url_unsigned = message_id + "/" + workspace.getPublicKey() + Constants.SPACER + timeStamp;
        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        final String url = options.getHost() + Constants.MESSAGE_CONTENT + Constants.SPACER +
                url_unsigned + Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<MessangiNotification>() {
            @Override
            public MessangiNotification call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                // The reply is parsed into one notification, and a parse exception fails the task.
                return MessangiNotification.parse(xmlResponse);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail fetch message in Workspace- FAIL URL:" + url, exception);
            }
        });
    }

    /**
     * Notify message as delivered to device
     *
     * @param messageID message id to notify
     * @param workspace workspace to send notification
     * @return Boolean Task (true on Success)
     */
    protected static Task<Boolean> notifyDelivered(final String messageID, final Workspace workspace) {
        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // The status segment is always DELIVERED_TO_DEVICE; this method reports no other state.
        String url_unsigned = messageID + Constants.SPACER + "DELIVERED_TO_DEVICE" + Constants.SPACER +
                workspace.getPublicKey() + Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        final String url = options.getHost() + Constants.NOTIFY_MESSAGE_DELIVERED + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                // Like the workspace calls, success is a substring check on the reply for true.
                return xmlResponse.contains("true");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail in Notify Status Message - FAIL URL:" + url,
                        exception);
            }
        });
    }

    /**
     * Fetch all messages that are pending for this device
     *
     * @return pending messages list
     */
    protected static Task<List<MessangiNotification>> fetchPendingMessages() {
        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Pending messages are keyed by the stored device id and signed with the app keys, not
        // with a workspace's keys.
        String url_unsigned = instanceId.getDeviceID() + Constants.SPACER + options.getAppName() +
                Constants.SPACER + Constants.PLATFORM + Constants.SPACER + options.getPublicKey() +
                Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, options.getPrivateKey());

        final String url = options.getHost() + Constants.PENDING_MESSAGES + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<List<MessangiNotification>>() {
            @Override
            public List<MessangiNotification> call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                // The reply may hold several messages, and parseMultiple turns them into one list.
                return MessangiNotification.parseMultiple(xmlResponse);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception);
            }
        });
    }

    //----------------------[GEOFENCE OPERATIONS]---------------------//

    /**
     * Fetch Geofence list by workspace
     *
     * @param workspace target workspace
     * @return Geofence list task
     */
    protected static Task<List<MessangiGeofence>> getGeofences(final Workspace workspace) {
        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Only the app name, the workspace public key and the timestamp are signed, so the list is
        // scoped to that workspace.
        String url_unsigned = options.getAppName() + Constants.SPACER + workspace.getPublicKey() + Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        final String url = options.getHost() + Constants.GEOFENCES_LIST + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<List<MessangiGeofence>>() {
            @Override
            public List<MessangiGeofence> call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return MessangiGeofence.parse(xmlResponse);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception);
            }
        });
    }

    //----------------------[Beacon OPERATIONS]---------------------//

    /**
     * Fetch Beacon list by workspace
     *
     * @param workspace target workspace
     * @return Beacon list task
     */
    protected static Task<List<MessangiBeacon>> getBeacons(final Workspace workspace) {
        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // Same path and signing shape as the geofence request; only the service path and the
        // parser differ.
        String url_unsigned = options.getAppName() + Constants.SPACER + workspace.getPublicKey() + Constants.SPACER + timeStamp;

        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        final String url = options.getHost() + Constants.BEACONS_LIST + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<List<MessangiBeacon>>() {
            @Override
            public List<MessangiBeacon> call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                return MessangiBeacon.parse(xmlResponse);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception);
            }
        });
    }

    /**
     * @param fence_id  fence id from geofence object
     * @param status    status from event
     * @param lat       Latitude
     * @param lon       Longitude
     * @param type      event type
     * @param workspace target workspace
     * @return Boolean Task (true on Success)
     */

    protected static Task<Boolean> geoFenceEvent(String fence_id, String status, double lat, double lon,
                                                 String type, Workspace workspace) {
        MessangiOptions options = app.getOptions();
        String timeStamp = Util.generateTimeStamp();
        // The same timestamp appears twice, once after the status and once at the end. The
        // coordinates use Java's default double text, so 10.5 becomes 10.5 and 0.00001 becomes
        // 1.0E-5.
        String url_unsigned = fence_id + Constants.SPACER + instanceId.getDeviceID() + Constants.SPACER +
                status + Constants.SPACER + timeStamp + Constants.SPACER + lat + Constants.SPACER + lon +
                Constants.SPACER + type + Constants.SPACER + options.getAppName() +
                Constants.SPACER + Constants.PLATFORM + Constants.SPACER + workspace.getPublicKey() +
                Constants.SPACER + timeStamp;

        // Signed with the workspace private key, so the event is tied to the workspace that owns
        // the fence.
        String signature = Util.generateSignature(url_unsigned, workspace.getPrivateKey());

        final String url = options.getHost() + Constants.REGION_EVENT + Constants.SPACER + url_unsigned +
                Constants.SPACER + signature;

        return Tasks.call(executor, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String xmlResponse = Util.httpRequest(url);
                // Success is again the reply containing true, so any reply without that text gives
                // false, not a failed task.
                return xmlResponse.contains("true");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e(TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception);
            }
        });
    }
}
