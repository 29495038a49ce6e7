/*
 * Builds signed GET URLs for the notification server and runs each request on a shared thread
 * pool, returning Play Services Tasks. Each method joins its path segments with "/" and ends them
 * with a fresh timestamp. It signs that string with a private key through Util.generateSignature
 * and appends the signature as the last segment after the host and endpoint name. The XML response
 * is turned into notifications or a boolean. Instances are cached per workspace public key, and
 * every request logs its failure through a listener while the failure still reaches the returned
 * Task.
 */
package com.evvonia.messangi.android.sdk.notifications;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.MessangiOptions;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.Util;
import com.evvonia.messangi.android.sdk.entities.MessangiNotification;
import com.evvonia.messangi.android.sdk.entities.MessangiSimpleResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-workspace HTTP proxy to the notification endpoints of the server.
 */
class NotificationAPI {

    private static final String TAG = "NotificationAPI";

    /**
     * Cache of proxies keyed by workspace public key, filled lazily by getInstances.
     */
    private static Map<String, NotificationAPI> map = new ArrayMap<>();

    private static final MessangiInstanceId instanceId = MessangiInstanceId.getInstance();
    /**
     * Cached pool shared by every instance, so requests from all workspaces run concurrently on
     * threads created as needed.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static NotificationAPI getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    /**
     * Repeated calls with the same public key return the same instance; the first call for a key
     * creates and stores it.
     */
    public static NotificationAPI getInstances(Workspace workspace) {
        NotificationAPI self = map.get(workspace.getPublicKey());
        if (self == null) {
            self = new NotificationAPI(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private final Workspace workspace;
    private final MessangiApp app;

    private NotificationAPI( Workspace workspace) {
        this.app = MessangiApp.getInstance();
        this.workspace = workspace;
    }

    /**
     * Fetch all pending messages for the current User from Messangi Server.
     */
    protected Task<List<MessangiNotification>> fetchPendingMessages( ) {

        // Options are read on every call, so changes to host or keys apply to the next request.
        final MessangiOptions options = app.getOptions();

        // The timestamp is part of the signed string, so each call produces a different signature
        // even for identical parameters.
        String timeStamp = Util.generateTimeStamp();

        // Unlike the other requests, this one identifies the device and app and signs with the app
        // options' keys rather than the workspace's. For example the unsigned path is
        // "<deviceId>/<appName>/ANDROID/<publicKey>/<timestamp>", and the final URL is host +
        // "getPendingMessages/" + that path + "/" + signature.
        final String url_unsigned = instanceId.getDeviceID( ) + "/" +
                                    options.getAppName( ) + "/" +
                                    "ANDROID" + "/" + options.getPublicKey( ) + "/" + timeStamp;

        final String signature = Util.generateSignature( url_unsigned, options.getPrivateKey( ) );

        final String url = options.getHost() + "getPendingMessages" + "/" + url_unsigned + "/" + signature;


        // Tasks.call runs the callable on the executor; an exception from the HTTP request or from
        // parsing fails the Task and triggers the listener below.
        return Tasks.call( executor, ( ) -> {

            String xmlResponse = Util.httpRequest( url );

            return MessangiNotification.parseMultiple( xmlResponse );

        }).addOnFailureListener( exception -> {

            Util.error( TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception );

        } );
    }


    /**
     * Fetch Message for specific MessageID for the Workspace
     */
    protected Task<MessangiNotification> fetchMessage( String message_id ) {

        final MessangiOptions options = app.getOptions();

        final String timeStamp = Util.generateTimeStamp();

        // Signed with the workspace's keys, so the server resolves the message within that
        // workspace.
        final String url_unsigned = message_id + "/" +
                                    workspace.getPublicKey( ) + "/" + timeStamp;

        final String signature = Util.generateSignature( url_unsigned, workspace.getPrivateKey( ) );

        final String url = options.getHost() + "getMessage" + "/" + url_unsigned + "/" + signature;


        return Tasks.call( executor, new Callable<MessangiNotification>( ) {

            @Override
            public MessangiNotification call( ) throws Exception {

                String xmlResponse = Util.httpRequest( url );

                return MessangiNotification.parse( xmlResponse );

            }

        } ).addOnFailureListener( new OnFailureListener( ) {
            @Override
            public void onFailure( @NonNull Exception exception ) {
                Util.error( TAG, "Fail fetch message in Workspace- FAIL URL:" + url, exception );
            }
        } );
    }

    /**
     * Notify Message has been Delivered to the Device
     */
    protected Task<Boolean> notifyDelivered( String messageId ) {

        final MessangiOptions options = app.getOptions();

        final String timeStamp = Util.generateTimeStamp();

        // The status segment is the fixed value DELIVERED_TO_DEVICE, unlike updateMessage where
        // the caller supplies it.
        final String url_unsigned = messageId + "/" + "DELIVERED_TO_DEVICE" + "/" +
                                    workspace.getPublicKey() + "/" + timeStamp;

        final String signature = Util.generateSignature( url_unsigned, workspace.getPrivateKey( ) );

        final String url = options.getHost() + "updateMsgStatus" + "/" + url_unsigned + "/" + signature;


        return Tasks.call( executor, new Callable<Boolean>( ) {

            @Override
            public Boolean call( ) throws Exception {

                String xmlResponse = Util.httpRequest( url );

                // The result is true when the response text contains "true" anywhere, without
                // parsing the XML.
                return xmlResponse.contains( "true" );

            }

        } ).addOnFailureListener( new OnFailureListener( ) {
            @Override
            public void onFailure( @NonNull Exception exception ) {
                Util.error( TAG, "Fail in Notify Status Message - FAIL URL:" + url, exception );
            }
        } );
    }


    /**
     * Update the status of a specific MessageID for the Workspace
     */
    protected Task<Boolean> updateMessage( String message_id, String status ) {

        final MessangiOptions options = app.getOptions();

        String timeStamp = Util.generateTimeStamp();

        final String url_unsigned = message_id + "/" + status + "/" +
                                    workspace.getPublicKey( ) + "/" + timeStamp;

        final String signature = Util.generateSignature( url_unsigned, workspace.getPrivateKey( ) );

        final String url = options.getHost() + "updateMessageStatus" + "/" + url_unsigned + "/" + signature;


        return Tasks.call( executor, new Callable<Boolean>( ) {

            @Override
            public Boolean call( ) throws Exception {

                String xmlResponse = Util.httpRequest( url );

                // Success is decided by MessangiSimpleResponse rather than by a text search.
                return MessangiSimpleResponse.parse( xmlResponse ).isValid();
            }

        } ).addOnFailureListener( new OnFailureListener( ) {
            @Override
            public void onFailure( @NonNull Exception exception ) {

                Util.error( TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception );

            }
        } );
    }

    /**
     * Send Response to the Workspace
     */
    protected Task<Boolean> sendResponse( String text ) {

        final MessangiOptions options = app.getOptions();

        try {
            // The free text is encoded before it becomes the first path segment of the signed URL,
            // so the signature covers the encoded form.
            text = Util.safeBase64Encode( text );

            String timeStamp = Util.generateTimeStamp();

            // Identifies the user rather than the device, together with app name, platform and
            // workspace key.
            final String url_unsigned = text + "/" + instanceId.getUserID( ) + "/" +
                                        options.getAppName( ) + "/" +
                                        "ANDROID" + "/" +
                                        workspace.getPublicKey( ) + "/" + timeStamp;

            final String signature = Util.generateSignature( url_unsigned, workspace.getPrivateKey( ) );

            final String url = options.getHost() + "sendResponse" + "/" + url_unsigned + "/" + signature;


            return Tasks.call( executor, new Callable<Boolean>( ) {

                @Override
                public Boolean call( ) throws Exception {

                    String xmlResponse = Util.httpRequest( url );

                    return MessangiSimpleResponse.parse( xmlResponse ).isValid();

                }

            } ).addOnFailureListener( new OnFailureListener( ) {
                @Override
                public void onFailure( @NonNull Exception exception ) {

                    Util.error( TAG, "Fail Fetching Pending Message - FAIL URL:" + url, exception );

                }
            } );

        } catch( UnsupportedEncodingException e ) {
            // When encoding fails, the error is logged and the method falls through to return
            // null, so callers receive null instead of a Task.
            Util.error( e.getLocalizedMessage( ), e );
        }
        return null;
    }



}
