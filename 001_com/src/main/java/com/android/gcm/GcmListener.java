package com.android.gcm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.evvonia.messangi.android.sdk.Logger;
import com.evvonia.messangi.android.sdk.Messangi;
import com.evvonia.messangi.android.sdk.MessangiLocationManager;
import com.evvonia.messangi.android.sdk.RemoteAPI;
import com.evvonia.messangi.android.sdk.Util;
import com.evvonia.messangi.android.sdk.vo.MessageVO;

import java.util.Date;

/**
 * Receives push messages and routes each one on its "type" field. The "content" field carries the
 * payload, and its format depends on the type.
 */
public class GcmListener extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Any exception is caught here and reported. That includes an index error from a payload
        // with too few colon-separated fields, so one bad push never escapes the handler.
        try {
            String message = data.getString("content");
            String msgType = data.getString("type");

            Util.debug("On message. (" + msgType + ") Message: " + message + " from: " + from);
            // Every message is logged before the type check, including ones with a null type or
            // content. If the insert fails, the thrown exception skips all dispatching.
            Logger.getInstance(this).addMessage(message, msgType, new Date().getTime());

            // Messages with a null type or null content are logged but not acted on. Unknown types
            // fall through to default.
            if (msgType != null && message != null) {
                switch (msgType) {
                    case "TXT_MSG":
                    case "BEACON":
                    case "GEOFENCE":
                        Messangi.getInstance().logEvent(GcmListener.this, msgType, message);
                        pushReceived(GcmListener.this);
                        break;
                    case "GET_LOC":
                    case "GEO_LOC":
                        Messangi.getInstance().logEvent(GcmListener.this, msgType, message);
                        Location loc = MessangiLocationManager.getInstance().getLastKnownLocation();
                        // If no location is known yet, no reply is sent.
                        if (loc != null) {
                            RemoteAPI.sendLocation(GcmListener.this, message, loc.getLatitude(), loc.getLongitude());
                        }
                        break;
                    case "GEOPUSH":
                    case "GEO_PUSH":
                        Messangi.getInstance().logEvent(GcmListener.this, msgType, message);
                        // The payload needs at least five colon-separated fields, and field 0 is
                        // not used. The event is logged before the split, so a short payload is
                        // still logged but never reaches onGeoPush.
                        String[] geopushInfo = message.split(":");
                        String geopushMessageID = geopushInfo[1];
                        String geopushLat = geopushInfo[2];
                        String geopushLon = geopushInfo[3];
                        String geopushDist = geopushInfo[4];
                        MessangiLocationManager.getInstance().onGeoPush(GcmListener.this, this, geopushMessageID, geopushLat, geopushLon, geopushDist);

                        break;
                    case "CRT_REGION":
                    case "UPDT_REGION":
                        // Field 0 is the geofence ID, and field 5 must exist. Unlike most other
                        // cases, the split comes before logEvent, so a short payload is not logged
                        // here.
                        String[] geofenceInfo = message.split(":");
                        String geofenceID = geofenceInfo[0];
                        Messangi.getInstance().logEvent(GcmListener.this, msgType, message, geofenceInfo[5]);
                        MessangiLocationManager.getInstance().addGeofence(geofenceID, message);
                        MessangiLocationManager.getInstance().watchGeofence();
                        Messangi.getInstance().fireGeofenceUpdate(msgType, geofenceID);
                        break;
                    case "DLT_REGION":
                        Messangi.getInstance().logEvent(GcmListener.this, msgType, message);
                        // For deletes, the whole content is the ID.
                        MessangiLocationManager.getInstance().deleteGeofence(message);
                        Messangi.getInstance().fireGeofenceUpdate(msgType, message);
                        break;
                    case "CRT_BEACON":
                    case "UPDT_BEACON":
                        String[] beaconInfo = message.split(":");
                        String beaconID = beaconInfo[0];
                        // The payload needs at least eight fields, because field 7 is logged.
                        Messangi.getInstance().logEvent(GcmListener.this, msgType, message, beaconInfo[7]);
                        // Deleting first means the new entry replaces any stored beacon with the
                        // same ID.
                        MessangiLocationManager.getInstance().deleteBeacon(beaconID);
                        MessangiLocationManager.getInstance().addBeacon(beaconID, message);
                        Messangi.getInstance().fireBeaconUpdate(msgType, beaconID);
                        break;
                    case "DLT_BEACON":
                        Messangi.getInstance().logEvent(GcmListener.this, msgType, message);
                        MessangiLocationManager.getInstance().deleteBeacon(message);
                        Messangi.getInstance().fireBeaconUpdate(msgType, message);
                        break;

                    default:
                        break;


                }
            }


        } catch (Exception e) {
            Messangi.getInstance().reportError(e);
        }


    }

    /**
     * Fetches all unread messages rather than only the one that was pushed.
     */
    public void pushReceived(Context context) {
        Messangi.getInstance().getUnreadMessages(context);
    }

    /**
     * A null result from fetchMessage is treated as a connection error. Only a non-null message
     * fires the notification event.
     */
    public void pushReceived(Context context, String messageId) {
        try {
            MessageVO msg = RemoteAPI.fetchMessage(context, messageId);
            if (msg == null) {

                Util.debug("Connection error");
            } else {
                Util.debug("Messangi Content:" + msg.getMessageTitle() + " ; Content: " + msg.getMessageContent());
                Messangi.getInstance().firePushNotificationEvent(context, msg, true);
            }


        } catch (Exception e) {
            Messangi.getInstance().reportError(e);
        }

    }
}
