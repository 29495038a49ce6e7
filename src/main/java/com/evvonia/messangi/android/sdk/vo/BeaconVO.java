/*
 * Holds one beacon region record as immutable fields and converts it between three forms: a JSON
 * string, an XML feed of beacon elements, and a colon-joined text from toString. toJSON and
 * fromJson use the same fifteen keys. The XML path runs parse, then readFeed, then parseBeaconVO
 * for each beacon element; read and readText take each known child's text, and skip discards any
 * other element with its subtree. Each XML helper expects the parser on a start tag and leaves it
 * on the matching end tag, and the enclosing loops rely on that. Equality and hashing use only
 * regionId and uuid.
 */
package com.evvonia.messangi.android.sdk.vo;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BeaconVO {

    /**
     * String values for the type field; the short constructor always stores BLUETOOTH_BEACON,
     * while fromJson and parseBeaconVO pass whatever type the data holds.
     */
    public static class TYPE {
        public static final String BLUETOOTH_BEACON = "BEACON";
        public static final String WIFI_BEACON = "WIFI_BEACON";
        public static final String WIFI_BEACON_SSID = "WIFI_BEACON_SSID";
        public static final String WIFI_BEACON_MAC = "WIFI_BEACON_MAC";
        public static final String WIFI_BEACON_IP = "WIFI_BEACON_IP";
    }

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
     * Parsed from text by the long constructor, so any value other than a case-insensitive "true",
     * null included, becomes false.
     */
    private final boolean activated;
    private final String uuid;
    private final String major;
    private final String minor;
    private final String manufacturer;
    private final String distanceString;

    /**
     * Type is fixed to BLUETOOTH_BEACON and activated to true, and the message, app, timezone and
     * update fields are set to empty strings rather than null.
     */
    public BeaconVO(String regionId,
                    String uuid,
                    String major,
                    String minor,
                    String manufacturer,
                    String distanceString,
                    String eventType,
                    String name) {
        this.regionId = regionId;
        this.name = name;
        this.type = TYPE.BLUETOOTH_BEACON;
        this.eventType = eventType;
        this.msgTitle = "";
        this.msgContent = "";
        this.appName = "";
        this.timezone = "";
        this.update = "";
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.manufacturer = manufacturer;
        this.distanceString = distanceString;
        this.activated = true;
    }

    /**
     * Takes every field as text, as fromJson and parseBeaconVO supply it, and converts only
     * activated through Boolean.parseBoolean: for example "TRUE" gives true, while "yes" or null
     * gives false.
     */
    public BeaconVO(String regionId,
                    String name,
                    String type,
                    String eventType,
                    String msgTitle,
                    String msgContent,
                    String appName,
                    String timezone,
                    String update,
                    String activated,
                    String uuid,
                    String major,
                    String minor,
                    String manufacturer,
                    String distanceString) {
        this.regionId = regionId;
        this.name = name;
        this.type = type;
        this.eventType = eventType;
        this.msgTitle = msgTitle;
        this.msgContent = msgContent;
        this.appName = appName;
        this.timezone = timezone;
        this.update = update;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.manufacturer = manufacturer;
        this.distanceString = distanceString;
        this.activated = Boolean.parseBoolean(activated);
    }

    /**
     * Each of the fifteen keys must be present, or getString or getBoolean throws JSONException,
     * so a JSON object lacking any field cannot be read.
     */
    public static BeaconVO fromJson(String beaconString) throws JSONException {
        JSONObject beaconObj = new JSONObject(beaconString);
        String regionId = beaconObj.getString("regionId");
        String name = beaconObj.getString("name");
        String type = beaconObj.getString("type");
        String eventType = beaconObj.getString("eventType");
        String msgTitle = beaconObj.getString("msgTitle");
        String msgContent = beaconObj.getString("msgContent");
        String appName = beaconObj.getString("appName");
        String timezone = beaconObj.getString("timezone");
        String update = beaconObj.getString("update");
        // toJSON stores activated as a JSON boolean, so it is read with getBoolean and turned back
        // into the text form the constructor parses.
        String activated = beaconObj.getBoolean("activated") ? "true" : "false";

        String uuid = beaconObj.getString("uuid");
        String major = beaconObj.getString("major");
        String minor = beaconObj.getString("minor");
        String manufacturer = beaconObj.getString("manufacturer");
        String distanceString = beaconObj.getString("distanceString");

        return new BeaconVO(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone, update, activated, uuid, major, minor, manufacturer, distanceString);
    }

    /**
     * Name, major, minor, distance and event type are ignored, so a Set or Map keyed on BeaconVO
     * keeps one entry per regionId and uuid pair.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconVO)) return false;

        BeaconVO beaconVO = (BeaconVO) o;

        if (!getRegionId().equals(beaconVO.getRegionId())) return false;
        return getUuid().equals(beaconVO.getUuid());
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, so equal objects get equal hashes; e.g.
        // regionId "a" (hash 97) and uuid "b" (hash 98) give 31 * 97 + 98 = 3105.
        int result = getRegionId().hashCode();
        result = 31 * result + getUuid().hashCode();
        return result;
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

    public boolean isActivated() {
        return activated;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDistanceString() {
        return distanceString;
    }

    /**
     * Writes all fifteen fields under the keys fromJson reads, with activated as a JSON boolean;
     * on JSONException it prints the trace and returns "{}" instead of throwing.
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
            object.put("uuid", uuid);
            object.put("major", major);
            object.put("minor", minor);
            object.put("manufacturer", manufacturer);
            object.put("distanceString", distanceString);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Returns a formatted String for this beacon.
     *
     * @return Encoded String "regionId:uuid:major:minor:manufacturer:distance:eventType:name"
     */
    @Override
    public String toString() {
        // Values are joined without escaping, so a colon inside any value shifts the parts, and a
        // null field appears as the text "null". E.g. regionId r1, uuid u, major 1, minor 2,
        // manufacturer m, distance near, event ENTER and name Lobby give
        // "r1:u:1:2:m:near:ENTER:Lobby".
        String beacon = regionId;
        beacon += ":" + uuid;
        beacon += ":" + major;
        beacon += ":" + minor;
        beacon += ":" + manufacturer;
        beacon += ":" + distanceString;
        beacon += ":" + eventType;
        beacon += ":" + name;
        return beacon;
    }

    /**
     * XML Parsing
     **/
    private static final String ns = null;

    /**
     * Feeds the string to a pull parser without namespace processing and returns the beacons found
     * under the root element; the list is raw but holds only BeaconVO elements.
     */
    public static List parse(String in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(in));
        // nextTag passes over the XML declaration and whitespace to land on the root element,
        // which readFeed then requires to be BeaconRegions.
        parser.nextTag();
        return readFeed(parser);
    }

    private static List readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<BeaconVO> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "BeaconRegions");
        // The loop stops at the first END_TAG met at this level, which is the closing
        // BeaconRegions. parseBeaconVO and skip each consume a child's whole subtree and leave the
        // parser on its end tag, and text events between children are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the beacon tag
            if (name.equals("beacon")) {
                entries.add(parseBeaconVO(parser));
            } else {
                // Any other child is discarded along with its descendants, so their end tags
                // cannot end the loop early.
                skip(parser);
            }
        }
        return entries;
    }

    //Parses the content of a beacon entry. Known tags are handed to read, any other tag is skipped.
    public static BeaconVO parseBeaconVO(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each child that appears sets its variable, and a repeated tag keeps the last value. An
        // absent tag stays null and reaches the constructor as null, so a missing activated
        // becomes false.
        parser.require(XmlPullParser.START_TAG, ns, "beacon");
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
        String uuid = null;
        String major = null;
        String minor = null;
        String manufacturer = null;
        String distanceString = null;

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
                case "uuid":
                    uuid = read(parser, tag);
                    break;
                case "major":
                    major = read(parser, tag);
                    break;
                case "minor":
                    minor = read(parser, tag);
                    break;
                case "manufacturer":
                    manufacturer = read(parser, tag);
                    break;
                case "distanceString":
                    distanceString = read(parser, tag);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        return new BeaconVO(regionId, name, type, eventType, msgTitle, msgContent, appName, timezone, update, activated, uuid, major, minor, manufacturer, distanceString);
    }

    // Reads the text content of the given tag.
    private static String read(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // The parser must be on <tag> before the read and on </tag> after it, so a known field
        // that holds a child element instead of plain text fails with XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String tagContent = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return tagContent;
    }

    // Extracts the text value of the current tag.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element such as <name/> yields "" and leaves the parser on its end tag.
        // Otherwise the text is taken and nextTag moves to the end tag, so read's second require
        // holds in both cases.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current element and all its descendants by counting depth; e.g. for <a><b/></a>
     * the depth goes 1, 2 at <b>, 1 at </b> and 0 at </a>. It stops on </a>, so the caller's
     * next() moves past it, and it throws IllegalStateException if not called on a start tag.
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
