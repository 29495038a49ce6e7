/*
 * Wraps BeaconVO so that beacons parsed from XML or JSON come back typed as MessangiBeacon. parse
 * and fromJson delegate to BeaconVO, then copy each result field by field through the private
 * constructor.
 */
package com.evvonia.messangi.android.sdk.entities;

import com.evvonia.messangi.android.sdk.vo.BeaconVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A beacon region of a workspace, as the new generation names it.
 */
public class MessangiBeacon extends BeaconVO {

    /** A Bluetooth beacon from the push payload fields, in their order. */
    public MessangiBeacon(String regionId, String uuid, String major, String minor, String manufacturer,
                          String distanceString, String eventType, String name) {
        super(regionId, uuid, major, minor, manufacturer, distanceString, eventType, name);
    }

    private MessangiBeacon(BeaconVO b) {
        // The activated flag is passed back as the text "true" or "false", which is the form this
        // BeaconVO constructor takes.
        super(b.getRegionId(), b.getName(), b.getType(), b.getEventType(), b.getMsgTitle(), b.getMsgContent(),
                b.getAppName(), b.getTimezone(), b.getUpdate(), String.valueOf(b.isActivated()), b.getUuid(),
                b.getMajor(), b.getMinor(), b.getManufacturer(), b.getDistanceString());
    }

    public static List<MessangiBeacon> parse(String in) throws XmlPullParserException, IOException {
        List<MessangiBeacon> beacons = new ArrayList<>();
        // Each element is cast to BeaconVO, so an element of another type would throw
        // ClassCastException.
        for (Object beacon : BeaconVO.parse(in)) {
            beacons.add(new MessangiBeacon((BeaconVO) beacon));
        }
        return beacons;
    }

    public static MessangiBeacon fromJson(String json) throws JSONException {
        return new MessangiBeacon(BeaconVO.fromJson(json));
    }
}
