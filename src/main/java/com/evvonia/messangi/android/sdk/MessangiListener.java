package com.evvonia.messangi.android.sdk;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.evvonia.messangi.android.sdk.vo.MessageVO;

/**
 * Callback exceptions are caught by Messangi and reported. postInit() is called from a background
 * thread.
 */
public interface MessangiListener {

    /**
     * Fires a push notification event
     * @param message the push message notification, with all its header attributes
     */
	public void pushReceived(MessageVO message, Workspace workspace);
	
	
	/**
	 * Fires the events when Messangi is initiated properly in the application
	 */
	public void postInit();
	
	/**
	 * This listener is fired whenever a location update is performed
	 */
	public void onLocationChange(Location location);
	
	/**
	 * 
	 * This event is triggered when some fence state changes in the system
	 * @param triggeringGeofence
	 * @param transition
	 * @param location
	 * @param workspace
	 */
	public void updateFencesStatus(Geofence triggeringGeofence, int transition,Location location, Workspace workspace);
	
	/**
	 * Receives the message type and ID reported for a geofence change in the given workspace.
	 */
	public void onGeofenceUpdate(String msgType, String id, Workspace workspace);
	
	/**
	 * Receives the message type and ID reported for a beacon change in the given workspace.
	 */
	public void onBeaconUpdate(String msgType, String id, Workspace workspace);
	
}
