/*
 * Holds the fixed strings and numbers the SDK shares: service path segments that MessangiAPI joins
 * to the host with SPACER, the platform name written into signed paths, message status values,
 * grace periods, permission request codes and folder names. Every field is a compile-time
 * constant, so nothing here is computed at run time or kept as changing state.
 */
package com.evvonia.messangi.android.sdk;

public class Constants {

    //---------------------------{Services Paths}-------------------------//
    public static final String ANDROID_REG = "androidReg";
    /**
     * Both phone and user registration in MessangiAPI build their URL on REGISTER_USER, not on
     * this path.
     */
    public static final String REGISTER_PHONE = "registerPhone";
    public static final String REGISTER_USER = "registerUser";
    public static final String ACTIVATE_PHONE = "activatePhone";
    public static final String MESSAGE_CONTENT = "getMessage";
    public static final String PENDING_MESSAGES = "getPendingMessages";
    public static final String GEOFENCES_LIST = "getGeoFences";
    public static final String BEACONS_LIST = "getBeacons";
    public static final String WIFI_BEACONS_LIST = "getBeaconList";
    public static final String REGION_EVENT = "notifyRegionEvent";
    public static final String GEOLOCATION_EVENT = "sendLocation";
    public static final String SEND_USER_LOCATION_EVENT = "sendUserLocation";
    public static final String UPDATE_MESSAGE_STATUS = "updateMessageStatus";
    /**
     * Message status values; an unread message is marked with SENT, so there is no separate unread
     * word.
     */
    public static final String MESSAGE_READ = "READ";
    public static final String MESSAGE_UNREAD = "SENT";
    public static final String GET_SUBSCRIPTIONS = "getDistributionList";
    public static final String SUBSCRIBE_TO_LIST = "addUserDistributionList";
    public static final String UNSUBSCRIBE_FROM_LIST = "removeUserDistributionList";
    public static final String SEND_RESPONSE = "sendResponse";
    public static final String FETCH_WORKSPACES = "getWorkspaces";
    public static final String LEAVE_WORKSPACES = "detachWorkspace";
    public static final String JOIN_WORKSPACES = "joinWorkspace";
    public static final String NOTIFY_MESSAGE_DELIVERED = "updateMsgStatus";
    public static final String UNREGISTER_USER = "removeAppUser";



    /**
     * Goes between every segment of a request path, including between the unsigned part and its
     * signature.
     */
    public static final String SPACER = "/";
    public static final String PLATFORM = "ANDROID";
    /**
     * The three grace periods share one value but are separate constants, so changing one leaves
     * the other two as they are.
     */
    public static final long CREATION_TIME_GRACE_PERIOD = 18000L;
    public static final long ENTER_TIME_GRACE_PERIOD = 18000L;
    public static final long EXIT_TIME_GRACE_PERIOD = 18000L;


    /**
     * Permission request codes, distinct values from 1001 through 1007, so a result callback can
     * tell which request it answers.
     */
    public static final int PERMISSION_REGISTER_CODE = 1001;
    public static final int PERMISSION_PHONE_DATA_CODE = 1002;
    public static final int PERMISSION_LOCATION_CODE = 1003;
    public static final int PERMISSION_EXTERNAL_CODE = 1004;
    public static final int PERMISSION_LOCATION = 1005;
    public static final int PERMISSION_SMS = 1006;
    public static final int PERMISSION_ALL_NEEDED = 1007;
    public static final String NOTIFICATION_INBOX = "messangiInbox3";

    /**
     * Folder names as exact uppercase strings; any lookup of an existing folder depends on this
     * text staying the same.
     */
    public static final String CURRENT_USER_FOLDER = "CURRENT_USER";
    public static final String MESSAGES_FOLDER = "MESSAGES";
    public static final String GEOFENCES_FOLDER = "GEOFENCES";
    public static final String BEACONS_FOLDER = "BEACONS";
    public static final String SUBSCRIPTIONS_FOLDER = "SUBSCRIPTIONS";
    public static final String SUBSCRIPTIONS_WORKSPACES_FOLDER = "SUBSCRIBEDWORSPACES";

    /**
     * Package-private nested holder for the three Wi-Fi beacon identifier keys; it is an inner
     * class, but its fields are static constants, so they can be read without an instance.
     */
    class beaconType {
        public static final String SSID = "WIFI_BEACON_SSID";
        public static final String MAC = "WIFI_BEACON_MAC";
        public static final String IP = "WIFI_BEACON_IP";
    }

}
