package com.evvonia.messangi.android.sdk.notifications;

import android.content.Context;

/**
 * Notification Options: none are read yet.
 */
public class NotificationOptions {

    public static NotificationOptions fromResource(Context context) {
        return new NotificationOptions();
    }
}
