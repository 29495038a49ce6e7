/*
 * Wraps the fused location provider, geofencing and AltBeacon region monitoring behind one
 * process-wide singleton that reports location and beacon events for the subscribed workspaces.
 * init must run first: it stores the context and MessangiService, builds and connects the Google
 * API client, and binds the beacon manager when the device supports Bluetooth LE. When the client
 * connects, onConnected starts location updates and, on a new thread, loads each workspace's
 * geofences into three lists (by trigger type) and registers them under one broadcast
 * PendingIntent. When the beacon service connects, each workspace beacon of type "BEACON" is
 * monitored as a region, and its enter and exit callbacks are logged and posted to RemoteAPI on a
 * new thread. Location fixes are cached in lastKnownLocation and forwarded to Messangi.
 */
package com.evvonia.messangi.android.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.evvonia.messangi.android.sdk.vo.BeaconVO;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

/**
 * This class will wrap Google location services and the AltBeacon library. Handles GeoFencing and Beacons
 * application will watch for Entering and Exiting events from Locations and Beacons and trigger it on the remote server.
 * <p>
 * Implements all location based methods
 * <p>
 */
@SuppressWarnings("ALL")
public class MessangiLocationManager implements BeaconConsumer, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LocationListener {

    /**
     * Part of the BeaconConsumer contract; beaconManager.bind(this) needs a context from it. It
     * returns the context passed to init, so it is null before init runs.
     */
    public Context getApplicationContext(){
        return this.context;
    }

  /**
   * Geofences split by the trigger type their workspace gives them. startGeofences rebuilds all
   * three lists, and watchGeofence registers each non-empty list as a separate request.
   */
  private List<Geofence> mGeofenceExitList;
  private List<Geofence> mGeofenceEnterList;
  private List<Geofence> mGeofenceBothList;

    private static MessangiLocationManager instance = null;

    /**
     * Lazily creates the shared instance. Every caller gets the same object, so state set by init
     * is seen process-wide until forceInit replaces it.
     */
    public static MessangiLocationManager getInstance(){
        if ( instance == null){
            instance = new MessangiLocationManager();
        }
        return instance;
    }


	private Context context = null;
	private MessangiService mService;
	private boolean initialized = false;
	private GoogleApiClient mGoogleApiClient;
    private Location lastKnownLocation = null;
    private ArrayList<Geofence> mGeofenceList;

    /**
     * Set only in onBeaconServiceConnect. startBeacon uses it so that regions are not registered
     * before the beacon service is bound.
     */
    private boolean beaconReady = false;
	private BeaconManager beaconManager = null;

    /**
     * True only when the API level is at least JELLY_BEAN_MR2 and the device reports Bluetooth LE.
     * When false, beaconManager stays null and onBeaconEvent ignores all callbacks.
     */
    private boolean beaconsSupported = false;
    /**
     * Checked by both PendingIntent builders before they create a new intent, so a set value would
     * be reused for every geofence registration.
     */
    private PendingIntent mGeofencePendingIntent;

    /**
     * Wall-clock time of the last non-null fix, as a localized time string written by
     * onLocationChanged.
     */
    private String mLastUpdateTime;
    private boolean TriggerReady;
    /**
     * Follows the most recent onLocationChanged call: true after a real fix, false after a null
     * one.
     */
    private boolean locationAvailable;
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * Whether location updates are allowed, read from the "locationAllowed" preference.
     */
    private boolean mRequestingLocationUpdates;

    // Constants
    private static final String    geoEnterTrigger = "ENTER";
    private static final String    geoExitTrigger  = "EXIT";

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private MessangiLocationManager(){

		initialized = false;

	}

	/**
	 * Resets the guard so that init runs again with the new context and service. It stops updates
	 * (onPause) while the old client is still connected, because removeLocationUpdates does
	 * nothing once the client is disconnected.
	 */
	public void forceInit(Context context, MessangiService service){
		initialized = false;
		// The client that init replaces stops its updates and its connection first.
		if (mGoogleApiClient != null) {
			onPause();
			mGoogleApiClient.disconnect();
		}
		// beaconManager survives this call, so init does not bind it or add the parsers a second
		// time.
		init(context,service);
	}
	public boolean isInitialized(){
		return initialized;
	}
	/**
	 * Does nothing once initialized is true; forceInit is the only way to run it again. Connecting
	 * is asynchronous, so location updates and geofences start later, in onConnected.
	 */
	public void init(Context context,  MessangiService service) {

		if (!initialized){
            Util.debug("MessangiLocationManager init");
            this.context = context;
            this.mService = service;
            // The preference defaults to true, so location updates are requested unless the app
            // has stored false.
            this.mRequestingLocationUpdates = Preferences.getInstance(context).getBoolean("locationAllowed", true);
            this.locationAvailable = false;

            // The client must exist before onStart, onResume, onPause or startGeofences are
            // called, or their isConnected calls throw NullPointerException.
            buildGoogleApiClient(context);
            onStart();

            // Empty placeholders so that watchGeofence can call size() before startGeofences has
            // filled them.
            mGeofenceExitList = new ArrayList<Geofence>();
            mGeofenceEnterList = new ArrayList<Geofence>();
            mGeofenceBothList = new ArrayList<Geofence>();
			beaconReady = false;

			try {
                // Both checks must pass: the API level first, then the Bluetooth LE system
                // feature. Any exception from the package manager is reported and disables
                // beacons.
                beaconsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
                beaconsSupported = beaconsSupported && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
            catch(Exception e){

                Messangi.getInstance().reportError(e);
                beaconsSupported = false;
            }

			if (beaconsSupported) {
				if (beaconManager == null) {
					// Three layouts are registered, so advertisements that match any of them are
					// parsed into Beacon ids for region matching.
					beaconManager = BeaconManager.getInstanceForApplication(context);
                    backgroundPowerSaver = new BackgroundPowerSaver(context.getApplicationContext());
					beaconManager.getBeaconParsers().add(new BeaconParser().
							setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
                    beaconManager.getBeaconParsers().add(new BeaconParser().
                            setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                    beaconManager.getBeaconParsers().add(new BeaconParser().
                            setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                    // bind is asynchronous; the service calls onBeaconServiceConnect back, and
                    // that callback starts monitoring.
                    beaconManager.bind(this);
				}
			}
			// Set even when beacons are unsupported or the client has not yet connected; it only
			// marks that setup ran.
			initialized = true;
		}
	}


	/**
	 * Loads geofences from the subscribed workspaces and registers them if the API client is connected
	 */

	public void startGeofences() {

        // Fresh lists each time, so calling this again does not keep geofences from workspaces
        // that are no longer subscribed.
        mGeofenceExitList =  new ArrayList<Geofence>();
        mGeofenceEnterList =  new ArrayList<Geofence>();
        mGeofenceBothList =  new ArrayList<Geofence>();

          // The result is iterated directly, so it must not be null. For each workspace, its exit,
          // enter and both lists are added to the matching field.
          List<Workspace> workspaces = mService.getSubscribedWorkspaces();
          for (Workspace wk : workspaces) {
                mGeofenceExitList.addAll(wk.getGeofenceExit());
                mGeofenceEnterList.addAll(wk.getGeofenceEnter());
                mGeofenceBothList.addAll(wk.getGeofenceBoth());
           }

            // If the client has not yet connected, the lists are only stored; onConnected calls
            // this method again once the connection is up.
            if (mGoogleApiClient.isConnected()) {
                watchGeofence();
            }
        }



	/**
	 * Manual entry point for beacon monitoring; before the beacon service connects it only logs,
	 * since onBeaconServiceConnect runs watchBeacons itself.
	 */
	public void startBeacon() {

		if (beaconReady){
			watchBeacons();
		} else {
			Util.debug("Beacons not ready yet");
		}
	}

    /**
     * Returns the cached fix and refreshes it only when the client is connected, Play Services
     * passes the check, updates are allowed and both location permissions are granted. A null
     * provider result keeps the old value, so the result is null only until a first fix exists.
     */
    public Location getLastKnownLocation() {

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            if (this.isGooglePlayServicesAvailable()) {

                if (mRequestingLocationUpdates) {
                    if ( ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED  && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED ) {

                        Location tmp = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (tmp != null) {
                            lastKnownLocation = tmp;
                        }
                    }
                }
            }
        }
        return lastKnownLocation;
    }

    private void logSecurityException(SecurityException securityException) {
        Util.error("ERROR: " + securityException.getMessage(), securityException);
    }

    /**
     * Preferences are stored as strings and parsed here; a stored value that is not numeric throws
     * NumberFormatException to the caller.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Desired interval in milliseconds; the default 300000 is five minutes.
        locationRequest.setInterval(Long.parseLong(Preferences.getInstance(context).getString("locationUpdateTime", "300000")));
        // Caps delivery at once every 5000 ms, even when other requests produce fixes more often.
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(Integer.parseInt(Preferences.getInstance(context).getString("locationUpdateType", "105")));
        return locationRequest;
    }

    /**
     * Silently does nothing unless both fine and coarse location permissions are granted.
     */
    protected void startLocationUpdates() {
        if ( ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, createLocationRequest(), this);
        }
    }

    /**
     * Fused-provider callback; each non-null fix replaces the cache, stamps mLastUpdateTime and is
     * forwarded to Messangi.
     */
    @Override
    public void onLocationChanged(Location location) {

        if ( location != null) {
            if (locationAvailable == false) {
                locationAvailable = true;
            }

            this.lastKnownLocation = location;

            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            Messangi.getInstance().firelocationUpdate(lastKnownLocation);
       } else {
            // A null callback leaves the cached location as it is and only marks location as
            // unavailable.
            locationAvailable = false;
        }

    }


    /**
     * Fetches the workspace message for action only if the device is within distance of the pushed
     * point. For example, with distance "500" and a measured gap of 320, 320 <= 500 and the fetch
     * runs. Nothing happens when no location is known; strings that are not numbers throw
     * NumberFormatException.
     */
    public void onGeoPush(Context context, final Workspace workspace, String action, String latitude, String longitude, String distance){
        Util.debug("MessangiLocationManager onGeoPush");
        Location myLocation = MessangiLocationManager.getInstance().getLastKnownLocation();
        if (myLocation != null) {

           // The action string is only used as the provider name of the temporary Location.
           Location  pushLocation = new Location(action);
            pushLocation.setLatitude(Double.parseDouble(latitude));
            pushLocation.setLongitude(Double.parseDouble(longitude));
            float meters = Util.distanceBetween(myLocation, pushLocation);
            if (meters <= Float.parseFloat(distance)){
                workspace.fetchMessage(context, action);
            }
        }
    }


	/**
	 * Builds a new list on each call from every subscribed workspace's geofences field, in
	 * workspace order; duplicates across workspaces are kept.
	 */
	public ArrayList<GeoFenceVO> getGeofenceList() {

		ArrayList<GeoFenceVO> result = new ArrayList<GeoFenceVO>();
		List<Workspace> workspaces = mService.getSubscribedWorkspaces();
		for (Workspace wk : workspaces) {
			result.addAll(wk.geofences);
		}
		return result;
	}


	/**
	 * Shared by every addGeofences call; success and each failure code are only logged, and
	 * nothing is retried.
	 */
	private ResultCallback<Status> onAddGeofence = new ResultCallback<Status>() {
		@Override
		public void onResult(Status status) {

			if (status.isSuccess()) {
                Util.debug("Geofences Ready");

			} else {
                switch (status.getStatusCode()) {
                    case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                        Util.debug(
                                "Geofence service is not available now. Typically this is"
                                        + " because the user turned off location access in settings > location "
                                        + "access.");
                        break;
                    case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                        Util.debug(
                                "Your app has registered more than 100" +
                                        " geofences. Remove unused ones before adding new geofences.");
                        break;
                    case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                        Util.debug(
                                "You have provided more than 5" +
                                        " different PendingIntents to the addGeofences(GoogleApiClient, " +
                                        "GeofencingRequest, PendingIntent) call.");
                        break;
                    default:
                        Util.debug("Unknown error adding geofences");
                }

			}
		}
	};

	/**
	 * Logs only failures of deleteGeofence; success is silent.
	 */
	private ResultCallback<Status> onRemoveGeofence = new ResultCallback<Status>() {
		@Override
		public void onResult(Status status) {
			if (!status.isSuccess()) {
				Util.debug(status.getStatusMessage());
			}
		}
	};

	private PendingIntent getGeofencePendingIntent() {

		if (mGeofencePendingIntent != null) {
			return mGeofencePendingIntent;

		} else {
			Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);

			return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}



    /**
     * Uses request code 0 and FLAG_UPDATE_CURRENT, so repeated calls match the same PendingIntent
     * for this action and package. Registrations made with it can therefore be delivered to, and
     * removed through, one intent.
     */
    private PendingIntent createRequestPendingIntent() {

        if (null != mGeofencePendingIntent) {
            return mGeofencePendingIntent;
        }

        // Create an Intent with the geofence broadcast action
        Intent intent = new Intent("com.evvonia.messangi.android.sdk.ACTION_RECEIVE_GEOFENCE");
        // Only this app's receiver gets the transitions and the device's location they carry.
        intent.setPackage(context.getPackageName());

        // Return the PendingIntent
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private GeofencingRequest getGeofencingRequest() {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER );
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }


    /**
     * Like the enter and both builders, it uses INITIAL_TRIGGER_ENTER, so a fence that already
     * contains the device fires an enter transition as soon as it is added.
     */
    private GeofencingRequest getGeofencingRequestExit() {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER );
        builder.addGeofences(mGeofenceExitList);
        return builder.build();
    }

    private GeofencingRequest getGeofencingRequestEnter() {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER );
        builder.addGeofences(mGeofenceEnterList);
        return builder.build();
    }

    private GeofencingRequest getGeofencingRequestBoth() {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER );
        builder.addGeofences(mGeofenceBothList);
        return builder.build();
    }

	/**
	 * Removes by request id. Before init it is a no-op; afterwards an unconnected client makes the
	 * removal fail through onRemoveGeofence or the client.
	 */
	public void deleteGeofence(String id) {
		if (initialized) {
			LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, Collections.singletonList(id)).setResultCallback(onRemoveGeofence);
		}
	}

	/**
	 * geofenceData is "id:latitude:longitude:radius:eventType:name".
	 */
	public void addGeofence(String id, String geofenceData) {
		// Token 0 is ignored; the id parameter is used instead. For
		// "g1:10.5:-66.9:200:ENTER:Office", tokens 1 to 5 give latitude "10.5", longitude "-66.9",
		// radius "200", type "ENTER" and name "Office".
		String[] tokens = geofenceData.split(":");
		// Fewer than six tokens throws ArrayIndexOutOfBoundsException before anything is
		// registered.
		addGeofence(new GeoFenceVO(id, tokens[1], tokens[2], tokens[3], tokens[4], tokens[5]));
	}

	/**
	 * Registers a single fence on its own request, with the same PendingIntent and result callback
	 * as watchGeofence; it does nothing before init.
	 */
	public void addGeofence(GeoFenceVO geofence) {
		if (initialized) {
			GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
					.addGeofences(Collections.singletonList(geofence.toGeofence())).build();
			LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, request, createRequestPendingIntent()).setResultCallback(onAddGeofence);
		}
	}

	/**
	 * Adds up to three requests, one per non-empty list, all delivered through
	 * createRequestPendingIntent. Empty lists are skipped, since a GeofencingRequest needs at
	 * least one fence.
	 */
	public void watchGeofence() {
        Util.debug("Watch Geofence");

        // isGooglePlayServicesAvailable also returns true for user-resolvable errors, so
        // registration can still be attempted and fail later through onAddGeofence.
        if ( this.isGooglePlayServicesAvailable() && initialized ) {

            try {
                Util.debug("Geofence init triggers");
                if (mGeofenceEnterList.size() > 0) {
                        LocationServices.GeofencingApi.addGeofences(
                                mGoogleApiClient,
                                // The GeofenceRequest object.
                                getGeofencingRequestEnter(),
                                // A pending intent that that is reused when calling removeGeofences(). This
                                // pending intent is used to generate an intent when a matched geofence
                                // transition is observed.
                                createRequestPendingIntent()
                        ).setResultCallback(onAddGeofence);
                }

                if (mGeofenceExitList.size() > 0) {
                    LocationServices.GeofencingApi.addGeofences(
                            mGoogleApiClient,
                            // The GeofenceRequest object.
                            getGeofencingRequestExit(),
                            // A pending intent that that is reused when calling removeGeofences(). This
                            // pending intent is used to generate an intent when a matched geofence
                            // transition is observed.
                            createRequestPendingIntent()
                    ).setResultCallback(onAddGeofence);
                }

                if (mGeofenceBothList.size() > 0) {
                    LocationServices.GeofencingApi.addGeofences(
                            mGoogleApiClient,
                            // The GeofenceRequest object.
                            getGeofencingRequestBoth(),
                            // A pending intent that that is reused when calling removeGeofences(). This
                            // pending intent is used to generate an intent when a matched geofence
                            // transition is observed.
                            createRequestPendingIntent()
                    ).setResultCallback(onAddGeofence);
                }
            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                logSecurityException(securityException);
            }
        } else {

            // Reached when Play Services fails the check or init has not run; the error is only
            // logged.
            Util.error( "Error Geofene not available", new GooglePlayServicesNotAvailableException(1000));
        }

	}

	/**
	 * Linear search through workspaces, then through their beacons; the first case-insensitive
	 * regionId match wins, and null means the region belongs to no subscribed workspace.
	 */
	private Pair<Workspace, BeaconVO> findBeaconAndWorkspace(String beaconID) {

		List<Workspace> workspaces = mService.getSubscribedWorkspaces();
		for (Workspace wk : workspaces) {
			for (BeaconVO beacon : wk.getBeacons()) {
				if (beacon.getRegionId().equalsIgnoreCase(beaconID)) {
					return new Pair<Workspace, BeaconVO>(wk, beacon);
				}
			}
		}
		return null;
	}

	/**
	 * Like getGeofenceList, it builds a new list on each call from each workspace's beacons field.
	 */
	public List<BeaconVO> getBeaconList() {

		ArrayList<BeaconVO> result = new ArrayList<BeaconVO>();

		List<Workspace> workspaces = mService.getSubscribedWorkspaces();
		for (Workspace wk : workspaces) {
			result.addAll(wk.beacons);
		}
		return result;
	}

	/**
	 * beaconData is "regionId:uuid:major:minor:manufacturer:distance:eventType:name".
	 */
	public void addBeacon(String id, String beaconData) {
		// Only tokens 1 to 3 (uuid, major, minor) are used; the region's unique id comes from the
		// id parameter, and that id is what findBeaconAndWorkspace later matches against
		// regionIds.
		String[] tokens = beaconData.split(":");
		// Any failure is logged and swallowed, including a missing token or a null beaconManager
		// when beacons are unsupported.
		try {
			Beacon beacon = new Beacon.Builder().setId1(tokens[1]).setId2(tokens[2]).setId3(tokens[3]).build();
			beaconManager.startMonitoringBeaconsInRegion(new Region(id, beacon.getId1(), beacon.getId2(), beacon.getId3()));
		} catch (Exception e) {
			Util.error("Error while registering beacon '" + id + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Registers a region for every beacon of type "BEACON" (case-insensitive) in every subscribed
	 * workspace. Each region is keyed by the beacon's regionId so that callbacks can be mapped
	 * back through findBeaconAndWorkspace.
	 */
	public void watchBeacons() {
        Util.debug("Watch Bluetooth Beacon");
		List<Workspace> workspaces = mService.getSubscribedWorkspaces();
		for (Workspace wk : workspaces) {
			for (BeaconVO beacon : wk.getBeacons()) {
				if ( beacon.getType().equalsIgnoreCase("BEACON")) {

					try {
						Beacon beaconR= new Beacon.Builder()
								.setId1(beacon.getUuid()).setId2(beacon.getMajor())
								.setId3(beacon.getMinor()).build();
						Region region = new Region(beacon.getRegionId(), beaconR.getId1(), beaconR.getId2(), beaconR.getId3());

						beaconManager.startMonitoringBeaconsInRegion(region);
					} catch (Exception e) {
						e.printStackTrace();
						Util.error("Error while registering beacon '"+beacon.getName()+"': "  + e.getMessage(),e);
						RemoteAPI.logEvent(context, "ERROR", "Error while registering beacon '"+beacon.getName()+"': "  + e.getMessage(), beacon.getName(), wk);
					}
				}
			}
		}
        Util.debug("Bluetooth Beacon Ready");
	}

	/**
	 * synchronized keeps enter and exit callbacks from overlapping. Events for regions unknown to
	 * the workspaces, or for event types the beacon does not list, are dropped.
	 */
	private synchronized void onBeaconEvent(Region region, final String event) {
        if (!beaconsSupported) { return;}
        Pair<Workspace, BeaconVO> triggered = findBeaconAndWorkspace(region.getUniqueId());
		if (triggered != null) {
			final Workspace workspace = triggered.first;
			final BeaconVO beacon = triggered.second;

			// Substring test: for example, an eventType of "ENTER" with event "EXIT" returns
			// early.
			if ( !beacon.getEventType().contains(event)){
				return;
			}

			Location location = getLastKnownLocation();
			// Without a known location, -1.0 is sent for both latitude and longitude.
			final double latitude = location != null ? location.getLatitude() : -1.0;
			final double longitude = location != null ? location.getLongitude() : -1.0;
			Messangi.getInstance().logEvent(context, "BEACON_" + event, beacon.getRegionId(), beacon.getName(), workspace);

			// The RemoteAPI call runs on its own thread, so the beacon callback thread is not
			// blocked; only the local logEvent runs inline.
			new Thread() {
				public void run() {

					RemoteAPI.geoFenceEvent(context, beacon.getRegionId(), event, latitude, longitude, "BEACON", workspace);
				}
			}.start();
		}

	}

	/**
	 * Called by AltBeacon after bind succeeds. Notifiers are set before monitoring begins, so no
	 * region callback is missed.
	 */
	@Override
	public void onBeaconServiceConnect() {

        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            String TAG = "ALT-BEACON";
            @Override
            public void didEnterRegion(Region region) {
                Log.i(TAG, "I just saw an beacon for the first time!");
                onBeaconEvent(region,"ENTER");
            }

            @Override
            public void didExitRegion(Region region) {
                Log.i(TAG, "I no longer see an beacon");
                onBeaconEvent(region,"EXIT");

            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                Log.i(TAG, "I have just switched from seeing/not seeing beacons: " + state);
            }
        });

        // Ranging output is only logged, as the distance of the first beacon in the collection.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            String TAG = "ALT-BEACON-RANGE";
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    Log.i(TAG, "The first beacon I see is about "+beacons.iterator().next().getDistance()+" meters away.");
                }
            }

        });


        // From here on, startBeacon may call watchBeacons again, which restarts monitoring for
        // every region.
        beaconReady = true;
        watchBeacons();
	}
    /**
     * AltBeacon binds its service through the consumer, so this delegates to the context stored by
     * init.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return context.bindService(intent, serviceConnection, flags);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
    }



    /**
     * Registers this object for both connection callbacks and the listener, so onConnected and
     * onConnectionFailed below receive this client's events.
     */
    protected synchronized void buildGoogleApiClient(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();


        // The task tag is "RELOADIP" and the period value is 30; ReloadPublicIP is the service
        // that runs it.
        PeriodicTask task = new PeriodicTask.Builder()
                //specify target service - must extend GcmTaskService
                .setService(ReloadPublicIP.class)
                //repeat every 30 seconds
                .setTag("RELOADIP")
                .setPeriod(30)
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);


    }

    /**
     * Returns false only for a non-resolvable result; SUCCESS and user-resolvable errors both
     * count as available.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this.context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The only place that starts geofence loading automatically; it needs the locationAllowed
     * preference and both permissions, otherwise the connection is left idle.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if (mRequestingLocationUpdates) {
            if ( ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED  && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ) {

                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, createLocationRequest(), this);

                // Unlike getLastKnownLocation, this assigns the provider result even when it is
                // null.
                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);


                // startGeofences queries the service for workspaces, so it runs off the callback
                // thread.
                new Thread() {
                    public void run() {
                        startGeofences();
                    }
                }.start();
            }
        }





    }

    /**
     * Only logged; there is no reconnect attempt here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Util.debug("Connection Suspended Status: "+cause);
    }


    /**
     * Only logged; no resolution is started.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Util.debug("Google API Client ERROR");
        Util.debug(connectionResult.toString());

    }

    /**
     * Connects only when not already connected; the result arrives through onConnected or
     * onConnectionFailed.
     */
    public void onStart() {
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }



    /**
     * Restarts updates after onPause; needs a connected client and the locationAllowed preference.
     */
    public void onResume() {
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    /**
     * Stops fix delivery to this listener; the client stays connected and geofences stay
     * registered.
     */
    public void onPause() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

        }
    }



}
