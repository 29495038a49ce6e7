/*
 * Keeps one process-wide identity for the SDK, holding a device ID, user ID, push token and user
 * creation time, each cached in a field and saved in Preferences. The identity is built in two
 * steps that must happen in order. First setPushToken registers the token with MessangiAPI and
 * sets "deviceActivated". Only then can a user be registered, either through autoRegister,
 * setUserId or registerPhone followed by activatePhone, each of which sets "phoneActivated" and
 * the stored "userId" on success. Token listeners hear about token changes, and device-ready
 * listeners hear about successful or already-complete user registration.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MessangiInstanceId {

    private static final String TAG = "MessangiInstanceId";

    /**
     * Called after a user registration succeeds, and also right away when the requested user is
     * already registered or the phone is already activated.
     */
    public interface OnDeviceReady {
        void onDeviceReady();
    }

    /**
     * Token Refresh Callback
     */
    public interface OnTokenRefreshListener {
        /**
         * Receives the new token on successful registration, and null whenever the token is
         * cleared by setPushToken(null), a server rejection or removeUserID.
         */
        void onTokenRefresh(String token);
    }

    /**
     * Created only on the first getInstance call; the app and options passed to later calls are
     * ignored.
     */
    private static MessangiInstanceId self;
    /**
     * Token handed in before the singleton exists; it is consumed and cleared only when
     * getInstance creates the instance.
     */
    private static String toCheck;
    private final MessangiApp messangiApp;
    private final InstanceIdOptions options;
    private String deviceID;
    private String userID;
    private String pushToken;
    private Long creationTime;
    /**
     * Listeners are added and never removed, and every notification loop goes through the whole
     * list on the calling thread.
     */
    private List<OnTokenRefreshListener> listeners = new ArrayList<>();
    private List<OnDeviceReady> deviceListeners = new ArrayList<>();

    /**
     * Static but reassigned by the constructor, so it refers to the Preferences of the Context
     * given when the singleton was first built.
     */
    private static Preferences globalStorage;

    static void checkTokenRefresh(String token) {
        toCheck = token;
    }

    /**
     * Loads cached state from Preferences; a creation time of -1 means no user has been registered
     * yet.
     */
    private MessangiInstanceId(MessangiApp messangiApp, InstanceIdOptions options) {
        this.messangiApp = messangiApp;
        this.options = options;
        Context context = messangiApp.getApplicationContext();
        globalStorage = Preferences.getInstance(context);
        this.deviceID = globalStorage.getString("deviceId").trim();
        // The device ID is generated once as a random UUID and saved, so the same ID is reused on
        // every later launch.
        if (deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
            globalStorage.saveValue("deviceId", deviceID);
        }
        this.userID = globalStorage.getString("userId").trim();
        this.creationTime = globalStorage.getLong("userCreationTime", -1L);
        this.pushToken = globalStorage.getString("pushToken").trim();

    }

    /**
     * @return MessangiInstanceId
     * @see MessangiInstanceId#getInstance(MessangiApp)
     */
    public static MessangiInstanceId getInstance() {
        // Goes through MessangiApp.getInstance, which throws IllegalStateException if MessangiApp
        // has not been initialized.
        return getInstance(MessangiApp.getInstance());
    }


    /**
     * @param app MessangiApp
     * @see MessangiInstanceId#getInstance(MessangiApp, InstanceIdOptions)
     */

    public synchronized static MessangiInstanceId getInstance(@NonNull MessangiApp app) {
        // Options are read from resources on every call, but they only matter when this call
        // creates the singleton.
        return getInstance(app, InstanceIdOptions.fromResource(app.getApplicationContext()));
    }

    /**
     * Singleton instance of {@link MessangiInstanceId}.
     *
     * @param messangiApp @link MessangiApp
     * @param options     MessangiInstanceID options
     * @return MessangiInstanceId
     */
    @Keep
    public synchronized static MessangiInstanceId getInstance(@NonNull MessangiApp messangiApp, InstanceIdOptions options) {
        // When the token is already registered but no user is activated, the user registration is
        // retried here. Exceptions are swallowed, including the IllegalStateException autoRegister
        // throws when there is no user ID and auto-registration is off.
        if (self == null) {
            self = new MessangiInstanceId(messangiApp, options);
            try {
	            if (globalStorage.getBoolean("deviceActivated", false)) {
		            if (!(globalStorage.getBoolean("phoneActivated", false))) {
                        self.autoRegister();
		            }
	            }
            }catch (Exception e) {

            }
            // Applies a token that arrived before the instance existed, then clears it so it is
            // not applied twice.
            if (toCheck != null) {
                self.setPushToken(toCheck);
                toCheck = null;
            }
        }
        return self;
    }


    /**
     * Both the token registration flag and the user activation flag must be set.
     */
    public boolean userRegistered() {
        return globalStorage.getBoolean("deviceActivated", false) &&
                globalStorage.getBoolean("phoneActivated", false);
    }

    /**
     * Get DeviceID
     *
     * @return Messangi GeneratedDevice
     */
    public String getDeviceID() {
        // Falls back to storage when the cached value is empty, for example after it has been
        // cleared in memory.
        if (TextUtils.isEmpty(deviceID) ) {
            deviceID = globalStorage.getString("deviceId");
        }
        return deviceID;
    }

    /**
     * Get UserID in MessangiInstanceID
     *
     * @return Messangi UserID
     */
     public String getUserID() {
         // Here the fallback can return null, unlike the device ID lookup, because null is passed
         // as the default.
         if (TextUtils.isEmpty(userID)) {
             userID = globalStorage.getString("userId", null);
         }
         return userID;
     }

    /**
     * Get PushToken for this App
     *
     * @return UserToken or null if it never registered
     */
    public String getPushToken() {
        // Returns null if no token is cached or stored.
        if (TextUtils.isEmpty(pushToken))
            pushToken = globalStorage.getString("pushToken", null);
        return pushToken;
    }

    public long getCreationTime() {
        // A negative value means not loaded or not set, so storage is consulted again and may
        // still give -1.
        if (creationTime < 0){
            creationTime =  globalStorage.getLong("userCreationTime", -1L);
        }
        return creationTime;
    }

    /**
     * Register the push token
     *
     * @param pushToken PushToken
     * @return Task
     */
    public Task<Boolean> setPushToken(final String pushToken) {
        // A null token clears the stored token, marks the device inactive, tells listeners, and
        // still returns a task that has already completed with true.
        if (pushToken == null) {
	        this.pushToken = null;
	        globalStorage.removeValue("pushToken");
	        globalStorage.saveValue("deviceActivated",false);
	        for (OnTokenRefreshListener listener : listeners) {
		        listener.onTokenRefresh(null);
	        }
	        
        } else if ((TextUtils.isEmpty(this.pushToken)) || (!pushToken.equals(this.pushToken))) {

	        // The server is called only for a new or changed token. Passing the same token that is
	        // already cached skips the network and falls through to a completed true task.
	        return MessangiAPI.pushRegister(pushToken)
	                .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
		                @Override
		                public Task<Boolean> then(@NonNull Task<Boolean> task) throws Exception {
			                if (task.isSuccessful()) {
				                // When the server accepts, the token is saved and the user
				                // registration is chained, so the returned task carries
				                // autoRegister's result. If autoRegister throws because there is
				                // no user ID to use, the result is true.
				                if (task.getResult()) {
					                MessangiInstanceId.this.pushToken = pushToken;
					                globalStorage.saveValue("deviceActivated", true);
					                globalStorage.saveValue("pushToken", pushToken);
					                for (OnTokenRefreshListener listener : listeners) {
						                listener.onTokenRefresh(pushToken);
					                }
					                try {
						                return MessangiInstanceId.this.autoRegister();
					                } catch (Exception ignored) {
						                return Tasks.forResult(true);
					                }
					                
				                } else {
					                // An explicit rejection from the server clears the token and
					                // the activation flag, so a later setPushToken with the same
					                // token will try again.
					                MessangiLog.warning(TAG, "Server Fail Registering PushToken");
					                MessangiInstanceId.this.pushToken = null;
					                globalStorage.saveValue("deviceActivated", false);
					                globalStorage.removeValue("pushToken");
					                for (OnTokenRefreshListener listener : listeners) {
						                listener.onTokenRefresh(null);
					                }
				                }
			                } else {
				                // A failed request clears the same state as a rejection, but the
				                // token listeners are not called on this path.
				                MessangiLog.error(TAG, "Fail Registering PushToken",
						                task.getException());
				                MessangiInstanceId.this.pushToken = null;
				                globalStorage.saveValue("deviceActivated", false);
				                globalStorage.removeValue("pushToken");
				                
			                }
			                // Both non-success paths finish with false rather than with a failed
			                // task.
			                return Tasks.forResult(false);
		                }
	                });

        }
        return Tasks.forResult(true);
    }
    
    /**
     * Uses the stored user ID. If that is empty and the options allow auto-registration, a random
     * UUID is used instead. If it is empty and auto-registration is off, an IllegalStateException
     * is thrown before any request is made.
     */
    private Task<Boolean> autoRegister() throws IllegalStateException {
        String uId = globalStorage.getString("userId");
        final String sUserID;
        if (uId.isEmpty() && options.isAutoRegisterEnable()) {
            sUserID = UUID.randomUUID().toString();
        } else {
            sUserID = uId;
        }
        if (sUserID.isEmpty()) {
            throw new IllegalStateException("Use MessangiApp.getInstance().login(<User ID>) Method to start " +
                    "using Messangi SDK");
        }
        return MessangiAPI.autoRegister(getDeviceID(), sUserID)
                .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
                    @Override
                    public Task<Boolean> then(@NonNull Task<Boolean> task) throws Exception {
                        // The user ID and creation time are saved only on a successful true
                        // result; on any other result the stored state is left unchanged.
                        if (task.isSuccessful() && task.getResult()) {
                            creationTime = new Date().getTime();
                            userID = sUserID;
                            globalStorage.saveValue("userId", userID);
                            globalStorage.saveValue("phoneActivated", true);
                            globalStorage.saveValue("userCreationTime", creationTime.longValue());
                            for (OnDeviceReady listener : deviceListeners) {
                                listener.onDeviceReady();
                            }
                        } else {
                            MessangiLog.warning(TAG, "Server Fail registering USER");
                        }

                        // Returns the server task itself, so callers see the server's boolean or
                        // its exception.
                        return task;
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        MessangiLog.error(TAG, "Fail Registering USER: ", exception);
                    }
                });

    }


    /**
     * Register a new UserID in Messangi
     *
     * @param nUserID UserID
     * @return Task
     */
    private Task<Boolean> setUserId(@NonNull final String nUserID) {
        // Has three cases. If the token is registered and the ID is new, the user is registered
        // with the server. If the token is not registered, the ID is stored for later and false is
        // returned. If the ID matches the stored one, for example stored "a" and requested "a"
        // with the device active, listeners are notified and true is returned.
        String sUserID = globalStorage.getString("userId");
        boolean deviceReady = globalStorage.getBoolean("deviceActivated", false);
        if (deviceReady && (sUserID.isEmpty() || !nUserID.equals(sUserID))) {
            return MessangiAPI.userRegister(nUserID, false)
                    .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
                        @Override
                        public Task<Boolean> then(@NonNull Task<Boolean> task) throws Exception {
                            if (task.isSuccessful() && task.getResult()) {
                                userID = nUserID;
                                creationTime = new Date().getTime();
                                globalStorage.saveValue("userId", nUserID);
                                globalStorage.saveValue("phoneActivated", true);
                                globalStorage.saveValue("userCreationTime", creationTime.longValue());
                                for (OnDeviceReady listener : deviceListeners) {
                                    listener.onDeviceReady();
                                }
                            } else {
                                // A rejected or failed registration removes the stored user, so
                                // nothing stale remains until the next attempt.
                                MessangiLog.warning(TAG, "Server Fail registering USER");
                                globalStorage.removeValue("userId");
                                globalStorage.removeValue("userCreationTime");
                                globalStorage.saveValue("phoneActivated", false);
                            }
                            return task;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            MessangiLog.error(TAG, "Fail Registering USER: ", exception);

                        }
                    });

        } else if (!deviceReady) {
            // The saved ID is picked up later by autoRegister, which reads "userId" once
            // setPushToken succeeds or when getInstance runs at startup.
            MessangiLog.info("Device it's not ready yet, the user registration was delayed");
            userID = null;
            globalStorage.saveValue("userId", nUserID);
            globalStorage.saveValue("phoneActivated", false);
            return Tasks.forResult(false);
        } else {
            for (OnDeviceReady listener : deviceListeners) {
                listener.onDeviceReady();
            }
            return Tasks.forResult(true);
        }
    }

    /**
     * Update the UserID
     *
     * @param newUserID NewUserId
     * @return Task
     */
    public Task<Boolean> updateUserID(final String newUserID) {
        return setUserId(newUserID);
    }

    /**
     * The continuation runs whether the server call succeeded or failed, so local state is always
     * cleared, and the original task is returned so callers can still see a failure.
     */
    protected Task<Boolean> removeUserID() {
        return MessangiAPI.unregisterUser()
                .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
                    @Override
                    public Task<Boolean> then(@NonNull Task<Boolean> task) throws Exception {
                        // todo show failure
                        globalStorage.saveValue("autoRegister", false);
                        // Auto-registration is turned off so that a later autoRegister cannot make
                        // up a random user ID after logout, and a login is needed instead.
                        options.setAutoRegister(false);
                        globalStorage.saveValue("deviceActivated",false);
                        globalStorage.saveValue("phoneActivated", false);
                        globalStorage.removeValue("userId");
                        globalStorage.removeValue("pushToken");
                        globalStorage.removeValue("userCreationTime");
                        creationTime = -1L;
                        userID = null;
                        pushToken = null;
                        for (OnTokenRefreshListener listener : listeners) {
                            listener.onTokenRefresh(null);
                        }
                        return task;
                    }
                });

    }

    /**
     * Reset the UserID, generates a new Unique Token and register in MessangiAPI
     *
     * @return Task
     */
    public Task<Boolean> resetUserId() {
        // Goes through setUserId, so while the device token is not registered the new random ID is
        // only stored and the task yields false.
        return setUserId(UUID.randomUUID().toString());
    }

    /**
     * Add a Listener to be notify when a push token is generated or regenerated.
     *
     * @param listener Listener
     */
    public void addOnTokenRefreshListener(OnTokenRefreshListener listener) {
        listeners.add(listener);
    }


    /**
     * Fires right away for a late subscriber when a token is cached in memory and the user is
     * already activated, so the ready event is not missed.
     */
    public void addOnDeviceReadyListener(OnDeviceReady listener) {
        deviceListeners.add(listener);
        if(!TextUtils.isEmpty(pushToken)){
            if(globalStorage.getBoolean("phoneActivated",false)) {
                listener.onDeviceReady();
            }
        }
    }


    /**
     * The mobile number must be non-null, because it is compared against the stored user ID. A
     * number equal to the current user ID skips the server and reports ready.
     */
    public Task<Boolean> registerPhone(final String mobile) {
        String sUserID = globalStorage.getString("userId").trim();
        if (sUserID.isEmpty() || !mobile.equals(sUserID)) {
            return MessangiAPI.phoneRegister(mobile)
                    .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
                        @Override
                        public Task<Boolean> then(Task<Boolean> task) throws Exception {
                            // Any completed request, even one that returns false, stores the
                            // number as pending and clears "phoneActivated", so activatePhone must
                            // be called next.
                            if (task.isSuccessful()) {
                                globalStorage.saveValue("tempUserId", mobile);
                                globalStorage.saveValue("phoneActivated", false);
                            }
                            return task;
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            MessangiLog.error(e.getLocalizedMessage(), e);
                        }
                    });
        } else {
            for (OnDeviceReady listener : deviceListeners) {
                listener.onDeviceReady();
            }
            return Tasks.forResult(true);
        }

    }

    /**
     * Once activated, the code is not checked again and listeners are simply notified. Otherwise
     * the server validates the code and the pending "tempUserId" becomes the user ID.
     */
    public Task<Boolean> activatePhone(final String code) {

        if (!globalStorage.getBoolean("phoneActivated", false)) {
            return MessangiAPI.userValidation(code)
                    .continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
                        @Override
                        public Task<Boolean> then(Task<Boolean> task) throws Exception {
                            if (task.isSuccessful() && Boolean.TRUE.equals(task.getResult())) {
                                creationTime = new Date().getTime();
                                String newUid = globalStorage.getString("tempUserId");
                                if (newUid != null && !newUid.isEmpty()) {
                                    userID = newUid;
                                    globalStorage.saveValue("userId", userID);
                                    globalStorage.saveValue("phoneActivated", true);
                                    globalStorage.saveValue("userCreationTime", creationTime.longValue());
                                    for (OnDeviceReady listener : deviceListeners) {
                                        listener.onDeviceReady();
                                    }
                                } else {
                                    // Throwing inside the continuation makes the returned task
                                    // fail with this exception, and the failure listener below
                                    // logs it.
                                    throw new IllegalStateException("PhoneNumber lost, try again");
                                }
                            } else {
                                MessangiLog.warning(TAG, "Server Fail validating USER");
                            }

                            return task;
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            MessangiLog.error(e.getLocalizedMessage(), e);

                        }
                    });
        } else {
            for (OnDeviceReady listener : deviceListeners) {
                listener.onDeviceReady();
            }
            return Tasks.forResult(true);
        }

    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it does not and the error is user resolvable, show an error notification.
     */
    private boolean checkPlayServices(Context context) {
        // Returns true only for ConnectionResult.SUCCESS. For any other result it returns false,
        // and it also posts a system notification when the error is one the user can resolve.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.showErrorNotification(context, result);

            }
            return false;
        }
        return true;
    }

}
