package com.evvonia.messangi.android.sdk.analytics;

/**
 * Event types sent to the analytics endpoint.
 */
public class EventType {
    public static final String SYNC_GEOFENCE = "SYNC_GEOFENCE";
    public static final String ERROR = "Error";
}
