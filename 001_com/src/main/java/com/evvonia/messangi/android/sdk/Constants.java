package com.evvonia.messangi.android.sdk;

/**
 * Server method names, message status values and other fixed strings shared across the SDK.
 */
public class Constants {

    // Messangi Server methods
    public final static String ANDROID_REG = "androidReg";
    public final static String REGISTER_PHONE = "registerPhone";
    public final static String ACTIVATE_PHONE = "activatePhone";
    public final static String MESSAGE_CONTENT = "getMessage";
    public final static String PENDING_MESSAGES = "getPendingMessages";
    public final static String GEOFENCES_LIST = "getGeoFences";
    public final static String BEACONS_LIST = "getBeacons";
    public final static String REGION_EVENT = "notifyRegionEvent";
    public final static String GEOLOCATION_EVENT = "sendLocation";
    public final static String UPDATE_MESSAGE_STATUS = "updateMessageStatus";
    public final static String MESSAGE_READ = "READ";
    /**
     * An unread message is sent with status "SENT", not "UNREAD".
     */
    public final static String MESSAGE_UNREAD = "SENT";
    public final static String GET_SUBSCRIPTIONS = "distributionlists";
    public final static String SUBSCRIBE_TO_LIST = "addtodistlist";
    public final static String UNSUBSCRIBE_FROM_LIST = "removefromdistlist";
    public final static String SEND_RESPONSE = "sendResponse";

    // Url composition
    public final static String SPACER = "/";

    // Platform
    public final static String PLATFORM = "ANDROID";

    // Grace periods
    public final static long CREATION_TIME_GRACE_PERIOD = 18000L;
    /**
     * All three grace periods hold the same value, 18000.
     */
    public final static long ENTER_TIME_GRACE_PERIOD = 18000L;
    public final static long EXIT_TIME_GRACE_PERIOD = 18000L;

    public static final String NOTIFICATION_INBOX = "messangiInbox3";
}
