/*
 * Wraps messages parsed by MessageVO so that their public key reads as the message's client id.
 * Each static factory lets MessageVO parse XML or JSON, then copies the id, client id, title,
 * content and status into a new instance through the private constructor.
 */
package com.evvonia.messangi.android.sdk.entities;

import com.evvonia.messangi.android.sdk.vo.MessageVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A message of a workspace, as the new generation names it: its public key is the message's
 * client id.
 */
public class MessangiNotification extends MessageVO {

    private MessangiNotification(MessageVO message) {
        super(message.getId(), message.getClientId(), message.getTitle(), message.getContent(), message.getStatus());
    }

    public String getPublicKey() {
        return getClientId();
    }

    public static MessangiNotification parse(String xml) throws XmlPullParserException, IOException {
        MessageVO message = MessageVO.parse(xml);
        // A null parse result stays null and is not wrapped.
        return message == null ? null : new MessangiNotification(message);
    }

    public static List<MessangiNotification> parseMultiple(String xml) throws XmlPullParserException, IOException {
        List<MessangiNotification> notifications = new ArrayList<>();
        // Elements come back untyped and are cast to MessageVO one by one, keeping their order.
        for (Object message : MessageVO.parseMultiple(xml)) {
            notifications.add(new MessangiNotification((MessageVO) message));
        }
        return notifications;
    }

    public static MessangiNotification fromJson(String json) throws JSONException {
        return new MessangiNotification(MessageVO.fromJson(json));
    }
}
