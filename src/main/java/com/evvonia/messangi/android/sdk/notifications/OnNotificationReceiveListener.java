package com.evvonia.messangi.android.sdk.notifications;

import com.evvonia.messangi.android.sdk.entities.MessangiNotification;

/**
 * Told of each notification a workspace receives.
 */
public interface OnNotificationReceiveListener {
    void onNotificationReceive(MessangiNotification notification);
}
