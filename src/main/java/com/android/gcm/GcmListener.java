/*
 * Receives push payloads from Google Cloud Messaging and handles each one on a new background
 * thread according to its type field. The payload's clientId selects a Workspace from the Messangi
 * singleton; if none is found, the payload is dropped. An accepted payload is first debug-logged
 * and passed to Logger.addMessage with the current time. When both type and content are present,
 * it is then routed: text, geofence and beacon messages are logged as events and unread messages
 * are fetched, region and beacon create, update and delete messages resync or delete stored
 * definitions and fire update notifications, and location and geopush messages call the matching
 * Messangi notify methods. Exceptions inside the try block go to reportError with the workspace.
 */
package com.android.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.evvonia.messangi.android.sdk.Logger;
import com.evvonia.messangi.android.sdk.Messangi;
import com.evvonia.messangi.android.sdk.Workspace;

import java.util.Date;

public class GcmListener extends GcmListenerService {

    @Override
    public void onMessageReceived(final String from, final Bundle data) {

        // onMessageReceived returns at once; everything below runs on a plain thread, off the
        // callback thread, and may still be running after the callback has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Each of these is null when its key is absent. The workspace lookup below sits
                // outside the try block, so an exception there does not reach reportError.
                String message = data.getString("content");
                String msgType = data.getString("type");
                String campaign = data.getString("subject");
                String clientId = data.getString("clientId");

                // Ignore messages whose client id has no registered workspace
                Workspace workspace = Messangi.getInstance().getWorkspace(clientId);
                if (workspace == null) {
                    return;
                }

                try {

                    Messangi.getInstance().debug("On message. (" + msgType + ") Campaign: " + campaign + "Message: " + message + " from: " + from);
                    Logger.getInstance(GcmListener.this.getApplicationContext()).addMessage(message, msgType, new Date().getTime());
                    // Both must be non-null because a switch on a null string throws and the split
                    // calls below dereference message.
                    if (msgType != null && message != null) {
                        switch (msgType) {
                            case "TXT_MSG":
                            case "GEOFENCE":
                            case "BEACON":

                                Messangi.getInstance().logEvent(GcmListener.this.getApplicationContext(), msgType, message, campaign, workspace);

                                Messangi.getInstance().getUnreadMessages(GcmListener.this.getApplicationContext());

                                break;

                            case "CRT_REGION":
                            case "UPDT_REGION": {
                                // The id is the first colon field, and the sixth field (index 5)
                                // goes to logEvent in the slot the other cases fill with the
                                // subject. For example, "g1:a:b:c:d:promo" gives id g1 and
                                // "promo". With fewer than six fields the indexing throws before
                                // logEvent and is reported.
                                String[] tokens = message.split(":");
                                String geofenceId = tokens[0];

                                Messangi.getInstance().logEvent(GcmListener.this.getApplicationContext(), msgType, message, tokens[5], workspace);

                                // syncGeofences takes no id, so the parsed id is used only to tell
                                // listeners which geofence changed.
                                workspace.syncGeofences(GcmListener.this.getApplicationContext());
                                Messangi.getInstance().fireGeofenceUpdate(msgType, geofenceId, workspace);
                            }
                            break;

                            case "DLT_REGION":
                                Messangi.getInstance().logEvent(GcmListener.this.getApplicationContext(), msgType, message, campaign, workspace);
                                // For deletes the whole content is the geofence id, used both to
                                // delete it and to notify.
                                workspace.deleteGeofence(GcmListener.this.getApplicationContext(), message);
                                Messangi.getInstance().fireGeofenceUpdate(msgType, message, workspace);
                                break;

                            case "CRT_BEACON":
                            case "UPDT_BEACON": {
                                // Beacon content has the id first and passes index 7 to logEvent,
                                // so it needs at least eight colon fields, or it throws and is
                                // reported.
                                String[] tokens = message.split(":");
                                String beaconId = tokens[0];

                                Messangi.getInstance().logEvent(GcmListener.this.getApplicationContext(), msgType, message, tokens[7], workspace);

                                workspace.syncBeacons(GcmListener.this.getApplicationContext());
                                Messangi.getInstance().fireBeaconUpdate(msgType, beaconId, workspace);
                            }
                            break;

                            case "DLT_BEACON":
                                // Unlike region deletion, no event is logged and the beacon set is
                                // resynced rather than deleted by id. The whole content is passed
                                // on as the beacon id.
                                workspace.syncBeacons(GcmListener.this.getApplicationContext());
                                Messangi.getInstance().fireBeaconUpdate(msgType, message, workspace);
                                break;

                            case "GET_LOC":
                            case "GEO_LOC":
                                Messangi.getInstance().logEvent(GcmListener.this.getApplicationContext(), msgType, message, campaign, workspace);
                                // The raw content is handed over unparsed.
                                Messangi.getInstance().notifyMyLocation(GcmListener.this.getApplicationContext(), message, workspace);
                                break;

                            case "GEO_PUSH":
                            case "GEOPUSH": {
                                Messangi.getInstance().logEvent(GcmListener.this.getApplicationContext(), msgType, message, campaign, workspace);

                                // Colon-separated fields: id, latitude, longitude and radius at indexes 1 to 4
                                String[] msgSplit = message.split(":");
                                // Index 0 is not read. For example, "x:42:10.5:-66.9:300" yields
                                // id 42, latitude 10.5, longitude -66.9 and radius 300, all passed
                                // on as strings. Fewer than five fields throws and is reported.
                                String geopushId = msgSplit[1];
                                String geopushLat = msgSplit[2];
                                String geopushLng = msgSplit[3];
                                String geopushRadius = msgSplit[4];
                                Messangi.getInstance().notifyGeopush(GcmListener.this.getApplicationContext(), workspace, geopushId, geopushLat, geopushLng, geopushRadius);
                            }
                            break;
                            // Unknown types are recorded only by the debug and addMessage calls
                            // above.
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Also catches index errors from malformed colon-separated content in the
                    // cases above.
                    Messangi.getInstance().reportError(e, workspace);
                }
            }
        }).start();
    }
}
