/*
 * Keeps the device's subscribed workspaces in memory and routes inbox, list-subscription, phone
 * registration and event-logging calls to the default workspace or to RemoteAPI. onCreate
 * publishes the static instance, starts GCM registration when Google Play services are usable,
 * loads the workspace list from the server and storage, and starts MessangiLocationManager. Other
 * code reaches the service through getInstance or by binding. The default workspace is picked by
 * matching the client id held in Preferences against the workspaces list. The inbox and list
 * methods also require the workspace key to match the stored private key.
 */
package com.evvonia.messangi.android.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.android.gcm.GcmRegister;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evvonia.messangi.android.sdk.vo.MessageVO;

import java.util.ArrayList;
import java.util.List;

/**
 * MessangiService manages the subscribed workspaces, the local inbox, list subscriptions,
 * phone registration and event logging. <br/>
 * <br/>
 * Implementation Details: <br/>
 * This service uses the preferences to store cache data such as user credentials and general sdk
 * data. Remote communication is performed with RemoteAPI class.
 */
public class MessangiService extends Service
{
    /**
     * Filled in onCreate and replaced after each successful subscribe or unsubscribe; every lookup
     * scans it, so the methods that use it need onCreate to have run first.
     */
    protected List<Workspace> workspaces;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set in onCreate and read by getInstance.
     */
    private static MessangiService instance;
    private boolean initCompleted;

    /**
     * Default constructor
     */
    public MessangiService()
    {

    }

    /**
     * Returned from onBind so a client bound in the same process can call getService and use this
     * object directly.
     */
    public class LocalBinder extends Binder
    {
        /**
         * @return Message Service
         */
        public MessangiService getService()
        {
            Util.debug("MessangiService Ready");
            return MessangiService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Util.debug("MessangiService onBind");
        return mBinder;
    }

    /**
     * Starts the service when no instance exists yet; an existing instance is returned without
     * touching the service again.
     */
    public static MessangiService getInstance(Context context)
    {
        if (instance == null)
        {
            Intent serviceIntent = new Intent(context, MessangiService.class);
            context.startService(serviceIntent);
            // Counts seconds waited; once it passes 15, every further one-second sleep sends
            // startService again, so the first restart happens after about 16 seconds.
            int retry = 0;
            // Wait until onCreate has set the instance, restarting the service after 15 tries.
            // onCreate runs on the main thread, so a call made there returns at once, null until
            // the service exists.
            while (instance == null && Looper.myLooper() != Looper.getMainLooper())
            {
                try
                {
                    Thread.sleep(1000);
                    retry++;
                    if (retry > 15)
                    {
                        context.startService(serviceIntent);
                    }
                } catch (InterruptedException e)
                {
                    // An interrupt is printed and the loop keeps waiting.
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    public void init(){
         init(false);
    }

    /**
     * Passing true skips the phone check; init() passes false, so it acts only for an activated
     * phone.
     */
    public  void  init(boolean sdkRegister) {
        Preferences pfc = Preferences.getInstance(getApplicationContext());

        // Proceeds when forced, or when PHONE_ACTIVATED (trimmed) and PHONE_NUMBER are both
        // non-empty; otherwise nothing is subscribed and no init event fires.
        if (sdkRegister || (!pfc.getString(Preferences.PHONE_ACTIVATED).trim().equals("") && !pfc.getString(Preferences.PHONE_NUMBER).equals(""))) {
            // Subscribes only when no workspace matches the stored client id, building one from
            // the app name, private key and client id in Preferences.
            if (getDefaultWorkspace() == null) {
                Workspace workspace = new Workspace(pfc.getString(Preferences.APP_NAME), pfc.getString(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY), pfc.getString(Preferences.MESSANGI_API_CLIENT_ID));
                subscribeToWorkspace(workspace);
            }
            // Fires whether a workspace already existed or not, and whatever subscribeToWorkspace
            // returned.
            Messangi.getInstance().fireInitCompledEvent();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any other setup so that a thread waiting in getInstance can stop polling.
        instance = this;
        Util.debug("MessangiService onCreate");
        Context ctx = getApplicationContext();
        if (checkPlayServices())
        {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(ctx, GcmRegister.class);
            startService(intent);
        }

        // Asks the server, stores the answer, then reads the stored copy back.
        workspaces = fetchSubscribedWorkspaces();
        MessangiLocationManager.getInstance().init(getApplicationContext(), this);
    }

    @Override
    public void onDestroy()
    {
        Util.debug("MessangiService onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Util.debug("MessangiService onStart");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Returns false only when availability is not SUCCESS and the error is not user-resolvable; a
     * resolvable error still counts as available.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
        if (result != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(result))
            {
                return true;
            } else
            {
                return false;
            }
        }
        return true;
    }


    // ###################################
    // ### This section deal with the messaging functionality
    // ###################################

    /**
     *
     * @param context
     * @param message
     * @return
     */
    public boolean sendResponse(Context context, String message)
    {
        // Uses the default workspace, which is null when no subscribed workspace has the stored
        // client id.
        return RemoteAPI.sendResponse(context, message, getDefaultWorkspace());
    }

    /**
     * Returns the locally stored messages of the default workspace
     *
     * @param ctx
     */
    public List getAllInboxMessages(Context ctx)
    {
        Preferences pfc = Preferences.getInstance(getApplicationContext());
        String defaultPrivateKey = pfc.getString(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY);
        String defaultClientID = pfc.getString(Preferences.MESSANGI_API_CLIENT_ID);
        for (Workspace wk : workspaces)
        {
            // Client id and key are both compared case-insensitively; the workspace's own messages
            // list is returned, not a new one.
            if (wk.clientId.equalsIgnoreCase(defaultClientID) && wk.publicKey.equalsIgnoreCase(defaultPrivateKey))
            {
                return wk.messages;
            }
        }
        // A new empty list is returned when no workspace matches.
        return new ArrayList<>();
    }

    /**
     * Returns a message from the filesystem
     *
     * @param ctx
     * @param fileName
     * @return
     */
    public MessageVO loadMessageFromFile(Context ctx, String fileName)
    {
        Preferences pfc = Preferences.getInstance(getApplicationContext());
        String defaultPrivateKey = pfc.getString(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY);
        String defaultClientID = pfc.getString(Preferences.MESSANGI_API_CLIENT_ID);
        for (Workspace wk : workspaces)
        {
            if (wk.clientId.equalsIgnoreCase(defaultClientID) && wk.publicKey.equalsIgnoreCase(defaultPrivateKey))
            {
                // Returns null when no workspace matches, the same as a missing message.
                return wk.getMessage(ctx, fileName);
            }
        }
        return null;
    }

    /**
     * Deletes a message from the local cache
     *
     * @param id
     * @return
     */
    public boolean deleteMessageFromLocalInbox(Context ctx, String id)
    {
        Preferences pfc = Preferences.getInstance(getApplicationContext());
        String defaultPrivateKey = pfc.getString(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY);
        String defaultClientID = pfc.getString(Preferences.MESSANGI_API_CLIENT_ID);
        for (Workspace wk : workspaces)
        {
            if (wk.clientId.equalsIgnoreCase(defaultClientID) && wk.publicKey.equalsIgnoreCase(defaultPrivateKey))
            {
                // Gives false both when no workspace matches and when the workspace reports a
                // failed delete.
                return wk.deleteMessage(ctx, id);
            }
        }

        return false;
    }

    public boolean deleteMessages(Context ctx)
    {
        Preferences pfc = Preferences.getInstance(getApplicationContext());
        String defaultPrivateKey = pfc.getString(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY);
        String defaultClientID = pfc.getString(Preferences.MESSANGI_API_CLIENT_ID);
        for (Workspace wk : workspaces)
        {
            if (wk.clientId.equalsIgnoreCase(defaultClientID) && wk.publicKey.equalsIgnoreCase(defaultPrivateKey))
            {
                return wk.deleteAllMessages(ctx);
            }
        }
        return false;
    }

    /**
     * Fetchs all pending messages and stores them in the local cache
     */
    public void fetchMessages(Context context)
    {
        // For each pending message: find its workspace by client id, sync it, refresh that
        // workspace's messages, then fire the push event.
        List<MessageVO> messages = RemoteAPI.fetchPendingMessages(context);
        // Any exception, including one from a null list, is printed and ends the loop, so later
        // messages in the batch are not processed.
        try
        {
            for (MessageVO message : messages)
            {
                Workspace workspace = this.getWorkspace(message.getClientId());
                // A message of a workspace this device has not joined is left on the server.
                if (workspace == null) {
                    continue;
                }
                Util.syncMessage(context, message, workspace);
                workspace.fetchMessages(context);
                Messangi.getInstance().firePushNotificationEvent(context, message, workspace);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * @return
     */
    public List getGeofences()
    {
        // The location getters delegate to the MessangiLocationManager singleton that onCreate
        // initialises.
        return MessangiLocationManager.getInstance().getGeofenceList();
    }

    /**
     * @return
     */
    public Location getLastKnownLocation(){
        return MessangiLocationManager.getInstance().getLastKnownLocation();
    }
    /**
     * @return
     */
    public List getBeacons()
    {
        return MessangiLocationManager.getInstance().getBeaconList();
    }


    /**
     * @param subscriptionId
     * @return true if list is subscribed and saved in the cache
     */
    public boolean subscribeToList(Context context, String subscriptionId)
    {
        Preferences pfc = Preferences.getInstance(getApplicationContext());
        String defaultPrivateKey = pfc.getString(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY);
        String defaultClientID = pfc.getString(Preferences.MESSANGI_API_CLIENT_ID);
        for (Workspace wk : workspaces)
        {
            if (wk.clientId.equalsIgnoreCase(defaultClientID) && wk.publicKey.equalsIgnoreCase(defaultPrivateKey))
            {
                // True means only that the default workspace was found; the workspace call's
                // outcome is not checked.
                wk.subscribeToList(context, subscriptionId);
                return true;
            }
        }
        return false;
    }


    /**
     * Unsubscribes from the list
     *
     * @param subscriptionId
     */
    public boolean unsubscribeFromList(Context context, String subscriptionId)
    {
        Preferences pfc = Preferences.getInstance(getApplicationContext());
        String defaultPrivateKey = pfc.getString(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY);
        String defaultClientID = pfc.getString(Preferences.MESSANGI_API_CLIENT_ID);
        for (Workspace wk : workspaces)
        {
            if (wk.clientId.equalsIgnoreCase(defaultClientID) && wk.publicKey.equalsIgnoreCase(defaultPrivateKey))
            {
                // As in subscribeToList, true only reports that the default workspace was found.
                wk.unsubscribeFromList(context, subscriptionId);
                return true;
            }
        }
        return false;
    }

    /**
     * @param subscriptionId
     * @return true if list is subscribed and saved in the cache
     */
    public boolean isSaved(String subscriptionId)
    {
        Preferences pfc = Preferences.getInstance(getApplicationContext());
        String defaultPrivateKey = pfc.getString(Preferences.MESSANGI_API_CLIENT_PRIVATE_KEY);
        String defaultClientID = pfc.getString(Preferences.MESSANGI_API_CLIENT_ID);
        for (Workspace wk : workspaces)
        {
            if (wk.clientId.equalsIgnoreCase(defaultClientID) && wk.publicKey.equalsIgnoreCase(defaultPrivateKey))
            {
                // Reads the workspace's local state; false also when no default workspace matches.
                return wk.isSubscribedToList(subscriptionId);
            }
        }
        return false;
    }


    /**
     * @param mobile
     * @param ctx
     */
    public void registerPhone(Context ctx, String mobile)
    {
        // Registers only while the phone is not activated or has no stored number; the number is
        // saved before the server call, so it stays stored even if registration fails.
        if (Preferences.getInstance(ctx.getApplicationContext()).getString(Preferences.PHONE_ACTIVATED).trim().equals("")
                || Preferences.getInstance(ctx).getString(Preferences.PHONE_NUMBER).equals(""))
        {
            Preferences.getInstance(ctx).saveValue(Preferences.PHONE_NUMBER, mobile);
            RemoteAPI.registerUser(ctx, mobile, true);
        }
    }

    /**
     * @param ctx
     * @param code
     * @return
     */
    public boolean activatePhone(Context ctx, String code)
    {
        boolean activationOk = false;
        // An already activated phone returns true at once, without contacting the server or
        // checking the code.
        if (!Preferences.getInstance(ctx.getApplicationContext()).getString(Preferences.PHONE_ACTIVATED).trim().equals("")
                && !Preferences.getInstance(ctx).getString(Preferences.PHONE_NUMBER).equals(""))
        {
            activationOk = true;
            return activationOk;
        } else
        {
            // On success the code and the flag "true" are saved; the non-empty flag is what init
            // and registerPhone test.
            activationOk = RemoteAPI.activatePhone(ctx, code);
            if (activationOk)
            {
                Preferences.getInstance(ctx).saveValue(Preferences.ACTIVATION_CODE, code);
                Preferences.getInstance(ctx).saveValue(Preferences.PHONE_ACTIVATED, "true");
            }
        }
        return activationOk;
    }


    /**
     * Reports an error
     */
    public void reportError(Exception _e)
    {
        // Sends an "Error" event with the exception message through the default workspace, then
        // logs locally.
        this.logEvent(this, "Error", _e.getMessage());
        Util.error("Error" + _e.getMessage(), _e);
    }

    /**
     *
     * @param context
     * @param name
     * @param description
     */
    public void logEvent(Context context, String name, String description)
    {
        // No campaign name is sent.
        RemoteAPI.logEvent(context, name, description, null, getDefaultWorkspace());
    }

    /**
     *
     * @param context
     * @param name
     * @param description
     */
    public void logEvent(Context context, String name, String description, String campaignName)
    {
        RemoteAPI.logEvent(context, name, description, campaignName, getDefaultWorkspace());
    }

    /**
     *
     * @return
     */
    public List<Workspace> getAvailableWorkspaces()
    {
        // Server list only; the workspaces field is left unchanged.
        return RemoteAPI.fetchAvailibleWorkspaces(getApplicationContext());
    }

    /**
     * @return
     */
    public List<Workspace> getSubscribedWorkspaces()
    {
        // Reads the stored copy only, with no network call and no update to the field.
        return Util.getStoredWorkspaces(getApplicationContext());
    }

    /**
     * @return
     */
    public List<Workspace> fetchSubscribedWorkspaces()
    {
        // Returns the stored reading rather than the server's list, so callers get the same data
        // that getSubscribedWorkspaces would return afterwards.
        Util.storeWorkspaces(getApplicationContext(), RemoteAPI.fetchSubscribedWorkspaces(getApplicationContext()));
        return Util.getStoredWorkspaces(getApplicationContext());
    }

    /**
     * @param workspace
     */
    public boolean subscribeToWorkspace(Workspace workspace)
    {
        boolean result = RemoteAPI.subscribeToWorkspace(getApplicationContext(), workspace);
        // The in-memory list is refreshed from the server only after a successful subscribe.
        if (result)
        {
            workspaces = fetchSubscribedWorkspaces();
        }
        return result;
    }

    /**
     * @param workspace
     */
    public boolean unsubscribeFromWorkspace(Workspace workspace)
    {
        boolean result = RemoteAPI.unsubscribeFromWorkspace(getApplicationContext(), workspace);
        if (result)
        {
            workspaces = fetchSubscribedWorkspaces();
        }
        return result;
    }

    /**
     * @param clientId
     */
    public Workspace getWorkspace(String clientId)
    {
        // First case-insensitive client-id match wins; null when none.
        for (Workspace wk : workspaces)
        {
            if (wk.clientId.equalsIgnoreCase(clientId))
            {
                return wk;
            }
        }
        return null;
    }

    /**
     * @return
     */
    public Workspace getDefaultWorkspace()
    {
        // Matches on client id only, unlike the inbox methods that also compare the key. Example:
        // stored id "abc", workspace clientId "ABC" with another key — this returns it, while
        // getAllInboxMessages returns an empty list.
        Preferences pfc = Preferences.getInstance(getApplicationContext());
        String defaultClientID = pfc.getString(Preferences.MESSANGI_API_CLIENT_ID);
        Workspace defaultWorkspace = null;
        for (Workspace wk : workspaces)
        {
            if (wk.clientId.equalsIgnoreCase(defaultClientID))
            {
                defaultWorkspace = wk;
                break;
            }
        }
        return defaultWorkspace;
    }

}
