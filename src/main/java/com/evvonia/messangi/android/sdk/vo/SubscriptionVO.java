/*
 * Holds one distribution list of the subscriptions service and the user's membership in it, read
 * from the service's XML or round-tripped through JSON. parses hands the document to
 * XmlEntries.readList, keeps only entries that carry a subId, and turns the subscribed text into a
 * boolean. toJSON writes the four keys that fromJSON reads back, and fromJSON requires all of
 * them.
 */
package com.evvonia.messangi.android.sdk.vo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A distribution list of the subscriptions service and whether the user is on it. As in the
 * workspace XML, any subscribed text other than "false" counts as subscribed.
 */
public class SubscriptionVO {

    private final String subId;
    private final String name;
    private final String description;
    /**
     * Set from parses by comparing the text with "false" exactly and case-sensitively, so a
     * missing element (null), an empty one ("") or "False" all count as subscribed.
     */
    private final boolean subscribed;

    public SubscriptionVO(String subId, String name, String description, boolean subscribed) {
        this.subId = subId;
        this.name = name;
        this.description = description;
        this.subscribed = subscribed;
    }

    public String getSubId() {
        return subId;
    }

    public String getName() {
        return name;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Uses the throwing getters, so a missing key raises JSONException instead of giving a
     * default.
     */
    public static SubscriptionVO fromJSON(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new SubscriptionVO(object.getString("subId"), object.getString("name"),
                object.getString("description"), object.getBoolean("subscribed"));
    }

    /**
     * Uses the same key names fromJSON reads, so the string it returns parses back into an equal
     * set of fields.
     */
    public String toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("subId", subId);
            object.put("name", name);
            object.put("description", description);
            object.put("subscribed", subscribed);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /** The {@code <subscription>} entries of a {@code <subscriptions>} root; entries without subId are dropped. */
    public static List<SubscriptionVO> parses(String xml) throws XmlPullParserException, IOException {
        List<SubscriptionVO> subscriptions = new ArrayList<>();
        for (Map<String, String> entry : XmlEntries.readList(xml, "subscriptions", "subscription")) {
            if (entry.get("subId") != null) {
                // Worked values: <subscribed>false</subscribed> gives false, while
                // <subscribed>true</subscribed>, <subscribed/> (text "") and no element at all
                // give true.
                subscriptions.add(new SubscriptionVO(entry.get("subId"), entry.get("name"), entry.get("description"),
                        !"false".equals(entry.get("subscribed"))));
            }
        }
        return subscriptions;
    }
}
