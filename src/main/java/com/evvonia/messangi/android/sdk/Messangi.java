/*
 * Acts as the single entry point of an Android push-messaging SDK. It keeps API and GCM
 * credentials, starts GCM registration and the background service, and runs the phone registration
 * and activation flow. It forwards workspace, message, location, geofence and beacon calls to a
 * service that is either the bound instance or one obtained from the service class. Registration
 * state lives in the Preferences keys "phoneActivated" and "phoneNumber", and many methods act
 * only when both are non-empty. Most methods read the stored context, so init must run first.
 * Listener callbacks are isolated per listener, and failures are reported through logEvent calls
 * that each run on a new thread.
 */
package com.evvonia.messangi.android.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.android.gcm.GcmRegister;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.evvonia.messangi.android.sdk.vo.AnswerVO;
import com.evvonia.messangi.android.sdk.vo.BeaconVO;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;
import com.evvonia.messangi.android.sdk.vo.MessageVO;
import com.evvonia.messangi.android.sdk.vo.SubscriptionVO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared instance per process, reached through getInstance; the constructor is private.
 */
public class Messangi {

    /**
     * Created lazily on the first getInstance call.
     */
    private static Messangi instance = null;

    /**
     * The credential fields below are filled by the setters, by loadCredentials or
     * loadSubscriptionCredentials, or from Preferences by reload while appName is still null.
     */
    private String appName = null;
    private String gcmApiKey = null;
    private String gcmProjectId = null;
    private String apiClientPrivateKey = null;
    private String clientId = null;
    private String subscriptionURL = null;
    private String subscriptionInstanceId = null;

    /**
     * The application context stored by init; every Preferences lookup that uses it depends on
     * init having run.
     */
    private Context ctx;

    /**
     * Set true in onServiceConnected and false on disconnect or unBindService; getService uses
     * mService only while this is true.
     */
    private boolean mBound;
    private MessangiService mService;

    private boolean useProductionAPI = false;

    /**
     * Set true by the thread in fireInitCompledEvent, after workspace sync and beacon start and
     * before listeners get postInit.
     */
    private boolean initCompleted = false;

    /**
     * Created in the constructor, so it is never null. Notifying threads iterate a snapshot, so an
     * activity may add or remove a listener meanwhile.
     */
    private CopyOnWriteArrayList<MessangiListener> listeners = null;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getGcmApiKey() {
        return gcmApiKey;
    }

    public void setGcmApiKey(String gcmApiKey) {
        this.gcmApiKey = gcmApiKey;
    }


    public String getGcmProjectId() {
        return gcmProjectId;
    }

    public void setGcmProjectId(String gcmProjectId) {
        this.gcmProjectId = gcmProjectId;
    }

    public String getApiClientPrivateKey() {
        return apiClientPrivateKey;
    }

    public void setApiClientPrivateKey(String apiClientPrivateKey) {
        this.apiClientPrivateKey = apiClientPrivateKey;
    }

    public List<SubscriptionVO> getSubscriptionList(Workspace workspace) {
        return workspace.subscriptions;
    }

    public List<SubscriptionVO> getSubscriptionList() {
        return getService().getDefaultWorkspace().subscriptions;
    }

    public String getSubscriptionURL() {
        return subscriptionURL;
    }

    public void setSubscriptionURL(String subscriptionURL) {
        this.subscriptionURL = subscriptionURL;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSubscriptionInstanceId() {
        return subscriptionInstanceId;
    }

    public void setSubscriptionInstanceId(String subscriptionInstanceId) {
        this.subscriptionInstanceId = subscriptionInstanceId;
    }

    /**
     * Persists the remote API base URL under "remoteApiUrl", choosing the production or staging
     * path; it uses ctx, so call it after init.
     */
    public void setUseProductionAPI(boolean useProductionAPI) {

        this.useProductionAPI = useProductionAPI;
        if (useProductionAPI) {
            Preferences.getInstance(ctx).saveValue("remoteApiUrl", "https://api.vendor.example/pushsdk/rest/message/");

        } else {
            Preferences.getInstance(ctx).saveValue("remoteApiUrl", "https://api.vendor.example/pushsdk-staging/rest/message/");
        }
    }

    public boolean isUseProductionAPI() {
        return useProductionAPI;
    }


    protected List<MessangiListener> getListeners() {
        return listeners;
    }

    /**
     * Verify if the device is registered and activated
     */
    public boolean checkDeviceRegistered(Context context) {
        // A device counts as registered only when the trimmed "phoneActivated" and the untrimmed
        // "phoneNumber" are both non-empty, so a phone number of only spaces still counts as set;
        // init, registerDialog, register, registerPhone, activatePhone and bindService repeat this
        // test.
        Preferences pref = Preferences.getInstance(context);
        if (pref.getString("phoneActivated").trim().equals("") ||
                pref.getString("phoneNumber").equals("")) {

            return false;
        } else {
            return true;
        }
    }

    /**
     * Get Device ID
     */
    public String getDeviceID() {
        // The device ID is the "accountPassword" preference, which init fills with ANDROID_ID the
        // first time it finds it empty.
        return Preferences.getInstance(ctx).getString("accountPassword").trim();
    }

    /**
     * Get User ID
     */
    public String getUserID() {
        return Preferences.getInstance(ctx).getString("phoneNumber");
    }


    private Messangi() {
        listeners = new CopyOnWriteArrayList<MessangiListener>();
    }

    /**
     * Later calls return the object created by the first call.
     */
    public static Messangi getInstance() {
        if (instance == null) {
            instance = new Messangi();
        }
        return instance;
    }


    public void init(Application app) {
        // Reduced to the application context so the singleton holds no reference to an Activity or
        // Application object itself.
        init(app.getApplicationContext());
    }


    public void init(Activity activity) {

        init(activity.getApplicationContext());
    }


    public void init(Context context) {

        // Each init call replaces the stored context.
        ctx = context;
        Util.setLoggingAvailability(ctx);
        Preferences pfc = Preferences.getInstance(ctx);


        // The first run stores ANDROID_ID; later runs keep whatever value is already stored.
        if (pfc.getString("accountPassword").trim().equals("")) {
            pfc.saveValue("accountPassword", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
            Util.debug("SAVING IMEI: " + pfc.getString("accountPassword"));
        } else {
            Util.debug("IMEI: " + pfc.getString("accountPassword"));
        }


        // GCM registration starts when Play Services report success or a user-resolvable error
        // (see checkPlayServices).
        if (checkPlayServices(context)) {
            Intent intent = new Intent(ctx, GcmRegister.class);
            context.startService(intent);
        }

        // reload copies stored credentials only when appName is still null, so values set earlier
        // through loadCredentials or setters are kept.
        reload();

        // The background service starts here only for a device that is already registered; a new
        // device starts it in registerStoredUser or activatePhone.
        if (!pfc.getString("phoneActivated").trim().equals("") &&
                !pfc.getString("phoneNumber").equals("")) {

            Intent intent = new Intent(ctx, MessangiService.class);
            ctx.startService(intent);
        }
    }

    /**
     * Runs on the caller's thread: it fetches unread messages through the service, then fetches
     * messages and geofences for each subscribed workspace in turn.
     */
    public void synchronize() {
        // Fetch unprocessed messages
        getUnreadMessages(ctx);

        for (Workspace wk : getService().getSubscribedWorkspaces()) {
            // Fetch workspace messages
            wk.synchronize(ctx);

            // Synchronize geofences
            wk.syncGeofences(ctx);
        }

    }

    /**
     * Overwrites the credential fields from string resources; because appName becomes non-null, a
     * later reload leaves them unchanged.
     */
    public void loadCredentials(Context context) {
        Resources res = context.getResources();


        setAppName(res.getString(R.string.messangi_app_name));
        setApiClientPrivateKey(res.getString(R.string.api_client_private_key));
        setClientId(res.getString(R.string.client_id));
        setGcmApiKey(res.getString(R.string.gcm_api_key));
        setGcmProjectId(res.getString(R.string.gcm_project_id));

    }

    public void loadSubscriptionCredentials(Context context) {
        Resources res = context.getResources();
        setSubscriptionURL(res.getString(R.string.subscription_url));
        setSubscriptionInstanceId(res.getString(R.string.subscription_id));
    }

    /**
     * Persists feature flags and the stored-message limit into Preferences, where other SDK code
     * can read them.
     */
    public void loadEnvironment(Context context) {
        Resources res = context.getResources();
        Preferences pref = Preferences.getInstance(context);
        pref.saveValue("analyticsAllowed", res.getBoolean(R.bool.analytics_allowed));
        pref.saveValue("locationAllowed", res.getBoolean(R.bool.location_allowed));
        pref.saveValue("logEventsAllowed", res.getBoolean(R.bool.logging_allowed));
        pref.saveValue("maxStoredNotifications", res.getInteger(R.integer.max_stored_messages));
    }


    /**
     * Listeners are matched by class name, so at most one listener per concrete class is kept.
     * Example: with [A1, B1], adding A2 stops the loop at i = 0 and gives [A2, B1]; adding C1
     * finds no match and appends it.
     */
    public void addMessangiListener(MessangiListener listener) {
        int index = 0;
        boolean found = false;
        // The !found test ends the loop right after a match, so index holds the matching position.
        for (int i = 0; i < listeners.size() && !found; i++) {
            found = listener.getClass().toString().equals(listeners.get(i).getClass().toString());
            index = i;
        }
        if (found) {
            listeners.set(index, listener);
        } else {
            listeners.add(listener);
        }
    }

    /**
     * Removes the stored listener whose class matches, even when it is a different instance from
     * the argument.
     */
    public void removeMessangiListener(MessangiListener listener) {
        int index = 0;
        boolean found = false;
        for (int i = 0; i < listeners.size() && !found; i++) {
            found = listener.getClass().toString().equals(listeners.get(i).getClass().toString());
            index = i;
        }

        if (found) {
            listeners.remove(index);
        }
    }


    /**
     * Restores credentials from Preferences after a restart, but only when appName is unset, so it
     * never overwrites values loaded earlier.
     */
    protected void reload() {
        if (appName == null) {
            appName = Preferences.getInstance(ctx).getString("nameApp");
            apiClientPrivateKey = Preferences.getInstance(ctx).getString("messangiAPIClientPrivateKey");
            clientId = Preferences.getInstance(ctx).getString("messangiAPIClientID");
            gcmApiKey = Preferences.getInstance(ctx).getString("messangiApiKey");
            gcmProjectId = Preferences.getInstance(ctx).getString("serverPushId");
            subscriptionURL = Preferences.getInstance(ctx).getString("subscriptionsURL");
            subscriptionInstanceId = Preferences.getInstance(ctx).getString("subscriptionsInstanceID");
        }
    }


    /**
     * Shows the login dialog if the device is not registered yet
     */
    public void registerDialog(Context context, Activity activity) {
        // Shows the dialog only when the registration test fails; a registered device sees
        // nothing.
        Preferences pfc = Preferences.getInstance(context);
        if (pfc.getString("phoneActivated").trim().equals("") ||
                pfc.getString("phoneNumber").equals("")) {

            new LoginDialog(context, activity).show();

        }
    }


    /**
     * Does nothing for a device that is already registered.
     */
    public void register(Context context, Activity activity, String userID) {
        Preferences pfc = Preferences.getInstance(context);
        if (pfc.getString("phoneActivated").trim().equals("") ||
                pfc.getString("phoneNumber").equals("")) {

            registerStoredUser(context, userID);

        }
    }


    /**
     * A one-step registration: on success it marks the number as activated straight away, with no
     * activation code, then starts and binds the service.
     */
    protected void registerStoredUser(Context context, String userID) {


        // Passes false as the third argument, while registerPhone passes true for the two-step
        // flow.
        boolean registerOK = RemoteAPI.registerUser(context, userID, false);

        if (registerOK) {
            Preferences.getInstance(ctx).saveValue("phoneNumber", userID);
            Preferences.getInstance(ctx).saveValue("phoneActivated", "true");

            Intent intent = new Intent(ctx, MessangiService.class);
            ctx.startService(intent);

            // Binds only if not yet bound; if already bound, bindService fires the init-completed
            // event instead.
            getInstance().bindService();
        }

    }

    /**
     * Register the user stored as temporary client id
     */
    protected void registerStoredUser() {
        // Registers the user ID kept under "tmpClientId".
        String userID = Preferences.getInstance(ctx).getString("tmpClientId");
        registerStoredUser(ctx, userID);
    }

    /**
     * Runs the post-registration setup on a new thread: it logs an INIT event, syncs each
     * subscribed workspace, starts geofence and beacon monitoring, and then calls postInit on
     * every listener.
     */
    protected void fireInitCompledEvent() {

        new Thread() {

            public void run() {
                Messangi.this.logEvent(ctx, "INIT", "", "");

                // Synchronize user's subscriptions
                for (Workspace wk : Messangi.getInstance().getSubscribedWorkspaces()) {
                    wk.synchronize(ctx, false);
                }

                // Start monitoring beacons/geofences
                GeofenceController.getInstance(ctx);
                MessangiLocationManager.getInstance().startBeacon();


                // Set before the listener loop, so postInit callbacks already see initialization
                // as complete.
                initCompleted = true;

                for (MessangiListener listener : listeners) {
                    try {
                        listener.postInit();
                    } catch (Exception _e) {
                        reportError(_e);
                    }
                }
            }

        }.start();

    }

    /**
     * Sends the GCM token to the remote API and returns its answer unchanged.
     */
    public AnswerVO notifyGCM(Context context, String token) {
        return RemoteAPI.androidReg(context, token);
    }

    /**
     * First step of the two-step flow: an already registered device returns true with no network
     * call. On success only "phoneNumber" is saved, so the device stays unregistered until
     * activatePhone succeeds.
     */
    public boolean registerPhone(Context ctx, String mobile) {
        Preferences pref = Preferences.getInstance(ctx);
        boolean registerOK = false;

        if (!pref.getString("phoneActivated").trim().equals("") &&
                !pref.getString("phoneNumber").equals("")) {

            registerOK = true;

        } else {
            registerOK = RemoteAPI.registerUser(ctx, mobile, true);

            if (registerOK) {
                pref.saveValue("phoneNumber", mobile);
            }
        }

        return registerOK;

    }

    /**
     * Second step: on success it saves the code, sets "phoneActivated", and then starts and binds
     * the service. An already registered device returns true at once.
     */
    public boolean activatePhone(Context ctx, String code) {
        Preferences pref = Preferences.getInstance(ctx);
        boolean activationOk = false;

        if (!pref.getString("phoneActivated").trim().equals("") &&
                !pref.getString("phoneNumber").equals("")) {

            activationOk = true;

        } else {

            activationOk = RemoteAPI.activatePhone(ctx, code);

            if (activationOk) {
                pref.saveValue("activationCode", code);
                pref.saveValue("phoneActivated", "true");

                Intent intent = new Intent(ctx, MessangiService.class);
                ctx.startService(intent);

                getInstance().bindService();


            }
        }

        return activationOk;
    }

    /**
     * Receives the binding result requested by bindService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to MessangiService, cast the IBinder and get the service instance
            MessangiService.LocalBinder binder = (MessangiService.LocalBinder) service;
            mService = binder.getService();
            // The service is initialised before mBound becomes true, so getService never returns
            // an uninitialised bound instance through this path.
            mService.init();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };


    /**
     * Binds only when the device is registered. BIND_ABOVE_CLIENT asks the system to treat the
     * service as more important than the binding app.
     */
    public void bindService() {
        Preferences pfc = Preferences.getInstance(ctx);
        if (!pfc.getString("phoneActivated").trim().equals("") && !pfc.getString("phoneNumber").equals("")) {
            if (!mBound) {
                Intent intent = new Intent(ctx, MessangiService.class);
                ctx.bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
            } else {
                fireInitCompledEvent();
            }
        }
    }

    /**
     * A failure while unbinding is logged, not thrown, so callers can call this during teardown
     * without guarding it.
     */
    public void unBindService() {
        try {
            if (mBound) {
                ctx.unbindService(mConnection);
                mBound = false;
            }
        } catch (Exception _e) {
            Util.error(_e.getMessage(), _e);
        }
    }

    /**
     * Falls back to the service's own getInstance while no binding exists, so workspace calls work
     * before onServiceConnected.
     */
    protected MessangiService getService() {
        if (mBound) {
            return mService;
        } else {
            return MessangiService.getInstance(ctx);
        }
    }


    /**
     * Method to retrieve all stored geofences of the subscribed workspaces
     */
    public List<GeoFenceVO> getAllStoredGeofences(Context context) {
        // Joins the geofences of every subscribed workspace in workspace order; entries shared by
        // workspaces appear once per workspace.
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<GeoFenceVO> geofences = new ArrayList<GeoFenceVO>();

        for (Workspace wk: workspaces) {
            geofences.addAll(wk.getGeofences());
        }

        return geofences;
    }

    /**
     * Method to retrieve All Stored Beacons
     */
    public List<BeaconVO> getAllStoredBeacons(Context context) {
        // Same joining as for geofences, using each workspace's beacons.
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<BeaconVO> beacons = new ArrayList<BeaconVO>();

        for (Workspace wk: workspaces) {
            beacons.addAll(wk.getBeacons());
        }
        return beacons;
    }



    /**
     * Logs a PUSHRECEIVED event with the content and title, notifies each listener, and then
     * always sends a package-scoped broadcast carrying the message JSON under "message", even when
     * there are no listeners.
     */
    protected void firePushNotificationEvent(Context ctx, MessageVO message, Workspace workspace) {
        logEvent(ctx, "PUSHRECEIVED", message.getContent(), message.getTitle(), workspace);
        Util.debug("Firing push notification event to " + listeners.size() + " listeners");

        if (!listeners.isEmpty()) {
            for (MessangiListener listener : listeners) {
                try {
                    listener.pushReceived(message, workspace);
                } catch (Exception _e) {
                    reportError(_e, workspace);
                }
            }
        }
        Intent intent = new Intent("com.evvonia.messangi.android.sdk.PUSH_NOTIFICATION");
        intent.putExtra("message", message.toJSON());
        // Limiting the broadcast to this app's package keeps other apps from receiving the message
        // payload.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    public void getUnreadMessages(Context context) {
        getService().fetchMessages(context);
    }

    public List<MessageVO> getAllStoredMessages(Context context) {
        // Returns the stored messages of each subscribed workspace concatenated into one new list.
        List<Workspace> workspaces = getSubscribedWorkspaces();
        List<MessageVO> messages = new ArrayList<MessageVO>();

        for (Workspace wk: workspaces) {
            messages.addAll(wk.getMessages());
        }
        return messages;
    }

    public void deleteMessages(Context ctx) {
        getService().deleteMessages(ctx);
    }

    public void sendResponse(Context context, String s) {
        getService().sendResponse(context,s);
    }

    public void setLocationType(int type) {
        // Stored as a string; the no-argument overload stores LocationRequest.PRIORITY_NO_POWER.
        Preferences.getInstance(ctx).saveValue("locationUpdateType", String.valueOf(type));
    }

    public void setLocationType() {
        setLocationType(LocationRequest.PRIORITY_NO_POWER);
    }

    public void setLocationUpdateTime(long updateTime) {
        // Stored as a string; the no-argument overload stores 10000.
        Preferences.getInstance(ctx).saveValue("locationUpdateTime", String.valueOf(updateTime));
    }

    public void setLocationUpdateTime() {
        setLocationUpdateTime(10000);
    }

    public Location getLastKnownLocation() {
        return getService().getLastKnownLocation();
    }

    public void notifyMyLocation(Context context, String message, Workspace workspace) {
        // Sends nothing when the location manager has no last known location.
        Location location = MessangiLocationManager.getInstance().getLastKnownLocation();
        if (location != null) {
            RemoteAPI.sendLocation(context, message, location.getLatitude(), location.getLongitude(), workspace);
        }
    }

    public void notifyGeopush(Context context, Workspace workspace, String id, String lat, String lon, String radius) {
        MessangiLocationManager.getInstance().onGeoPush(context, workspace, id, lat, lon, radius);
    }

    /**
     * Each listener is called inside its own try block, so one failure is reported with the
     * workspace and does not stop the others.
     */
    protected void fireGeofenceTrigger(Geofence triggeringGeofences, int geofenceTransition, Location location, Workspace workspace) {
        for (MessangiListener listener : listeners) {
            try {
                listener.updateFencesStatus(triggeringGeofences, geofenceTransition, location, workspace);
            } catch (Exception _e) {
                reportError(_e, workspace);
            }
        }
    }

    /**
     * Failures here are reported without a workspace, through the one-argument reportError.
     */
    protected void firelocationUpdate(Location lastKnowLocation) {
        for (MessangiListener listener : listeners) {
            try {
                listener.onLocationChange(lastKnowLocation);
            } catch (Exception _e) {
                reportError(_e);
            }
        }
    }

    public void fireGeofenceUpdate(String msgType, String id, Workspace workspace) {
        for (MessangiListener listener : listeners) {
            try {
                listener.onGeofenceUpdate(msgType, id, workspace);
            } catch (Exception _e) {
                reportError(_e, workspace);
            }
        }
    }

    public void fireBeaconUpdate(String msgType, String id, Workspace workspace) {
        for (MessangiListener listener : listeners) {
            try {
                listener.onBeaconUpdate(msgType, id, workspace);
            } catch (Exception _e) {
                reportError(_e, workspace);
            }
        }
    }

    public List<Workspace> getAvailableWorkspaces() {
        return getService().getAvailableWorkspaces();
    }

    /**
     * Refetches the subscribed workspaces from the service, then restarts beacon monitoring so it
     * covers the new set.
     */
    public List<Workspace> syncSubscribedWorkspaces() {
        List<Workspace> workspaces = getService().fetchSubscribedWorkspaces();
        MessangiLocationManager.getInstance().startBeacon();
        return workspaces;
    }


    public List<Workspace> getSubscribedWorkspaces() {
        return getService().getSubscribedWorkspaces();
    }

    public Workspace getWorkspace(String clientId) {
        return getService().getWorkspace(clientId);
    }

    public boolean joinToWorkspace(Workspace workspace) {
        return getService().subscribeToWorkspace(workspace);
    }

    public boolean leaveFromWorkspace(Workspace workspace) {
        return getService().unsubscribeFromWorkspace(workspace);
    }

    public Workspace getDefaultWorkspace() {
        return getService().getDefaultWorkspace();
    }

    public void requestLocationPermissions(Activity activity) {
        // Below Android M, permissions are granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Requests both permissions only when neither is granted; if either one is already
        // granted, no request is made.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSION_LOCATION);
        }
    }

    public void requestReadSMSPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Same rule as for location: a request is made only when neither SMS permission is held.
        if (activity.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, Constants.PERMISSION_SMS);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // Every request code takes the default branch and returns without doing anything.
        switch (requestCode) {
            default:
                return;
        }
    }

    /**
     * Check to see if the client has Google Play Services installed.
     *
     * @return true if Play Services are available or the error is user resolvable, otherwise false.
     */
    private boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                return true;
            }
            return false;
        }
        return true;
    }

    public void debug(String text) {
        Util.debug(text);
    }

    public void error(String s, Exception e) {
        Util.error(s,e);
    }

    /**
     * The event is sent on a background thread against the default workspace, while the local log
     * entry is written at once.
     */
    public void reportError(Exception _e) {
        logEvent(ctx, "Error", _e.getMessage());
        Util.error("ERROR: " + _e.getMessage(), _e);
    }

    public void logEvent(final Context context, final String eventType, final String extraInfo) {

        // The thread resolves the default workspace through getService and sends the event with no
        // campaign name.
        new Thread() {
            public void run() {
                // The returned Preferences object is discarded.
                Preferences.getInstance(context);
                Workspace workspace = Messangi.this.getDefaultWorkspace();
                RemoteAPI.logEvent(context,eventType,extraInfo,null, workspace);
            }
        }.start();

    }

    /**
     * Unlike the other overloads, this one builds a Workspace from the stored app name, private
     * key and client ID rather than using the default or a given workspace.
     */
    public void logEvent(final Context context, final String eventType, final String extraInfo, final String campaignName) {

        new Thread() {
            public void run() {
                Preferences pfc = Preferences.getInstance(context);
                Workspace workspace = new Workspace(pfc.getString("nameApp"), pfc.getString("messangiAPIClientPrivateKey"),
                        pfc.getString("messangiAPIClientID"));

                RemoteAPI.logEvent(context,eventType,extraInfo,campaignName, workspace);
            }
        }.start();
    }

    /**
     * Same as the one-argument form, but the error event is attributed to the given workspace.
     */
    public void reportError(Exception _e, Workspace workspace) {
        logEvent(ctx, "Error", _e.getMessage(), workspace);
        Util.error("ERROR: " + _e.getMessage(), _e);
    }

    /**
     * Sends the event on a new thread for the given workspace, with no campaign name.
     */
    public void logEvent(final Context context, final String eventType, final String extraInfo, final Workspace workspace) {
        new Thread() {
            public void run() {
                RemoteAPI.logEvent(context,eventType,extraInfo,null, workspace);
            }
        }.start();
    }

    /**
     * The most general overload: the caller supplies both the campaign name and the workspace.
     */
    public void logEvent(final Context context, final String eventType, final String extraInfo, final String campaignName, final Workspace workspace) {
        new Thread() {
            public void run() {
                RemoteAPI.logEvent(context,eventType,extraInfo,campaignName, workspace);
            }
        }.start();
    }
}
