/*
 * Turns a Firebase RemoteMessage into the SDK's MessangiEvent by copying its id, type, sender,
 * send time and data map into the event builder.
 */
package com.evvonia.messangi.android.sdk.push;

import com.google.firebase.messaging.RemoteMessage;
import com.evvonia.messangi.android.sdk.entities.MessangiEvent;

public class FirebaseEvent extends MessangiEvent {
    public FirebaseEvent(RemoteMessage remoteMessage) {
        // The send time stays in epoch milliseconds, as Firebase reports it.
        super(MessangiEvent.newBuilder()
                      .withId(remoteMessage.getMessageId())
                      .withType(remoteMessage.getMessageType())
                      .withFrom(remoteMessage.getFrom())
                      .withSendTime(remoteMessage.getSentTime())
                      .withData(remoteMessage.getData()));
    }
}
