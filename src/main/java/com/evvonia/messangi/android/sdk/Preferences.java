/*
 * Stores SDK settings in the app's default SharedPreferences, with a static in-memory session map
 * that overrides stored values in most getters. The constructor writes defaults, copies Messangi's
 * configuration when an app name is set, and records itself as the shared instance. saveValue
 * writes commit at once; values from saveAirValue last only for the process.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * This class implements preferences storage in the File System Setting for specific application.
 * This class is singleton. Use Preferences.getInstance(Context) to get a global reference of Preferences.
 * 
 */
public class Preferences {
    
    public static final String LOCATION_UPDATE_TYPE = "locationUpdateType";
    public static final String LOCATION_UPDATE_TIME = "locationUpdateTime";
    public static final String IP_ADDRESS = "IP_ADDRESS";


    /**
     * Created on the first construction and shared by every later instance, so all writes go
     * through one editor.
     */
    private static SharedPreferences sp = null;
    private static SharedPreferences.Editor spe = null;
    public static String FS = System.getProperty("file.separator");

    public static final String APP_NAME = "nameApp";
    public static final String MESSANGI_API_CLIENT_PRIVATE_KEY = "messangiAPIClientPrivateKey";
    public static final String MESSANGI_API_CLIENT_ID = "messangiAPIClientID";
    public static final String GCM_PLATFORM_ID = "gcmIdRegistration";
    public static final String GCM_PROJECT_ID = "serverPushId";
    public static final String GCM_API_KEY = "messangiApiKey";
    public static final String SUBSCRIPTIONS_URL = "subscriptionsURL";
    public static final String SUBSCRIPTIONS_INSTANCE_ID = "subscriptionsInstanceID";

    public final static String PHONE_IMEI = "accountPassword";
    public final static String NUMBER_PREFIX = "numberPrefix";
    public final static String PHONE_NUMBER = "phoneNumber";
    // client id shares its key with the phone number
    public static final String CLIENT_ID = "phoneNumber";

    public final static String ACTIVATION_CODE = "activationCode";
    public final static String PHONE_ACTIVATED = "phoneActivated";

    /**
     * Same key as PHONE_ACTIVATED, so both names read and write one value.
     */
    public final static String USER_ACTIVATED = "phoneActivated";
    public final static String KEY_VALIDITY_LENGTH = "keyValidityLength";
    public final static String REMOTE_API_URL = "remoteApiUrl";
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";
    public final static String LOCATION_ALLOWED = "locationAllowed";
    public final static String LOGEVENTS_ALLOWED = "logEventsAllowed";
    public final static String ANALYTICS_ALLOWED = "analyticsAllowed";
    public final static String MAX_STORED_NOTIFICATIONS = "maxStoredNotifications";
    // Addresses the SDK reaches besides remoteApiUrl; RemoteAPI reads them with today's defaults.
    public final static String EVENTS_URL = "eventsURL";
    public final static String EVENTS_URL_DEFAULT = "https://api.notify-backend.example/events/";
    public final static String PUBLIC_IP_URL = "publicIpURL";
    public final static String PING_HOST = "pingHost";

    public static Preferences instance = null;

    /**
     * Static and in memory only; any key present here shadows the stored value in every getter
     * except getLocation.
     */
    private static HashMap<String, String> airValues = new HashMap<String, String>();

    /**
     * The constructor assigns instance, so only the first call builds one.
     */
    public static Preferences getInstance(Context ctx) {
        if (instance == null) {
            return new Preferences(ctx);
        } else {
            return instance;
        }
    }

    private Preferences(Context ctx) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        
        if (spe == null) {
            spe = sp.edit();
        }
        
        // key validity length of 30 days
        spe.putLong(KEY_VALIDITY_LENGTH, (30L * 24L * 60L * 60L * 1000L));

        // Defaults only: a value saved before the process started again is kept.
        if (!sp.contains(ACTIVATION_CODE)) {
            spe.putString(ACTIVATION_CODE, "");
        }
        if (!sp.contains(NUMBER_PREFIX)) {
            spe.putString(NUMBER_PREFIX, "58");
        }
        if (!sp.contains(REMOTE_API_URL)) {
            spe.putString(REMOTE_API_URL, "https://api.vendor.example/staging/rest/message/");
        }

        // When an app name is set, these values overwrite the stored ones on each construction.
        if (Messangi.getInstance().getAppName() != null)
        {
            spe.putString(APP_NAME, Messangi.getInstance().getAppName());
            spe.putString(GCM_API_KEY, Messangi.getInstance().getGcmApiKey());
            spe.putString(GCM_PROJECT_ID, Messangi.getInstance().getGcmProjectId());
            spe.putString(MESSANGI_API_CLIENT_ID, Messangi.getInstance().getClientId());
            spe.putString(MESSANGI_API_CLIENT_PRIVATE_KEY, Messangi.getInstance().getApiClientPrivateKey());
            spe.putString(SUBSCRIPTIONS_URL, Messangi.getInstance().getSubscriptionURL());
            spe.putString(SUBSCRIPTIONS_INSTANCE_ID, Messangi.getInstance().getSubscriptionInstanceId());
        }

        
        // apply writes asynchronously, unlike the saveValue methods, which commit synchronously.
        spe.apply();
        instance = this;
    }
    
    /**
     * Behaves like getString(key): session value first, then the stored string, then "".
     */
    public String getValue(String key) {
        // session values saved with saveAirValue are retrieved first
        if (airValues.containsKey(key)) {
            return airValues.get(key);
        }
        return sp.getString(key, "");
    }

    public boolean getBoolValue(String key) {
        // session values saved with saveAirValue are retrieved first
        if (airValues.containsKey(key)) {
            return Boolean.parseBoolean(airValues.get(key));
        }
        return sp.getBoolean(key, false);
    }

    /**
     * A session value is parsed, so a non-numeric one throws NumberFormatException.
     */
    public int getInt(String key, int defaultValue) {
        // session values saved with saveAirValue are retrieved first
        if (airValues.containsKey(key)) {
            return Integer.parseInt(airValues.get(key));
        }
        return sp.getInt(key, defaultValue);
    }

    public int getInt(String key) {
        // session values saved with saveAirValue are retrieved first
        if (airValues.containsKey(key)) {
            return Integer.parseInt(airValues.get(key));
        }
        return sp.getInt(key, -1);
    }

    /**
     * Session values are parsed, so a non-numeric one throws NumberFormatException.
     */
    public long getLong(String key, long defaultValue) {
        if (airValues.containsKey(key)) {
            return Long.parseLong(airValues.get(key));
        }
        return sp.getLong(key, defaultValue);
    }

    public long getLong(String key) {
        if (airValues.containsKey(key)) {
            return Long.parseLong(airValues.get(key));
        }
        return sp.getLong(key, -1);
    }


    /**
     * parseBoolean gives true only for "true", ignoring case; any other session string reads as
     * false.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        // session values saved with saveAirValue are retrieved first
        if (airValues.containsKey(key)) {
            return Boolean.parseBoolean(airValues.get(key));
        }
        return sp.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        // session values saved with saveAirValue are retrieved first
        if (airValues.containsKey(key)) {
            return Boolean.parseBoolean(airValues.get(key));
        }
        return sp.getBoolean(key, false);
    }


    public String getString(String key, String defaultValue) {
        // session values saved with saveAirValue are retrieved first
        if (airValues.containsKey(key)) {
            return airValues.get(key);
        }
        return sp.getString(key, defaultValue);
    }

    public String getString(String key) {
        // session values saved with saveAirValue are retrieved first
        if (airValues.containsKey(key)) {
            return airValues.get(key);
        }
        return sp.getString(key, "");
    }


    /**
     * Writes only the stored value; a session value under the same key still shadows it on read.
     */
    public void saveValue(String key, int value) {
        spe.putInt(key, value);
        spe.commit();
    }

    public void saveValue(String key, long value) {
        spe.putLong(key, value);
        spe.commit();
    }

    public void saveValue(String key, boolean value) {
        spe.putBoolean(key, value);
        spe.commit();
    }
    
    public void saveValue(String key, String value) {
        spe.putString(key, value);
        spe.commit();    
    }

    // stored as "provider|latitude|longitude|time|accuracy"
    public void saveValue(String key, Location value) {
        saveValue(key, value.getProvider() + "|" + value.getLatitude() + "|" + value.getLongitude() + "|" + value.getTime() + "|" + value.getAccuracy());
    }

    public Location getLocation(String key) {
        // Reads storage directly, skipping session values; the pipe is escaped because split takes
        // a regex.
        String[] v = sp.getString(key, "").split("\\|");
        // A missing key gives "", which splits into one element, so null is returned; malformed
        // numbers throw while parsing.
        if (v.length < 5) {
            return null;
        }
        Location location = new Location(v[0]);
        location.setLatitude(Double.parseDouble(v[1]));
        location.setLongitude(Double.parseDouble(v[2]));
        location.setTime(Long.parseLong(v[3]));
        location.setAccuracy(Float.parseFloat(v[4]));
        return location;
    }

    /**
     * Session values are untouched, so a key set with saveAirValue still reads back.
     */
    public void removeValue(String key) {
        spe.remove(key);
        spe.commit();
    }

    // values added here are held in memory only for this session
    public void saveAirValue(String key, String value) {
        airValues.put(key, value);

    }
}
