package com.evvonia.messangi.android.sdk.vo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A message of a workspace, as the server sends it ({@code <message>} with id, clientId, title,
 * content and status), stored on the device and broadcast as the JSON of toJSON. clientId is the
 * id of the workspace the message belongs to; status is SENT, READ or DELETED.
 */
public class MessageVO {

    private final String id;
    private final String clientId;
    private final String title;
    private final String content;
    private final String status;

    public MessageVO(String id, String clientId, String title, String content, String status) {
        this.id = id;
        this.clientId = clientId;
        this.title = title;
        this.content = content;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getStatus() {
        return status;
    }

    /** Every key is required, as toJSON writes them. */
    public static MessageVO fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new MessageVO(object.getString("id"), object.getString("clientId"), object.getString("title"),
                object.getString("content"), object.getString("status"));
    }

    public String toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("clientId", clientId);
            object.put("title", title);
            object.put("content", content);
            object.put("status", status);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /** One message: the root element is {@code <message>}. */
    public static MessageVO parse(String xml) throws XmlPullParserException, IOException {
        return from(XmlEntries.readEntry(XmlEntries.open(xml), "message"));
    }

    /** The {@code <message>} entries of a {@code <messages>} root; entries without an id are dropped. */
    public static List parseMultiple(String xml) throws XmlPullParserException, IOException {
        List<MessageVO> messages = new ArrayList<>();
        for (Map<String, String> entry : XmlEntries.readList(xml, "messages", "message")) {
            MessageVO message = from(entry);
            if (message != null) messages.add(message);
        }
        return messages;
    }

    private static MessageVO from(Map<String, String> fields) {
        if (fields.get("id") == null) return null;
        return new MessageVO(fields.get("id"), fields.get("clientId"), fields.get("title"), fields.get("content"), fields.get("status"));
    }
}
