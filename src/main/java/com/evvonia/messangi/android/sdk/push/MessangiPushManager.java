/*
 * Singleton that forwards a received Firebase RemoteMessage: it builds a JSON summary of the
 * message, logs it as an analytics event, sends it in a permission-guarded broadcast, then hands
 * it to each registered listener in the order they were added. The listener list is shared through
 * the one instance.
 */
package com.evvonia.messangi.android.sdk.push;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.evvonia.messangi.android.sdk.MessangiApp;
import com.evvonia.messangi.android.sdk.analytics.MessangiAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessangiPushManager {

    /**
     * Created on the first getInstance call; later calls return this same object and ignore the
     * app passed in.
     */
    private static MessangiPushManager instance = null;

    private final MessangiApp app;
    private final MessangiAnalytics analytics;
    final List<PushArriveListener> listeners;

    private MessangiPushManager(MessangiApp app) {
        this.app = app;
        this.analytics = MessangiAnalytics.getInstances();
        this.listeners = new ArrayList<>();
    }

    public static MessangiPushManager getInstance() {
        return getInstance(MessangiApp.getInstance());
    }

    public static MessangiPushManager getInstance(MessangiApp app) {
        if (instance == null) {
            instance = new MessangiPushManager(app);
        }
        return instance;
    }


    /**
     * putOpt skips null values, so absent fields such as a missing collapse key are left out of
     * the JSON. A JSONException is swallowed, and the event is still logged with whatever fields
     * were written before it.
     */
    void notifyExternalPushArrive(RemoteMessage remoteMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("CollapseKey", remoteMessage.getCollapseKey());
            jsonObject.putOpt("From", remoteMessage.getFrom());
            jsonObject.putOpt("MessageId", remoteMessage.getMessageId());
            jsonObject.putOpt("MessageType", remoteMessage.getMessageType());
            jsonObject.putOpt("OriginalPriority", remoteMessage.getOriginalPriority());
            jsonObject.putOpt("Priority", remoteMessage.getPriority());
            jsonObject.putOpt("SentTime", remoteMessage.getSentTime());
            jsonObject.putOpt("To", remoteMessage.getTo());
            jsonObject.putOpt("Ttl", remoteMessage.getTtl());
            jsonObject.putOpt("Data", new JSONObject(remoteMessage.getData()));
        } catch (JSONException ignore) {

        }

        analytics.logEvent("EXTERNAL_PUSH_RECEIVED", jsonObject.toString(), null);

        Intent intent = new Intent("com.evvonia.messangi.android.sdk.EXTERNAL_NOTIFICATION");
        intent.putExtra("message", remoteMessage);

        // Only receivers holding the permission "<packageName>.permission.externalPush" get this
        // broadcast.
        MessangiApp.getInstance().getApplicationContext()
                .sendBroadcast(intent, MessangiApp.getInstance().getApplicationContext().getPackageName() + ".permission.externalPush");
        // Listeners run synchronously on the calling thread, after the broadcast has been sent.
        for (PushArriveListener listener : listeners) {
            listener.onMessageReceived(remoteMessage);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice per message.
     */
    public void addExternalPushArriveListener(PushArriveListener listener) {
        listeners.add(listener);
    }

    public interface PushArriveListener {
        void onMessageReceived(RemoteMessage remoteMessage);
    }


}
