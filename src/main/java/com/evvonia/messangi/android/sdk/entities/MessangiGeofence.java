/*
 * Models one circular geofence region together with the message metadata attached to it, and
 * converts it to a Play services Geofence for registration. XML text enters through parse, which
 * walks a geoFences root and hands each geoFence element to parseGeoFenceVO. That method reads
 * child text with read, readText and skip, and keeps only active records with enough fields.
 * Records also move through fromJSON and toJSON or serialize, which use the same fifteen keys.
 * Constructors keep eventType ("ENTER", "EXIT", "ENTER-EXIT") and the transitionType bitmask
 * consistent, and equality depends on regionId alone.
 */
package com.evvonia.messangi.android.sdk.entities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import com.google.android.gms.location.Geofence;
import com.evvonia.messangi.android.sdk.Messangi;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessangiGeofence {

    /**
     * The string constructors match these values case-sensitively, so "enter" or "ENTER-EXIT" both
     * fall to the default branch and give the combined mask.
     */
    public final static String geoEnterTrigger = "ENTER";
    public final static String geoExitTrigger = "EXIT";
    public final static String geoBothTrigger = "ENTER-EXIT";

    private final String regionId;
    private final String name;
    private final String type;
    private final String eventType;
    private final String msgTitle;
    private final String msgContent;
    private final String appName;
    private final String timezone;
    private final String update;
    /**
     * Parsed from text in the string constructors, where only "true" in any letter case gives
     * true; the other constructors always set true.
     */
    private final boolean activated;
    private final String clientId;
    private final String geoFenceId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    /**
     * Only the two numeric constructors and the setter assign this; the string constructors leave
     * it at 0, and the JSON forms omit it.
     */
    private long expirationDuration;
    /**
     * Bitmask handed to Geofence.Builder: 1 for enter, 2 for exit, 3 for both.
     */
    private int transitionType;
    /**
     * Milliseconds since the epoch, taken from the clock unless the last constructor or the setter
     * supplies it.
     */
    private long creationTime;
    /**
     * Both last-transition times stay -1 until a setter stores a time or the last constructor
     * restores one.
     */
    private long lastEnterTime;
    private long lastExitTime;

    /**
     * Full constructor used by fromJSON and by the complete-record branch of parseGeoFenceVO,
     * which is why the numeric and boolean fields arrive as text.
     */
    public MessangiGeofence(String regionId, String name, String type, String eventType, String msgTitle, String msgContent, String appName, String timezone, String update, String activated, String geoFenceId, String latitude, String longitude, String radius, String clientId) {
        this.regionId = regionId;
        this.name = name;
        this.type = type;
        this.eventType = eventType;
        this.msgTitle = msgTitle;
        this.msgContent = msgContent;
        this.appName = appName;
        this.timezone = timezone;
        this.update = update;
        // Boolean.parseBoolean gives false for null or any text other than "true" ignoring case,
        // so "yes" or "1" produce an inactive fence.
        this.activated = Boolean.parseBoolean(activated);
        this.clientId = clientId;
        this.geoFenceId = geoFenceId;
        // Non-numeric coordinate or radius text throws NumberFormatException here, so no object is
        // produced.
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.radius = Float.parseFloat(radius);

        // A null eventType makes the String switch throw NullPointerException; any unmatched
        // string, such as "BOTH", selects the combined mask.
        switch(eventType){
            case geoEnterTrigger:
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case geoExitTrigger:
                transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            default:
                // The enter and exit flags occupy different bits (1 and 2), so adding them gives
                // 3, the same as their bitwise OR.
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER + Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
        }
        // The creation time is the moment of construction, so rebuilding from XML or JSON never
        // keeps an earlier time.
        this.creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }

    /**
     * Reduced constructor for the fallback branch of parseGeoFenceVO; name may be null there, and
     * the metadata strings are set to "".
     */
    public MessangiGeofence(String geoFenceId, String latitude, String longitude, String radius, String eventType, String name, String clientId) {
        // regionId copies geoFenceId, so equals and hashCode compare geofence ids for objects
        // built this way.
        this.regionId = geoFenceId;
        this.name = name;
        this.type = "GEOFENCE";
        this.eventType = eventType;
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.activated = true;
        this.clientId = clientId;
        this.geoFenceId = geoFenceId;
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.radius = Float.parseFloat(radius);

        switch(eventType){
            case geoEnterTrigger:
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case geoExitTrigger:
                transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            default:
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER + Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
        }
        this.creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }

    /**
     * Builds from numeric values; eventType is derived from the mask instead of the other way
     * round.
     */
    public MessangiGeofence(String geoFenceId, double latitude, double longitude, float radius, String name, long expirationDuration, int transitionType, String clientId) {
        this.regionId = geoFenceId;
        this.name = name;
        this.type = "GEOFENCE";
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.activated = true;
        this.clientId = clientId;
        this.geoFenceId = geoFenceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;

        // Only exactly 1 or 2 map to a single trigger; 3 or any other value maps to "ENTER-EXIT",
        // while the mask itself is stored unchanged.
        switch(transitionType){
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                this.eventType = geoEnterTrigger;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                this.eventType = geoExitTrigger;
                break;
            default:
                this.eventType = geoBothTrigger;
                break;
        }
        this.creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }

    /**
     * Restores a fence with its earlier creation and transition times, so nothing is read from the
     * clock.
     */
    public MessangiGeofence(String geoFenceId, double latitude, double longitude, float radius, String name, long expirationDuration, int transitionType, long creationTime, long lastEnterTime, long lastExitTime, String clientId) {
        this.regionId = geoFenceId;
        this.name = name;
        this.type = "GEOFENCE";
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.activated = true;
        this.clientId = clientId;
        this.geoFenceId = geoFenceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
        this.creationTime = creationTime;
        this.lastEnterTime = lastEnterTime;
        this.lastExitTime = lastExitTime;

        switch(transitionType){
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                this.eventType = geoEnterTrigger;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                this.eventType = geoExitTrigger;
                break;
            default:
                this.eventType = geoBothTrigger;
                break;
        }
    }

    /**
     * Inverse of toJSON; every one of the fifteen keys must be present or getString and getBoolean
     * throw JSONException.
     */
    public static MessangiGeofence fromJSON(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        String regionId = obj.getString("regionId");
        String name = obj.getString("name");
        String type = obj.getString("type");
        String eventType = obj.getString("eventType");
        String msgTitle = obj.getString("msgTitle");
        String msgContent = obj.getString("msgContent");
        String appName = obj.getString("appName");
        String timezone = obj.getString("timezone");
        String update = obj.getString("update");
        String clientId = obj.getString("clientId");
        // getBoolean accepts a JSON boolean or the strings "true" and "false"; the result is
        // turned back into text for the string constructor.
        String activated = obj.getBoolean("activated") ? "true":"false";
        String geoFenceId = obj.getString("geoFenceId");
        // toJSON writes latitude, longitude and radius as numbers; Android's getString converts
        // them back to their text form.
        String latitude = obj.getString("latitude");
        String longitude = obj.getString("longitude");
        String radius = obj.getString("radius");

        // Expiration and the transition timestamps are not in the JSON, so the new object has
        // expirationDuration 0, creationTime now and both last times -1.
        return new MessangiGeofence(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone, update, activated, geoFenceId, latitude, longitude, radius, clientId);
    }

    /**
     * Two fences are equal when their region ids match, whatever their coordinates, radius or
     * trigger.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof MessangiGeofence)) return false;

        MessangiGeofence that = (MessangiGeofence) o;

        // A null regionId on this object throws NullPointerException here and in hashCode.
        return getRegionId().equals(that.getRegionId());
    }

    @Override
    public int hashCode() {
        // Matches equals, so sets and maps keyed by these objects hold one entry per region id.
        return getRegionId().hashCode();
    }

    /**
     * Returns the same field as getGeoFenceId, which is also the request id that toGeofence uses.
     */
    public String getId() {
        return geoFenceId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getEventType() {
        return eventType;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public String getAppName() {
        return appName;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUpdate() {
        return update;
    }

    public boolean getActivated() {
        return activated;
    }

    public String getGeoFenceId() {
        return geoFenceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public String getClientId() {
        return clientId;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public void setExpirationDuration(long expirationDuration) {
        this.expirationDuration = expirationDuration;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getLastEnterTime() {
        return lastEnterTime;
    }

    public void setLastEnterTime(long lastEnterTime) {
        this.lastEnterTime = lastEnterTime;
    }

    public long getLastExitTime() {
        return lastExitTime;
    }

    public void setLastExitTime(long lastExitTime) {
        this.lastExitTime = lastExitTime;
    }

    /**
     * eventType is not recomputed, so after this call toString and the JSON forms still show the
     * old trigger while toGeofence uses the new mask.
     */
    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    /**
     * The request id is geoFenceId, not regionId. The expiration is always Geofence.NEVER_EXPIRE,
     * whatever expirationDuration holds.
     */
    @NonNull
    public Geofence toGeofence() {
        // Build a new Geofence object.
        return new Geofence.Builder()
                .setRequestId(geoFenceId)
                .setTransitionTypes(transitionType)
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * Returns the JSONObject itself, or null when a put fails, whereas toJSON returns "{}" in that
     * case.
     */
    public JSONObject serialize() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("regionId", regionId);
            obj.put("name", name);
            obj.put("type", type);
            obj.put("eventType", eventType);
            obj.put("msgTitle", msgTitle);
            obj.put("msgContent", msgContent);
            obj.put("appName", appName);
            obj.put("timezone", timezone);
            obj.put("update", update);
            obj.put("activated", activated);
            obj.put("clientId", clientId);
            obj.put("geoFenceId", geoFenceId);
            // JSONObject.put throws JSONException for a NaN or infinite double, the one value here
            // that makes this try block fail.
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            obj.put("radius", radius);
        } catch (JSONException e) {
            // Callers must check for null; the error is only printed, not logged through Messangi.
            obj = null;
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Writes the keys fromJSON reads, so a string from here can be passed back to fromJSON.
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("regionId", regionId);
            obj.put("name", name);
            obj.put("type", type);
            obj.put("eventType", eventType);
            obj.put("msgTitle", msgTitle);
            obj.put("msgContent", msgContent);
            obj.put("appName", appName);
            obj.put("timezone", timezone);
            obj.put("update", update);
            obj.put("activated", activated);
            obj.put("clientId", clientId);
            obj.put("geoFenceId", geoFenceId);
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            obj.put("radius", radius);

            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Messangi.getInstance().error("ERROR: " + e.getMessage(), e);
            // Failure yields an empty object, which fromJSON would reject because every key is
            // missing.
            return "{}";
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Colon-joined summary, for example id g1, client c1, 10.5, -66.9, radius 100 and ENTER
        // with name Home gives "g1:c1:10.5:-66.9:100.0:ENTER:Home"; a null name prints as "null".
        String geoFenceStr = geoFenceId;
        geoFenceStr += ":" + clientId;
        geoFenceStr += ":" + latitude;
        geoFenceStr += ":" + longitude;
        geoFenceStr += ":" + radius;
        geoFenceStr += ":" + eventType;
        geoFenceStr += ":" + name;

        return geoFenceStr;
    }

    // We don't use namespaces
    private static final String ns = null;

    /**
     * Entry point for an XML feed held in a string; namespace processing is off, so tag names
     * compare as plain text.
     */
    @NonNull
    public static List<MessangiGeofence> parse(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));

        // Moves past the prolog and whitespace to the first start tag, throwing if the next
        // content is not a tag.
        parser.nextTag();
        return readFeed(parser);
    }

    /**
     * Expects the parser on the root start tag and returns once it reaches the matching end tag;
     * an empty root yields an empty list.
     */
    @NonNull
    private static List<MessangiGeofence> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<MessangiGeofence> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "geoFences");
        // Each child is consumed up to its own end tag by parseGeoFenceVO or skip, so the next
        // END_TAG seen here belongs to the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("geoFence")) {
                MessangiGeofence geofence = parseGeoFenceVO(parser);
                // Inactive or incomplete records come back as null and are dropped.
                if(null != geofence){
                    entries.add(geofence);
                }
            } else {
                // Unknown children are skipped together with their whole subtree.
                skip(parser);
            }
        }
        return entries;
    }

    /**
     * Must be called with the parser on a geoFence start tag; it returns with the parser on the
     * matching end tag.
     */
    @Nullable
    public static MessangiGeofence parseGeoFenceVO(XmlPullParser parser) throws XmlPullParserException, IOException {
        String regionId = null;
        String name = null;
        String type = null;
        String eventType = null;
        String msgTitle = null;
        String msgContent = null;
        String appName = null;
        String timezone = null;
        String update = null;
        String activated = null;
        String clientId = null;
        String geoFenceId = null;
        String latitude = null;
        String longitude = null;
        String radius = null;

        parser.require(XmlPullParser.START_TAG, ns, "geoFence");
        // If a child tag repeats, the last value read wins; unknown children are skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String nameTag = parser.getName();
            switch(nameTag) {
                case "regionId":
                    regionId = read(parser, nameTag);
                    break;
                case "name":
                    name = read(parser, nameTag);
                    break;
                case "type":
                    type = read(parser, nameTag);
                    break;
                case "eventType":
                    eventType = read(parser, nameTag);
                    break;
                case "msgTitle":
                    msgTitle = read(parser, nameTag);
                    break;
                case "msgContent":
                    msgContent = read(parser, nameTag);
                    break;
                case "appName":
                    appName = read(parser, nameTag);
                    break;
                case "timezone":
                    timezone = read(parser, nameTag);
                    break;
                case "update":
                    update = read(parser, nameTag);
                    break;
                case "activated":
                    activated = read(parser, nameTag);
                    break;
                case "clientId":
                    clientId = read(parser, nameTag);
                    break;
                case "geoFenceId":
                    geoFenceId = read(parser, nameTag);
                    break;
                case "latitude":
                    latitude = read(parser, nameTag);
                    break;
                case "longitude":
                    longitude = read(parser, nameTag);
                    break;
                case "radius":
                    radius = read(parser, nameTag);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // A complete record needs all fifteen fields and activated equal to "true" ignoring case,
        // so " true" with a space fails both branches.
        if(null != regionId && null != name && null != type && null != eventType
                && null != msgTitle && null != msgContent && null != appName && null != timezone
                && null != update && null != activated && null != geoFenceId && null != clientId
                && null != latitude && null != longitude && null != radius
                && activated.equalsIgnoreCase("true")){

            return new MessangiGeofence(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone, update, activated, geoFenceId, latitude, longitude, radius, clientId);
        } else if(null != activated && null != geoFenceId && null != latitude && null != longitude
                && null != clientId && null != radius && null != eventType
                && activated.equalsIgnoreCase("true")){

            // Fallback for a record with only geoFenceId, latitude, longitude, radius, eventType,
            // clientId and activated "true"; name may still be null.
            return new MessangiGeofence(geoFenceId, latitude, longitude, radius, eventType, name, clientId);
        } else {
            // Any record not marked active, or lacking one of the seven fallback fields, is
            // discarded by the caller.
            return null;
        }
    }

    /**
     * Both require calls throw XmlPullParserException if the element name differs or the element
     * holds a child element instead of text.
     */
    private static String read(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String tagContent = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return tagContent;
    }

    /**
     * For an element such as <name/> the next event is already END_TAG, so "" is returned and the
     * parser stays on that tag for read to check.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // After taking the text, nextTag advances to the closing tag, so read sees END_TAG either
        // way.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and everything inside it, leaving the parser on that element's
     * end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth counts open elements. For <a><b/></a>: start b makes 2, end b makes 1, end a makes
        // 0 and stops; text events leave it unchanged.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
