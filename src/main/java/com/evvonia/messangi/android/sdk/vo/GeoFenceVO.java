/*
 * Holds one circular geofence region with its message metadata and converts it to a Play Services
 * Geofence, to and from a JSON string, and from an XML feed of geoFence elements. The two
 * text-based constructors parse the coordinates and derive the integer transition type from the
 * eventType text. The two numeric ones derive eventType from the transition type, and the fourth
 * also restores the creation and last enter and exit times. Those times, the expiration duration
 * and the transition type are the only mutable state. XML parsing runs parse, then readFeed, then
 * parseGeoFenceVO for each element, and drops entries that are inactive or incomplete.
 */
package com.evvonia.messangi.android.sdk.vo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import com.google.android.gms.location.Geofence;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeoFenceVO {


    /**
     * The constructors map exactly "ENTER" and "EXIT" to single transitions and treat any other
     * text as both; the numeric constructors write geoBothTrigger's text for the combined case.
     */
    public static final String geoEnterTrigger = "ENTER";
    public static final String geoExitTrigger = "EXIT";
    public static final String geoBothTrigger = "ENTER-EXIT";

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
     * True only for the text "true" in any case; the numeric constructors always set it to true.
     */
    private final boolean activated;
    private final String geoFenceId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    /**
     * Stays 0 unless set by a numeric constructor or setExpirationDuration; toGeofence does not
     * use it and toJSON does not write it.
     */
    private long expirationDuration;
    /**
     * Holds Geofence transition flags. ENTER-EXIT is stored as GEOFENCE_TRANSITION_ENTER +
     * GEOFENCE_TRANSITION_EXIT, which equals their bitwise OR because the two are distinct bits (1
     * + 2 = 3).
     */
    private int transitionType;
    /**
     * Epoch milliseconds at construction, unless restored by the fourth constructor or
     * setCreationTime. lastEnterTime and lastExitTime start at -1 until set.
     */
    private long creationTime;
    private long lastEnterTime;
    private long lastExitTime;

    /**
     * Latitude, longitude and radius must be numeric text, or parseDouble and parseFloat throw,
     * and eventType must be non-null for the switch. E.g. "EXIT" gives GEOFENCE_TRANSITION_EXIT,
     * while lower-case "enter" falls to the default and gives both flags.
     */
    public GeoFenceVO(String regionId,
                      String name,
                      String type,
                      String eventType,
                      String msgTitle,
                      String msgContent,
                      String appName,
                      String timezone,
                      String update,
                      String activated,
                      String geoFenceId,
                      String latitude,
                      String longitude,
                      String radius) {
        this.regionId = regionId;
        this.name = name;
        this.type = type;
        this.eventType = eventType;
        this.msgTitle = msgTitle;
        this.msgContent = msgContent;
        this.appName = appName;
        this.timezone = timezone;
        this.update = update;
        this.activated = Boolean.parseBoolean(activated);
        this.geoFenceId = geoFenceId;
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.radius = Float.parseFloat(radius);
        switch (eventType) {
            case "ENTER":
                this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case "EXIT":
                this.transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            default:
                this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER + Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
        }
        this.creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }

    /**
     * For XML entries lacking the message fields, the id serves as both regionId and geoFenceId.
     * Type becomes "GEOFENCE", activated is true and the text fields are empty, and eventType maps
     * to flags as in the full constructor.
     */
    public GeoFenceVO(String id, String latitude, String longitude, String radius, String eventType, String regionName) {
        this.regionId = id;
        this.name = regionName;
        this.type = "GEOFENCE";
        this.eventType = eventType;
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.activated = true;
        this.geoFenceId = id;
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.radius = Float.parseFloat(radius);
        switch (eventType) {
            case "ENTER":
                this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case "EXIT":
                this.transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            default:
                this.transitionType = Geofence.GEOFENCE_TRANSITION_ENTER + Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
        }
        creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }
    /**
     * Derives eventType from the flags: exactly ENTER gives "ENTER" and exactly EXIT gives "EXIT".
     * Any other value, including the combined 3, gives "ENTER-EXIT".
     */
    public GeoFenceVO(String id, double latitude, double longitude, float radius, String regionName, long expirationTime, int transitionType) {
        this.regionId = id;
        this.name = regionName;
        this.type = "GEOFENCE";
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.activated = true;
        this.geoFenceId = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationTime;
        this.transitionType = transitionType;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                this.eventType = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                this.eventType = "EXIT";
                break;
            default:
                this.eventType = "ENTER-EXIT";
                break;
        }
        creationTime = Calendar.getInstance().getTimeInMillis();
        this.lastEnterTime = -1;
        this.lastExitTime = -1;
    }

    /**
     * Like the constructor above, but takes creationTime and the last enter and exit times from
     * its arguments instead of using the current time and -1.
     */
    public GeoFenceVO(String id, double latitude, double longitude, float radius, String regionName, long expirationTime, int transitionType, long creationTime, long lastEnterTime, long lastExitTime) {
        this.regionId = id;
        this.name = regionName;
        this.type = "GEOFENCE";
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.activated = true;
        this.geoFenceId = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationTime;
        this.transitionType = transitionType;
        this.creationTime = creationTime;
        this.lastEnterTime = lastEnterTime;
        this.lastExitTime = lastExitTime;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                this.eventType = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                this.eventType = "EXIT";
                break;
            default:
                this.eventType = "ENTER-EXIT";
                break;
        }
    }

    /**
     * Reads the fourteen keys toJSON writes and throws JSONException if any is absent. toJSON
     * stores coordinates and radius as numbers, and getString turns them back into text for the
     * parsing constructor. creationTime restarts at the current time and the last times at -1.
     */
    public static GeoFenceVO fromJSON(String geoFenceString) throws JSONException {
        JSONObject gfObj = new JSONObject(geoFenceString);
        String regionId = gfObj.getString("regionId");
        String name = gfObj.getString("name");
        String type = gfObj.getString("type");
        String eventType = gfObj.getString("eventType");
        String msgTitle = gfObj.getString("msgTitle");
        String msgContent = gfObj.getString("msgContent");
        String appName = gfObj.getString("appName");
        String timezone = gfObj.getString("timezone");
        String update = gfObj.getString("update");
        String activated = gfObj.getBoolean("activated") ? "true" : "false";
        String geoFenceId = gfObj.getString("geoFenceId");
        String latitude = gfObj.getString("latitude");
        String longitude = gfObj.getString("longitude");
        String radius = gfObj.getString("radius");

        return new GeoFenceVO(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone, update, activated, geoFenceId, latitude, longitude, radius);
    }


    /**
     * Only regionId and geoFenceId are compared. The short and numeric constructors store the same
     * id in both, so two such instances with one id are equal whatever their coordinates or times.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoFenceVO)) return false;

        GeoFenceVO that = (GeoFenceVO) o;

        if (!getRegionId().equals(that.getRegionId())) return false;
        return getGeoFenceId().equals(that.getGeoFenceId());
    }

    @Override
    public int hashCode() {
        // E.g. regionId "a" (97) and geoFenceId "b" (98) give 31 * 97 + 98 = 3105, consistent with
        // equals.
        int result = getRegionId().hashCode();
        result = 31 * result + getGeoFenceId().hashCode();
        return result;
    }

    /**
     * Same value as getGeoFenceId, which toGeofence also uses as the request id.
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
     * Changes only the flags that toGeofence uses; eventType keeps the text derived at
     * construction.
     */
    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    /**
     * The request id is geoFenceId and the transitions come from transitionType; expiration is
     * always NEVER_EXPIRE, whatever expirationDuration holds.
     */
    @NonNull
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(getGeoFenceId())
                .setTransitionTypes(getTransitionType())
                .setCircularRegion(
                        getLatitude(),
                        getLongitude(),
                        getRadius()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * Activated is written as a JSON boolean and the coordinates and radius as numbers;
     * transitionType, expiration and the timestamps are left out. If a put throws, for instance on
     * a NaN or infinite coordinate, it prints the trace and returns "{}".
     */
    public String toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("regionId", regionId);
            object.put("name", name);
            object.put("type", type);
            object.put("eventType", eventType);
            object.put("msgTitle", msgTitle);
            object.put("msgContent", msgContent);
            object.put("appName", appName);
            object.put("timezone", timezone);
            object.put("update", update);
            object.put("activated", activated);
            object.put("geoFenceId", geoFenceId);
            object.put("latitude", latitude);
            object.put("longitude", longitude);
            object.put("radius", radius);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Returns a formatted String for this geofence.
     *
     * @return Encoded String "geoFenceId:latitude:longitude:radius:eventType:name"
     */
    @NonNull
    @Override
    public String toString() {
        // Fields are joined in a fixed order. E.g. id g1 at 10.5, -66.9 with radius 100, event
        // ENTER and name Home gives "g1:10.5:-66.9:100.0:ENTER:Home", since the float radius
        // always prints a decimal part.
        String geoFence = geoFenceId;
        geoFence += ":" + latitude;
        geoFence += ":" + longitude;
        geoFence += ":" + radius;
        geoFence += ":" + eventType;
        geoFence += ":" + name;
        return geoFence;
    }

    /**
     * XML Parsing
     **/
    private static final String ns = null;

    /**
     * Sets up a pull parser over the string without namespace processing, moves to the root
     * element and hands it to readFeed, which requires that element to be geoFences.
     */
    public static
    @NonNull
    List<GeoFenceVO> parse(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        parser.nextTag();
        return readFeed(parser);
    }

    private static
    @NonNull
    List<GeoFenceVO> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<GeoFenceVO> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "geoFences");
        // Ends at the closing geoFences tag, because parseGeoFenceVO and skip each consume a whole
        // child and leave the parser on that child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the geoFence tag
            if (name.equals("geoFence")) {
                GeoFenceVO geofence = parseGeoFenceVO(parser);
                // Entries the parser rejects are left out, so a document can yield an empty list
                // without throwing.
                if (null != geofence) {
                    entries.add(geofence);
                }
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    // Parses the content of a geoFence entry. Known tags are handed to read, any other tag is skipped.
    // Returns null for inactive entries or entries missing required values.
    @Nullable
    public static GeoFenceVO parseGeoFenceVO(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each known child sets its variable, and a repeated tag keeps its last value. Absent tags
        // stay null for the checks after the loop.
        parser.require(XmlPullParser.START_TAG, ns, "geoFence");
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
        String geoFenceId = null;
        String latitude = null;
        String longitude = null;
        String radius = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case "regionId":
                    regionId = read(parser, tag);
                    break;
                case "name":
                    name = read(parser, tag);
                    break;
                case "type":
                    type = read(parser, tag);
                    break;
                case "eventType":
                    eventType = read(parser, tag);
                    break;
                case "msgTitle":
                    msgTitle = read(parser, tag);
                    break;
                case "msgContent":
                    msgContent = read(parser, tag);
                    break;
                case "appName":
                    appName = read(parser, tag);
                    break;
                case "timezone":
                    timezone = read(parser, tag);
                    break;
                case "update":
                    update = read(parser, tag);
                    break;
                case "activated":
                    activated = read(parser, tag);
                    break;
                case "geoFenceId":
                    geoFenceId = read(parser, tag);
                    break;
                case "latitude":
                    latitude = read(parser, tag);
                    break;
                case "longitude":
                    longitude = read(parser, tag);
                    break;
                case "radius":
                    radius = read(parser, tag);
                    break;
                default:
                    skip(parser);
                    break;
            }

        }

        // With every field present and activated equal to "true" in any case, the full constructor
        // is used. An entry whose activated is "false" fails here and in the next branch too.
        if (null != regionId &&
                null != name &&
                null != type &&
                null != eventType &&
                null != msgTitle &&
                null != msgContent &&
                null != appName &&
                null != timezone &&
                null != update &&
                null != activated &&
                null != geoFenceId &&
                null != latitude &&
                null != longitude &&
                null != radius &&
                activated.equalsIgnoreCase("true")) {

            return new GeoFenceVO(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone, update, activated, geoFenceId, latitude, longitude, radius);
        } else if (null != activated &&
                null != geoFenceId &&
                null != latitude &&
                null != longitude &&
                null != radius &&
                null != eventType &&
                activated.equalsIgnoreCase("true")) {
            // An entry without the message fields still builds when id, coordinates, radius,
            // eventType and an active flag are present. The name may be null, and regionId takes
            // the geoFenceId.
            return new GeoFenceVO(geoFenceId, latitude, longitude, radius, eventType, name);
        } else {
            return null;
        }
    }

    // Reads the text content of the given tag.
    private static String read(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // The element must hold plain text or nothing; a nested element leaves the parser off
        // </tag>, so the second require throws.
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String tagContent = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return tagContent;
    }

    // Extracts the text value of the current tag.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // For <radius/> the first next() is already the end tag and "" is returned. Otherwise
        // nextTag steps from the text to the end tag, so read's second require holds either way.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Counts depth from 1 at the current start tag, adding one per nested start and removing one
     * per end. It stops on the matching end tag, so the caller's next() resumes with the following
     * sibling.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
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
