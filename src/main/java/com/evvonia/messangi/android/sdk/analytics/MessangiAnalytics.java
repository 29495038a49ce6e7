/*
 * Builds an event URL from the stored events endpoint and from device, workspace and app
 * identifiers, then sends it as an HTTP GET on a new thread. One instance is cached in a static
 * map for each workspace public key, and the no-argument getInstances uses the default workspace.
 * crashEvent logs the throwable and then reports it as an Error event carrying its message.
 * Failures while building or sending the URL are only logged.
 */
package com.evvonia.messangi.android.sdk.analytics;

import android.support.v4.util.ArrayMap;

import com.evvonia.messangi.android.sdk.BuildConfig;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.MessangiInstanceId;
import com.evvonia.messangi.android.sdk.Preferences;
import com.evvonia.messangi.android.sdk.Workspace;
import com.evvonia.messangi.android.sdk.commons.MessangiLog;
import com.evvonia.messangi.android.sdk.commons.Util;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends events of a workspace to the events URL, each on its own thread, unless analyticsAllowed
 * is false. It never throws.
 */
public class MessangiAnalytics {

    /**
     * Keyed by public key, so two Workspace objects with the same key share one instance, which
     * holds the first Workspace.
     */
    private static Map<String, MessangiAnalytics> map = new ArrayMap<>();

    private final Workspace workspace;

    public static MessangiAnalytics getInstances() {
        return getInstances(MessangiApp.getInstance().getDefaultWorkspace());
    }

    public static MessangiAnalytics getInstances(Workspace workspace) {
        MessangiAnalytics self = map.get(workspace.getPublicKey());
        if (self == null) {
            self = new MessangiAnalytics(workspace);
            map.put(workspace.getPublicKey(), self);
        }
        return self;
    }

    private MessangiAnalytics(Workspace workspace) {
        this.workspace = workspace;
    }

    public void logEvent(String type, String extraInfo, String campaign) {
        try {
            MessangiApp app = MessangiApp.getInstance();
            Preferences prefs = Preferences.getInstance(app.getApplicationContext());
            // A preference that was never set counts as allowed.
            if (!prefs.getBoolean("analyticsAllowed", true))
                return;
            MessangiInstanceId instanceId = MessangiInstanceId.getInstance(app);
            // Only version, mobile, extrainfo and campaign_name are URL-encoded here. The device
            // ID, public key, app name, type and timestamp are inserted as they are. Example:
            // extraInfo "a b" becomes &extrainfo=a+b.
            String url = prefs.getString(Preferences.EVENTS_URL, Preferences.EVENTS_URL_DEFAULT)
                    + "?deviceid=" + instanceId.getDeviceID() + "&client=" + workspace.getPublicKey()
                    + "&app=" + app.getOptions().getAppName() + "&platform=ANDROID&eventtype=" + type
                    + "&timestamp=" + Util.generateTimeStamp()
                    + "&version=" + URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8");
            if (instanceId.getUserID() != null)
                url += "&mobile=" + URLEncoder.encode(instanceId.getUserID(), "UTF-8");
            if (extraInfo != null)
                url += "&extrainfo=" + URLEncoder.encode(extraInfo, "UTF-8");
            if (campaign != null)
                url += "&campaign_name=" + URLEncoder.encode(campaign, "UTF-8");
            // The lambda needs an effectively final variable, and url is reassigned above.
            final String eventUrl = url;
            // logEvent returns before the request finishes, and the caller gets no result.
            new Thread(() -> {
                try {
                    Util.httpRequest(eventUrl);
                } catch (Exception e) {
                    MessangiLog.error("Event " + type + " not sent", e);
                }
            }).start();
        } catch (Exception e) {
            MessangiLog.error("Event " + type + " not sent", e);
        }
    }

    public void crashEvent(Throwable e) {
        MessangiLog.error(e.getMessage(), e);
        logEvent(EventType.ERROR, e.getMessage(), null);
    }

    public void crashEvent(String message, Throwable e) {
        MessangiLog.error(message, e);
        // If the throwable has no message, the extra info ends in ": null", for example "Error
        // while monitoring beacon 'x': null".
        logEvent(EventType.ERROR, message + ": " + e.getMessage(), null);
    }
}
