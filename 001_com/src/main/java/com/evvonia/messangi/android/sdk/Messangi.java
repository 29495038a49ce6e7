package com.evvonia.messangi.android.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.location.Location;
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

public class Messangi {
	private String appName=null;
	private String gcmApiKey=null;
	private String gcmProjectId=null;
	private String apiClientPrivateKey=null;
	private String clientId=null;
	private String subscriptionURL=null;
	private String subscriptionInstanceId=null;
	private boolean useProductionAPI=false;
	
	private static Messangi instance=null;
	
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
	
	/**
	 * Returns the workspace's own list, so changes to it affect that workspace.
	 */
	public List<SubscriptionVO> getSubscriptionList(Workspace workspace){
		return workspace.subscriptions;
	}
	
	/**
	 * Uses the default workspace of whichever service getService() returns at the time of the
	 * call.
	 */
	public List<SubscriptionVO> getSubscriptionList(){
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
	 * Uses ctx, which only init() sets, so this must be called after init(). Each call overwrites
	 * "remoteApiUrl" in preferences.
	 */
	public void setUseProductionAPI(boolean useProductionAPI){
		this.useProductionAPI=useProductionAPI;
		if (useProductionAPI){
			Preferences.getInstance(ctx).saveValue("remoteApiUrl", "https://api.sdk-vendor.example/platform/rest/message/");
		}else{
			Preferences.getInstance(ctx).saveValue("remoteApiUrl", "https://api.sdk-vendor.example/platform-staging/rest/message/");
		}
	}

	/**
	 * The follow-up for each request code runs whatever grantResults holds. 1001 opens the login
	 * dialog, 1003 forces location start-up and 1004 registers the user saved under "tmpClientId".
	 */
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		
		case 1001:{
			new LoginDialog(parent,this.parent).show();
			break;
		}
		case 1003:{
			MessangiLocationManager.getInstance().forceInit(ctx, mService);
			break;
		}
		case 1004:{
			this.registerStoredUser();
			break;
		}
		}
	}

	public boolean isUseProductionAPI() {
		return useProductionAPI;
	}

	private boolean mBound;
	
	private MessangiService mService;
	
	private Context ctx;
	private Activity parent;
	
	private boolean initCompleted=false;
	
	// Notifying threads iterate a snapshot, so the app may add or remove a listener meanwhile.
	private CopyOnWriteArrayList<MessangiListener> listeners=null;
	
	/**
	 * Returns the MessangiListeners currently registered to the system
	 * @return
	 */
	protected List<MessangiListener> getListeners(){
		return this.listeners;
	}
	
	private Messangi(){
		this.listeners=new CopyOnWriteArrayList<MessangiListener>();
	}
	
	/**
	 * Retrieves the singleton front-end object
	 * @return
	 */
	public static Messangi getInstance(){
		if (instance==null){
			instance=new Messangi();
		}
		return instance;
	}
	
	/**
	 * Initializes the SDK making sure all services are on, new registrations are made, and 
	 * basic configuration is loaded
	 * @param parent
	 */
	public void init(Activity parent){
		// ctx is derived from parent here and every later step relies on it, so this must come
		// first.
		this.parent=parent;
		this.ctx=parent.getApplicationContext();
		
		Util.setLoggingAvailability(ctx);
		
		//Set password with the device Android ID so it will pull all the notifications for this device
		Preferences pfc=Preferences.getInstance(this.ctx);
		// The Android ID is stored only when no password is saved yet, so an existing value is
		// never overwritten.
		if (pfc.getString("accountPassword").trim().equals("")){
			pfc.saveValue("accountPassword", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
			Util.debug("SAVING IMEI");
		}else{
			Util.debug("IMEI already stored");
		}
		
		//Start the GCM registration process
		if (checkPlayServices()){
			Intent intent=new Intent(ctx, GcmRegister.class);
			parent.startService(intent);
		}
		
		// Fills credentials from preferences only if appName is still null. Values already set
		// through loadCredentials() are kept.
		this.reload();
		
		// A device counts as registered only when "phoneActivated" is non-blank and "phoneNumber"
		// is non-empty. Only then is the background service started.
		if (!pfc.getString("phoneActivated").trim().equals("") && !pfc.getString("phoneNumber").equals("")){
			Intent intent = new Intent(this.ctx, MessangiService.class);
			this.ctx.startService(intent);
		}
	}
	
	public void synchronize(){
		getUnreadMessages(ctx);
		for(Workspace wk:getService().getSubscribedWorkspaces()){
			wk.synchronize(ctx);
		}
	}
	
	
	/**
	 * Fetches the SDK credentials from the resources file
	 * @param context
	 */
	public void loadCredentials(Context context){
		Resources res=context.getResources();
		
		this.setAppName(res.getString(R.string.messangi_app_name));
		this.setApiClientPrivateKey(res.getString(R.string.api_client_private_key));
		this.setClientId(res.getString(R.string.client_id));
		this.setGcmApiKey(res.getString(R.string.gcm_api_key));
		this.setGcmProjectId(res.getString(R.string.gcm_project_id));
	}
	
	public void loadSubscriptionCredentials(Context context){
		Resources res=context.getResources();
		this.setSubscriptionURL(res.getString(R.string.subscription_url));
		this.setSubscriptionInstanceId(res.getString(R.string.subscription_id));
	}	
	
	/**
	 * Fetches environment configuration variables
	 * @param context
	 */
	public void loadEnvironment(Context context){
		Resources res=context.getResources();
		Preferences pref=Preferences.getInstance(context);
		pref.saveValue("analyticsAllowed", res.getBoolean(R.bool.analytics_allowed));
		pref.saveValue("locationAllowed", res.getBoolean(R.bool.location_allowed));
		pref.saveValue("logEventsAllowed", res.getBoolean(R.bool.logging_allowed));
		pref.saveValue("maxStoredNotifications", res.getInteger(R.integer.max_stored_messages));
	}
	
	/**
	 * Adds a MessangiListener object
	 * @param listener
	 */
	public void addMessangiListener(MessangiListener listener){
		// Listeners are matched by class name, so at most one listener of each class is kept.
		// Adding a second instance of the same class replaces the first in its place.
		boolean found=false;
		int index=0;
		// The loop stops just after the first match, so index ends at the matching position. It is
		// only used when found is true.
		for(int i=0;i<this.listeners.size()&&!found;i++){
			found=listener.getClass().toString().equals(this.listeners.get(i).getClass().toString());
			index=i;
		}
		if (found){
			this.listeners.set(index, listener);
		}else{
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Removes a MessangiListener object
	 * @param listener
	 */
	public void removeMessangiListener(MessangiListener listener){
		// Removal also matches by class name, so any instance of the same class removes the
		// registered one. A class with no registered listener leaves the list unchanged.
		boolean found=false;
		int index=0;
		for(int i=0;i<this.listeners.size()&&!found;i++){
			found=listener.getClass().toString().equals(this.listeners.get(i).getClass().toString());
			index=i;
		}
		if (found){
			this.listeners.remove(index);
		}
	}
	
	/**
	 * Loads credentials from preferences to memory variables
	 */
	protected void reload(){
		// appName alone gates the whole block. If it is set, none of the other fields are
		// reloaded, even when they are null.
		if (this.appName==null){
			this.appName=Preferences.getInstance(this.ctx).getString("nameApp");
			this.apiClientPrivateKey=Preferences.getInstance(this.ctx).getString("messangiAPIClientPrivateKey");
			this.clientId=Preferences.getInstance(this.ctx).getString("messangiAPIClientID");
			this.gcmApiKey=Preferences.getInstance(this.ctx).getString("messangiApiKey");
			this.gcmProjectId=Preferences.getInstance(this.ctx).getString("serverPushId");
			this.subscriptionURL=Preferences.getInstance(this.ctx).getString("subscriptionsURL");
			this.subscriptionInstanceId=Preferences.getInstance(this.ctx).getString("subscriptionsInstanceID");

		}
	}
	
	/**
	 * Requests the needed permissions or pops up the login dialog
	 * @param context
	 * @param activity
	 */
	public void registerDialog(Context context, Activity activity){
		Preferences pfc=Preferences.getInstance(context);
		// Does nothing once the device is registered. The 1001 request code leads to the login
		// dialog once the user answers.
		if (pfc.getString("phoneActivated").trim().equals("")||pfc.getString("phoneNumber").equals("")){
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				if (Preferences.getInstance(this.ctx).getBoolean("locationAllowed", true)) {// if the application is allowed to use location
					// check permission
					if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0
							&& activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0
							&& activity.checkSelfPermission(android.Manifest.permission.READ_SMS) != 0
							&& activity.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != 0) {
						activity.requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, 
								android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS},
								1001);
					}else{
						if (activity.checkSelfPermission(android.Manifest.permission.READ_SMS) != 0
								&& activity.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != 0) {
							activity.requestPermissions(new String[] { android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS},
									1001);
						}else{
							LoginDialog dlg=new LoginDialog(context,activity);
							dlg.show();
						}
					}
				}else{
					if (activity.checkSelfPermission(android.Manifest.permission.READ_SMS) != 0
							&& activity.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) != 0) {
						activity.requestPermissions(new String[] {android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS},
								1001);
					}else{
						LoginDialog dlg=new LoginDialog(context,activity);
						dlg.show();
					}
				}
			}else{
				LoginDialog dlg=new LoginDialog(context,activity);
				dlg.show();
			}
		}
	}
	
	/**
	 * Registers the user to the platform
	 * @param context
	 * @param clientID
	 */
	public void register(Context context, Activity activity, String clientID){
		Preferences pfc=Preferences.getInstance(context);
		// Skipped for an already registered device. Below API 23, or when location is disallowed,
		// registration runs immediately.
		if (pfc.getString("phoneActivated").trim().equals("")||pfc.getString("phoneNumber").equals("")){
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				if (Preferences.getInstance(this.ctx).getBoolean("locationAllowed", true)) {// if the application is allowed to use location
					// check permission
					if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0
							&& activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
						// Saved before the permission prompt because the 1004 result handler calls
						// registerStoredUser(), which reads the client ID back from "tmpClientId".
						Preferences.getInstance(context).saveValue("tmpClientId", clientID);
						activity.requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION },
								1004);
					}else{
						this.registerStoredUser(context,clientID);
					}
				}else{
					this.registerStoredUser(context,clientID);
				}
			}else{
				this.registerStoredUser(context,clientID);
			}
		}
	}
	
	protected void registerStoredUser(Context context, String clientID){
		boolean registered=RemoteAPI.registerUser(context, clientID, false);
		// The registered state and the service start happen only when the remote registration
		// succeeds. A failure leaves preferences untouched.
		if (registered){
			Preferences.getInstance(this.ctx).saveValue("phoneNumber", clientID);
			Preferences.getInstance(this.ctx).saveValue("phoneActivated", "true");
			Intent intent=new Intent(this.ctx, MessangiService.class);
			this.ctx.startService(intent);
			Messangi.getInstance().bindService();
		}
	}

	
	protected void registerStoredUser(){
		this.registerStoredUser(this.ctx, Preferences.getInstance(this.ctx).getString("tmpClientId"));
	}

	/**
	 * Posts the INIT event to all listeners
	 */
	protected void fireInitCompledEvent(){
		// Runs on a new thread, so postInit() and the other steps here never run on the caller's
		// thread.
		Thread thread=new Thread(){
		    
		    @Override
		    public void run() {
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					// if the application is allowed to use location
					if (Preferences.getInstance(ctx).getBoolean("locationAllowed", true)) 
						// check permission
						if (parent.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != 0
								&& parent.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
							parent.requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION },
									1003);
						}
				}

				logEvent(ctx, "INIT","","");//log INIT event to the remote API
					
				for(Workspace wk:Messangi.getInstance().getSubscribedWorkspaces()){
					wk.synchronize(ctx,false);
				}
				
					
				//Start the Geofence monitoring
				MessangiLocationManager.getInstance().startGeofences();
				MessangiLocationManager.getInstance().startBeacon();
					
				//Fire the post init event
				initCompleted=true;
				for(MessangiListener listener:listeners){
					// A failing listener is reported and does not stop the remaining listeners
					// from being notified.
					try{
						listener.postInit();
					}catch (Exception _e){
						reportError(_e);
					}
				}
		    }
		};
		thread.start();
		
	}
	
	/**
	 * Updates the GCM TOKEN
	 * @param context
	 * @param token
	 */
	public AnswerVO notifyGCM(Context context, String token){
		return RemoteAPI.androidReg(context, token);
	}
	
	/**Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to the service, cast the IBinder and get the MessangiService instance
            MessangiService.LocalBinder binder = (MessangiService.LocalBinder) service;
            // mService.init() runs before mBound is set, so getService() keeps using the fallback
            // instance until init returns.
            mService = binder.getService();
            mService.init();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService is kept, but with mBound false getService() switches to
            // MessangiService.getInstance().
            mBound = false;
        }
    };
    

	/**
	 * Binds the background service if it is not bound yet, otherwise fires the init completed event
	 */
	public void bindService(){
		Preferences pfc=Preferences.getInstance(this.ctx);
		// Binding happens only for a registered device. If the service is already bound, the
		// init-completed event is fired directly instead.
		if (!pfc.getString("phoneActivated").trim().equals("") && !pfc.getString("phoneNumber").equals("")){
		//if the service is not bound
			if (!this.mBound){
		    	//Bind the service
	            Intent intent = new Intent(this.ctx, MessangiService.class);
	            ctx.bindService(intent, this.mConnection, Context.BIND_ABOVE_CLIENT);
			}else{
				//Fire postInit event
				fireInitCompledEvent();
			}
		}
	}
	
	/**
	 * Unbinds the background service
	 */
	public void unBindService(){
		try{
			// mBound is cleared only after unbindService returns. An exception leaves it true and
			// is only logged.
			if (this.mBound){
				ctx.unbindService(this.mConnection);
				this.mBound=false;
			}
		}catch(Exception _e){
			Util.error(_e.getMessage(), _e);
		}
	}
	
	/**
	 * Retrieves the background service
	 * @return
	 */
	protected MessangiService getService(){
		// When not bound, this falls back to the instance from MessangiService.getInstance(ctx).
		if (this.mBound) return this.mService;
		else return MessangiService.getInstance(this.ctx);
	}
	
	/**
	 * Retrieves all the GeoFences registered in the different workspaces
	 * @param context
	 * @return
	 */
	public List<GeoFenceVO> getAllStoredGeofences(Context context){
		// The context argument is not used. The result is a new list with each subscribed
		// workspace's geofences in workspace order.
		List<Workspace> workspaces=getSubscribedWorkspaces();
		List<GeoFenceVO> geofences = new ArrayList<GeoFenceVO>();
		for(Workspace wk:workspaces){
			geofences.addAll(wk.getGeofences());
		}
		return geofences;
	}
	
	/**
	 * Retrieves all the Beacons registered in the different workspaces
	 * @param context
	 * @return
	 */
	public List<BeaconVO> getAllStoredBeacons(Context context){
		List<Workspace> workspaces=getSubscribedWorkspaces();
		List<BeaconVO> beacons = new ArrayList<BeaconVO>();
		for(Workspace wk:workspaces){
			beacons.addAll(wk.getBeacons());
		}
		return beacons;
	}
	
	/**
	 * Posts a PUSH event to all listeners
	 * @param ctx
	 * @param message
	 */
	protected void firePushNotificationEvent(Context ctx, MessageVO message, Workspace workspace){
		// The remote log, the listener callbacks and the broadcast happen in this order on the
		// caller's thread, except the log, which runs on its own thread.
		logEvent(ctx,"PUSHRECEIVED",message.getContent(),message.getTitle(),workspace);//log PUSHRECEIVED event to the remote API
		
		Util.debug("Firing push notification event to "+listeners.size()+" listeners");
		if (!listeners.isEmpty()){
			for(MessangiListener listener:listeners){
				try{
					listener.pushReceived(message,workspace);
				}catch (Exception _e){
					reportError(_e, workspace);
				}
			}
		}
		Intent intent = new Intent("com.evvonia.messangi.android.sdk.PUSH_NOTIFICATION");
		// Limiting the broadcast to this app's package keeps other apps from receiving the message
		// JSON carried in the "message" extra.
		intent.setPackage(ctx.getPackageName());
        //Adds the message to the intent
        intent.putExtra("message", message.toJSON());
        ctx.sendBroadcast(intent);
	}
	
	
	/**
	 * Retrieves all the unread messages stored in the server
	 * @param context
	 */
	public void getUnreadMessages(Context context){
		getService().fetchMessages(context);
	}

	
	/**
	 * Retrieves all the messages stored in the subscribed workspaces
	 * @param context
	 * @return
	 */
	public List<MessageVO> getAllStoredMessages(Context context){
		List<Workspace> workspaces=getSubscribedWorkspaces();
		List<MessageVO> messages = new ArrayList<MessageVO>();
		for(Workspace wk:workspaces){
			messages.addAll(wk.getMessages());
		}
		return messages;
	}
	
	/**
	 * Deletes the stored messages
	 * @param ctx
	 */
	public void deleteMessages(Context ctx){
		getService().deleteMessages(ctx);
	}

	/**
	 * Sends a response message
	 * @param context
	 * @param message
	 */
	public void sendResponse(Context context, String message){
		getService().sendResponse(context, message);
	}
	
	/**
	 * Posts a Geofence trigger event
	 * @param triggeringGeofences
	 * @param transition
	 * @param location
	 * @param workspace
	 */
	protected void fireGeofenceTrigger(Geofence triggeringGeofences, int transition, Location location, Workspace workspace){
		for(MessangiListener listener:listeners){
			try{
				listener.updateFencesStatus(triggeringGeofences,transition,location,workspace);
			}catch(Exception _e){
				reportError(_e, workspace);
			}
		}
	}
	
	/**
	 * Posts a location update to all listeners
	 * @param lastKnowLocation
	 */
	protected void firelocationUpdate(Location lastKnowLocation){
		for(MessangiListener listener:listeners){
			try{
				listener.onLocationChange(lastKnowLocation);
			}catch(Exception _e){
				reportError(_e);
			}
		}
	}
	
	/**
	 * Fires Geofence update event
	 * @param msgType
	 * @param id
	 * @param workspace
	 */
	protected void fireGeofenceUpdate(String msgType, String id, Workspace workspace){
		for(MessangiListener listener:listeners){
			try{
				listener.onGeofenceUpdate(msgType,id, workspace);
			}catch(Exception _e){
				reportError(_e, workspace);
			}
		}
	}
	/**
	 * Fires Beacon update event
	 * @param msgType
	 * @param id
	 * @param workspace
	 */
	protected void fireBeaconUpdate(String msgType, String id, Workspace workspace){
		for(MessangiListener listener:listeners){
			try{
				listener.onBeaconUpdate(msgType,id, workspace);
			}catch(Exception _e){
				reportError(_e, workspace);
			}
		}
	}
	
	
	
	/**
	 * Sets the location priority to be used from now on
	 */
	public void setLocationType(int type){
		Preferences.getInstance(this.ctx).saveValue("locationUpdateType", type);
	}
	
	/**
	 * Sets the default location priority (no power) to be used from now on
	 */
	public void setLocationType(){
		// PRIORITY_NO_POWER takes no location updates of its own and only receives those other
		// apps request.
		this.setLocationType(LocationRequest.PRIORITY_NO_POWER);
	}
	
	/**
	 * Sets the Location check polling time
	 * @param updateTime Miliseconds
	 */
	public void setLocationUpdateTime(long updateTime){
		// Stored as a string. For example, 10000 is saved as "10000", meaning a 10-second polling
		// interval.
		Preferences.getInstance(this.ctx).saveValue("locationUpdateTime", String.valueOf(updateTime));
	}
	
	/**
	 * Sets the location polling time to 10 seconds from now on
	 */
	public void setLocationUpdateTime(){
		this.setLocationUpdateTime(10000);
	}
	
	public Location getLastKnownLocation(){
		return getService().getLastKnownLocation();
	}
	
	/**
	 * Sends the last known location with a message to the remote API, if a location is known
	 */
	public void notifyMyLocation(Context context, String message, Workspace workspace){
		Location location=MessangiLocationManager.getInstance().getLastKnownLocation();
		if (location!=null){
			RemoteAPI.sendLocation(context,message, location.getLatitude(), location.getLongitude(), workspace);
		}
	}
	
	/**
	 * Sends a push to all people within a geofence
	 * @param context
	 * @param workspace
	 * @param id
	 * @param latitude
	 * @param longitude
	 * @param radius
	 */
	public void notifyGeopush(Context context, Workspace workspace, String id, String latitude, String longitude, String radius){
		MessangiLocationManager.getInstance().onGeoPush(context, workspace, id, latitude, longitude, radius);
	}
	
	/**
	 * Retrieves the available workspaces
	 * @return
	 */
	public List<Workspace> getAvailableWorkspaces(){
		return getService().getAvailableWorkspaces();
	}
	
	/**
	 * Tries to fetch workspaces the user is subscribed to from the server 
	 * @return
	 */
	public List<Workspace> syncSubscribedWorkspaces(){
		// Geofence and beacon monitoring are restarted after every fetch, even when the fetch
		// returns nothing new.
		List<Workspace> workspaces=getService().fetchSubscribedWorkspaces();
		//Start the Geofence monitoring
		MessangiLocationManager.getInstance().startGeofences();
		MessangiLocationManager.getInstance().startBeacon();
		return workspaces;
	}
	
	/**
	 * Retrieves the subscribed workspaces
	 * @return
	 */
	public List<Workspace> getSubscribedWorkspaces(){
		return getService().getSubscribedWorkspaces();
	}
	
	/**
	 * Retrieves a specific workspace
	 * @param clientId
	 * @return
	 */
	public Workspace getWorkspace(String clientId){
		return getService().getWorkspace(clientId);
	}
	
	
	/**
	 * Joins a workspace
	 * @param workspace
	 * @return
	 */
	public boolean joinToWorkspace(Workspace workspace){
		return getService().subscribeToWorkspace(workspace);
	}
	
	/**
	 * Leaves a workspace
	 * @param workspace
	 * @return
	 */
	public boolean leaveFromWorkspace(Workspace workspace){
		return getService().unsubscribeFromWorkspace(workspace);
	}
	
	/**
	 * Retrieves the Default workspace
	 * @return
	 */
	public Workspace getDefaultWorkspace(){
		return getService().getDefaultWorkspace();
	}

	
    // Check the device to make sure it has the Google Play Services APK, or that
    // the missing or outdated APK is an error the user can resolve.
    private boolean checkPlayServices() {
    	GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(ctx);
        // Returns false only for errors the user cannot resolve.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                return true;
            }
            else{
            	return false;
            }

        }else{
        	return true;
        }
    }
    
    /**
     * Posts a debug info message
     * @param text
     */
    public void debug(String text){
    	Util.debug(text);
    }
    
    /**
     * Posts an error
     * @param message
     * @param e
     */
    public void error(String message, Exception e){
		Util.error(message, e);    	
    }
    
    /**
     * Logs an error in the remote platform and on the local console output
     * @param _e
     */
    public void reportError(Exception _e){
    	// The remote log is sent on a separate thread, so a failure there cannot prevent the local
    	// log below.
    	logEvent(ctx,"Error", _e.getMessage());
		Util.error("ERROR: "+_e.getMessage(), _e);
    }
    
    /**
	 * Logs an event into the history analytics
	 * @param event
	 * @param description
	 */
	public void logEvent(final Context context, final String event, final String description){
		// Each call starts a new thread. The workspace is built from the stored preferences when
		// the thread runs, not when this is called.
		Thread thread=new Thread(){
			public void run() {
			    Preferences pfc=Preferences.getInstance(context);
			    Workspace workspace = new Workspace(pfc.getString("nameApp"),pfc.getString("messangiAPIClientPrivateKey"), pfc.getString("messangiAPIClientID"));
				RemoteAPI.logEvent(context, event, description,null,workspace);
			}
		};
		thread.start();
	}
	
	/**
	 * Logs an event into the history analytics
	 * @param event
	 * @param description
	 */
	public void logEvent(final Context context, final String event, final String description, final String campaign){
		Thread thread=new Thread(){
			public void run() {
			    Preferences pfc=Preferences.getInstance(context);
			    Workspace workspace = new Workspace(pfc.getString("nameApp"),pfc.getString("messangiAPIClientPrivateKey"), pfc.getString("messangiAPIClientID"));
				RemoteAPI.logEvent(context, event, description,campaign,workspace);
			}
		};
		thread.start();
	}
	
	
    /**
     * Logs an error in the remote platform and on the local console output
     * @param _e
     */
    public void reportError(Exception _e, Workspace workspace){
    	logEvent(ctx,"Error", _e.getMessage(),workspace);
		Util.error("ERROR: "+_e.getMessage(), _e);
    }
    
    /**
	 * Logs an event into the history analytics
	 * @param event
	 * @param description
	 */
	public void logEvent(final Context context, final String event, final String description, final Workspace workspace){
		// Uses the given workspace as is. The call returns before the event is sent.
		Thread thread=new Thread(){
			public void run() {
				RemoteAPI.logEvent(context, event, description,null,workspace);
			}
		};
		thread.start();
	}
	
	/**
	 * Logs an event into the history analytics
	 * @param event
	 * @param description
	 */
	public void logEvent(final Context context, final String event, final String description, final String campaign, final Workspace workspace){
		Thread thread=new Thread(){
			public void run() {
				RemoteAPI.logEvent(context, event, description,campaign,workspace);
			}
		};
		thread.start();
	}
}
