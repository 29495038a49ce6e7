/*
 * Holds static helpers for the SDK: logging gated by a flag, HMAC-SHA256 request signing,
 * great-circle distance, a URL-safe Base64 variant, and file storage per workspace. Messages,
 * geofences, beacons, Wi-Fi beacons and subscriptions are each kept as one JSON file per item,
 * named by the item's id. The files sit in a folder for that kind, inside a folder named by the
 * workspace's clientId under the app's files directory. The list of subscribed workspaces sits in
 * one shared folder. Directory getters create folders on demand and return an empty path if they
 * fail. Bulk store methods write the new set and then delete files whose names are not in it.
 */
package com.evvonia.messangi.android.sdk;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.evvonia.messangi.android.sdk.vo.BeaconVO;
import com.evvonia.messangi.android.sdk.vo.GeoFenceVO;
import com.evvonia.messangi.android.sdk.vo.GeoPointVO;
import com.evvonia.messangi.android.sdk.vo.MessageVO;
import com.evvonia.messangi.android.sdk.vo.SubscriptionVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static and the class keeps no per-instance state; the only mutable shared value
 * is the logging flag.
 */
public class Util {
    /**
     * Starts true, so debug, info and error output is written until setLoggingAvailability reads
     * the stored preference.
     */
    private static boolean LOG_TOGGLE = true;
    /**
     * Used both as the key algorithm of the SecretKeySpec and as the Mac algorithm name in
     * generateSignature.
     */
    private static final String ALGORITHM = "HMACSHA256";
    private static final String CHARSET_NAME = "UTF-8";
    /**
     * Each log call appends "-DEBUG", "-INFO" or "-ERROR" to this tag, so the three levels can be
     * filtered separately.
     */
    private static final String LOG_TAG = "MESSANGI";

    /**
     * True when the telephony service reports a non-empty network operator code, and false when it
     * is null or empty.
     */
    public static Boolean isMobileAvailable(Context appcontext) {
        TelephonyManager tel = (TelephonyManager) appcontext.getSystemService(Context.TELEPHONY_SERVICE);
        return (tel.getNetworkOperator() != null && tel.getNetworkOperator().length() > 0)?true:false;
    }

    /**
     * Reads "logEventsAllowed" from Preferences, defaulting to true, and the value then gates
     * every later debug, info and error call.
     */
    public static void setLoggingAvailability(Context context) {
        LOG_TOGGLE = Preferences.getInstance(context).getBoolean("logEventsAllowed", true);
    }

    public static void debug(String text) {
        if (LOG_TOGGLE) {
            Log.d(LOG_TAG+"-DEBUG", text);
        }
    }

    public static void info(String text) {
        if (LOG_TOGGLE) {
            Log.i(LOG_TAG+"-INFO", text);
        }
    }

    /**
     * When logging is off, neither the log line nor the stack trace is written.
     */
    public static void error(String text, Exception error) {
        if (LOG_TOGGLE) {
            Log.e(LOG_TAG+"-ERROR", text, error);
            error.printStackTrace();
        }
    }

    /**
     * Read file, return as byte array
     * @param fileName File path
     * @return Contents of file as byte array
     * @throws IOException
     */
    public static byte[] readFile(String fileName) throws IOException {
        byte[] fileBytes;

        // The buffer size is fixed by the length read here, which is truncated to int.
        File srcFile = new File(fileName);

        // Allocate the byte array
        fileBytes = new byte[(int) srcFile.length()];

        // Read in the bytes
        FileInputStream fis = new FileInputStream(srcFile);
        int total = 0;
        // read may return fewer bytes than asked, so the loop keeps reading into the remaining
        // space until the buffer is full; a 0 return just repeats the loop. An empty file gets a
        // zero-length buffer, one read of length 0, and the loop exits at once.
        do {
            int read = fis.read(fileBytes, total, fileBytes.length - total);
            if (read > 0) {
                total += read;
            } else if (read < 0) {
                // At end of stream the loop stops early, and any unfilled tail of the buffer stays
                // zero.
                break;
            }
        } while (total < fileBytes.length);

        fis.close();

        return fileBytes;
    }

    /**
     * Escapes commas, spaces, hyphens and underscores in a URL
     * @param url URL
     * @return escaped URL
     */
    public static String escapeUrl(String url) {
        // The four replacements are independent, because none of the inserted "%2C", "%20", "%2D"
        // or "%5F" contains a character replaced later. For example "a b,c-d" becomes
        // "a%20b%2Cc%2Dd". Other characters, including an existing '%', are left as they are.
        url = url.replace(",", "%2C");
        url = url.replace(" ", "%20");
        url = url.replace("-", "%2D");
        url = url.replace("_", "%5F");
        return url;
    }

    /**
     * Generate time stamp
     * @return Time stamp
     */
    public static String generateTimeStamp() {
        // Milliseconds since the epoch from the current Calendar, returned as a decimal string;
        // the format call just returns that same text.
        Calendar c = Calendar.getInstance();
        long timeStamp = c.getTimeInMillis();
        Util.debug("Time Stamp: " + timeStamp+"");
        return String.format("%s", timeStamp+"");
    }

    /**
     * Generate HMAC-SHA256 signature for URI param, as lowercase hex
     * @param uri URI without signature
     * @param privateKey Workspace's private key
     * @return signature hash, or the URI itself if signing fails
     */
    public static String generateSignature(String uri, String privateKey) {
        try {
            debug("UNSIGNED: " + uri);
            // The key bytes come from the platform default charset, while the signed URI below is
            // encoded explicitly as UTF-8.
            SecretKey key = new SecretKeySpec(privateKey.getBytes(), ALGORITHM);
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);

            final byte[] digest = mac.doFinal(uri.getBytes(CHARSET_NAME));

            // Build an array of hexadecimals.
            final char[] hexadecimals = new char[digest.length * 2];
            for (int j = 0; j < digest.length; j++) {
                for (int k = 0; k < 2; k++) {
                    // For each digest byte, k = 0 takes the high nibble and k = 1 the low one. The
                    // mask also clears the sign bits that the shift copies in for negative bytes.
                    // For byte 0x3C this gives 3, then 12, and for byte -1 it gives 15 both times.
                    int value = (digest[j] >> (4 - 4 * k)) & 0xf;
                    // Values 0 to 9 are offset from '0'. Values 10 to 15 are offset from 'W', and
                    // 'W' + 10 is 'a' in ASCII, so 12 becomes 'c' and the output is lowercase hex
                    // of twice the digest length.
                    char base = (value < 10) ? ('0') : ('W');
                    hexadecimals[j * 2 + k] = (char) (base + value);
                }
            }
            return new String(hexadecimals);
        }
        catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
        // Reached only after an exception in key setup, MAC creation or encoding, so on failure
        // the caller gets back the unsigned URI text.
        return uri;
    }

    /**
     * Computes distance (in meters) between two points specified by latitude and longitude
     * The Haversine function, used to compute great-circle distances on a sphere
     * @param gp1 Latitude and Longitude of point 1
     * @param gp2 Latitude and Longitude of point 2
     * @return distance in meters
     */
    public static float distanceBetween(GeoPointVO gp1, GeoPointVO gp2) {

        // The radius is in miles, so c * R is a distance in miles that is converted to meters
        // below.
        double R = 3958.75; // miles (or 6371.0 kilometers)
        double dLat = Math.toRadians(gp2.getLatitude()-gp1.getLatitude());
        double dLng = Math.toRadians(gp2.getLongitude()-gp1.getLongitude());
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(gp1.getLatitude())) * Math.cos(Math.toRadians(gp2.getLatitude())) *
                        Math.sin(dLng/2) * Math.sin(dLng/2);
        // Haversine central angle in radians. For two points one degree of latitude apart on the
        // same meridian, dLat is about 0.017453 and a is about 7.6152e-5, giving c of about
        // 0.017453. That is about 69.09 miles, or about 111,170 m after the conversion.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = R * c; //in miles
        int meterConversion = 1609;
        // Miles times a whole 1609 meters per mile, narrowed to float.
        return (float) (dist * meterConversion);
    }

    /**
     * Computes distance (in meters) between two points specified by the Location class,
     * using Location.distanceTo()
     * @param orig Origin location
     * @param dest Destination location
     * @return distance in meters
     */
    public static float distanceBetween(Location orig, Location dest) {
        // Delegates to the platform, which measures on its own earth model, so results can differ
        // slightly from the GeoPointVO overload for the same points.
        return orig.distanceTo(dest);
    }

    public static String safeBase64Encode(String text) throws UnsupportedEncodingException {
        byte[] bytes = text.getBytes("UTF-8");

        // Base64.DEFAULT breaks output into lines and ends it with a newline. The replacements
        // swap '+', '/' and '=' for '-', '_' and '*', and the newlines are stripped, so the text
        // is one line. For example "hi" encodes to "aGk=" and is returned as "aGk*".
        String encodedText = Base64.encodeToString(bytes, Base64.DEFAULT);
        encodedText = encodedText.replace("+", "-");
        encodedText = encodedText.replace("/", "_");
        encodedText = encodedText.replace("=", "*");
        encodedText = encodedText.replace("\n", "");

        return encodedText;
    }

    /**
     * Same as the UTF-8 overload except that the string is turned into bytes with the caller's
     * charset name, which throws UnsupportedEncodingException if unknown.
     */
    public static String safeBase64Encode(String text, String encoding) throws UnsupportedEncodingException {
        byte[] bytes = text.getBytes(encoding);

        String encodedText = Base64.encodeToString(bytes, Base64.DEFAULT);
        encodedText = encodedText.replace("+", "-");
        encodedText = encodedText.replace("/", "_");
        encodedText = encodedText.replace("=", "*");
        encodedText = encodedText.replace("\n", "");

        return encodedText;
    }

    public static String safeBase64Decode(String text) throws UnsupportedEncodingException {
        String decodedText = text.replace("-", "+");
        decodedText = decodedText.replace("_", "/");
        decodedText = decodedText.replace("*", "=");

        // The reverse mapping restores standard Base64 before decoding; the bytes are then read as
        // UTF-8, so the input must have been encoded the same way.
        byte[] bytes = Base64.decode(decodedText, Base64.DEFAULT);
        return new String(bytes, "UTF-8");
    }

    public static String safeBase64Decode(String text, String encoding) throws UnsupportedEncodingException {
        String decodedText = text.replace("-", "+");
        decodedText = decodedText.replace("_", "/");
        decodedText = decodedText.replace("*", "=");

        byte[] bytes = Base64.decode(decodedText, Base64.DEFAULT);
        // The encoding must match the one used by the matching encode call, or the text is read
        // wrongly.
        return new String(bytes, encoding);
    }

    /**
     * The folder is named by the workspace's clientId directly under the app files directory, and
     * it is the parent of every per-kind folder below. On any failure the error is logged and an
     * empty path is returned instead of an exception.
     */
    private static String getWorkspaceDirectory(Context ctx, Workspace workspace) {

        String workspaceDirectory = "";

        try {
            File rootDir = new File(ctx.getFilesDir(), workspace.clientId);
            if (!rootDir.exists()) {
                // mkdir creates one level only, which works here because the app files directory
                // is its parent.
                if (false == rootDir.mkdir()) {
                    throw new Exception();
                }
            }
            workspaceDirectory = rootDir.getAbsolutePath();
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        return workspaceDirectory;
    }

    private static String getMessagesDirectory(Context ctx, Workspace workspace) {

        String directory = "";

        try {
            // Calling getWorkspaceDirectory first makes sure the parent exists before this
            // single-level mkdir. If that call returned an empty path, this becomes a relative
            // "MESSAGES" path.
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), "MESSAGES");
            if (!rootDir.exists()) {
                if (false == rootDir.mkdir()) {
                    throw new Exception();
                }
            }
            directory = rootDir.getAbsolutePath();
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        return directory;
    }

    private static String getGeofencesDirectory(Context ctx, Workspace workspace) {

        String directory = "";

        try {
            // Same pattern as the messages folder, under the name "GEOFENCES" inside the workspace
            // folder.
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), "GEOFENCES");
            if (!rootDir.exists()) {
                if (false == rootDir.mkdir()) {
                    throw new Exception();
                }
            }
            directory = rootDir.getAbsolutePath();
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        return directory;
    }

    private static String getBeaconsDirectory(Context ctx, Workspace workspace) {

        String directory = "";

        try {
            // Same pattern again, under "BEACONS"; Wi-Fi beacon types get their own sibling
            // folders.
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), "BEACONS");
            if (!rootDir.exists()) {
                if (false == rootDir.mkdir()) {
                    throw new Exception();
                }
            }
            directory = rootDir.getAbsolutePath();
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        return directory;
    }

    private static String getWifiBeaconsDirectory(Context ctx, Workspace workspace, String beaconType) {

        String directory = "";

        try {
            // Each beacon type has its own folder, so the type "A" maps to "BEACONS_A", kept apart
            // from the plain "BEACONS" folder.
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), "BEACONS_" + beaconType);
            if (!rootDir.exists()) {
                if (false == rootDir.mkdir()) {
                    throw new Exception();
                }
            }
            directory = rootDir.getAbsolutePath();
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        return directory;
    }

    private static String getSubscriptionsDirectory(Context ctx, Workspace workspace) {

        String directory = "";

        try {
            // Same pattern under "SUBSCRIPTIONS" inside the workspace folder.
            File rootDir = new File(getWorkspaceDirectory(ctx, workspace), "SUBSCRIPTIONS");
            if (!rootDir.exists()) {
                if (false == rootDir.mkdir()) {
                    throw new Exception();
                }
            }
            directory = rootDir.getAbsolutePath();
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        return directory;
    }

    private static String getSubscribedWorkspaceDirectory(Context ctx) {

        String workspaceDirectory = "";

        try {
            // This folder is shared by all workspaces and sits directly under the files directory,
            // not inside any workspace folder.
            File rootDir = new File(ctx.getFilesDir(), "SUBSCRIBEDWORSPACES");
            if (!rootDir.exists()) {
                if (false == rootDir.mkdir()) {
                    throw new Exception();
                }
            }
            workspaceDirectory = rootDir.getAbsolutePath();
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        return workspaceDirectory;
    }

    /**
     * Creates the folder if it is missing, throws FileNotFoundException if that fails, and
     * otherwise lists its entries.
     */
    private static File[] getFiles(String path) throws FileNotFoundException {

        File rootDir = new File(path);
        if (!rootDir.exists()) {
            if (false == rootDir.mkdir()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
        }

        return rootDir.listFiles();

    }

    /*  SAVING AND RETRIEVING MESSAGES  */

    public static String syncMessage(Context ctx, MessageVO message, Workspace workspace) throws Exception {

        // A status of exactly "DELETED" removes the stored copy. Any other status writes or
        // overwrites the copy, and then tells the server the message reached the device.
        if (message.getStatus().equals("DELETED")) {
            // Returns the deleted file's name, or null when no stored file matches the id.
            return deleteStoragedMessage(ctx, message.getId(), workspace);
        } else {
            // The name returned is the message id; an empty string means the write failed and was
            // only logged.
            String stored = storeMessage(ctx, message, workspace);
            RemoteAPI.notifyDelivered(ctx, message.getId(), workspace);
            return stored;
        }
    }

    public static String storeMessage(Context ctx, MessageVO message, Workspace workspace) {

        try {
            File rootDir = new File(getMessagesDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                // The directory getter returns an empty path on failure, and a File of that path
                // does not exist, so this turns that silent failure into the logged error below.
                throw new FileNotFoundException("Can't create inbox dir");
            }
            // Writing by id overwrites any earlier copy, so a message stored twice keeps only its
            // latest JSON.
            File file = new File(rootDir.getAbsolutePath()+"/"+message.getId());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(message.toJSON().getBytes());
            fos.close();

            // A limit of 0 or below, the default, turns pruning off and keeps every file.
            int maxNotifications = Preferences.getInstance(ctx).getInt("maxStoredNotifications", 0);
            if (0 < maxNotifications) {
                // Newest first, then drop the oldest until the limit is met
                LinkedList<File> files = new LinkedList<>(Arrays.asList(getFiles(rootDir.getAbsolutePath())));
                // lastModified is read once per file into a map, so the comparator sees fixed
                // values while the sort runs.
                final Map<File, Long> staticLastModifiedTimes = new HashMap<>();
                for (File f : files) staticLastModifiedTimes.put(f, f.lastModified());
                Collections.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return staticLastModifiedTimes.get(f2).compareTo(staticLastModifiedTimes.get(f1));
                    }
                });
                // Each pass removes the oldest remaining entry from the list whether or not its
                // delete works, so the loop ends once the list is down to the limit. With a limit
                // of 3 and 5 files, the two oldest are deleted.
                for (int retry = 0; maxNotifications < files.size(); ) {
                    if (files.pollLast().delete()) {
                        retry = 0;
                    } else {
                        error("Error Deleting file", new FileNotFoundException());
                        // A successful delete resets the counter, so pruning stops only after five
                        // failed deletes in a row.
                        if (5 == ++retry) break;
                    }
                }
            }

            // The id used as the file name, which getStoredMessage and deleteStoragedMessage look
            // up.
            return file.getName();
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        // Reached when any step above throws, including writing or pruning, after the error is
        // logged.
        return "";
    }

    public static List getStoredMessages(Context ctx, Workspace workspace) throws FileNotFoundException {

        // If the folder can't be created, the FileNotFoundException reaches the caller instead of
        // being turned into an empty list.
        File[] files = getFiles(getMessagesDirectory(ctx, workspace));
        ArrayList<MessageVO> messages = new ArrayList<>(files.length);

        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                // A zero-length file can't be parsed, so it is deleted and left out of the result.
                if (json.length() > 0) {
                    MessageVO message = MessageVO.fromJson(json);
                    messages.add(message);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                // A file that fails to read or parse is logged and skipped but kept on disk, so it
                // is retried on the next call.
                error("ERROR: " + e.getMessage(), e);
            }
        }

        return messages;
    }

    public static MessageVO getStoredMessage(Context ctx,  String fileName, Workspace workspace) {

        try {
            // The file name is the message id given by the caller.
            File file = new File(getMessagesDirectory(ctx, workspace)+"/"+fileName);
            String json = new String(readFile(file.getAbsolutePath()));
            return MessageVO.fromJson(json);
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }

        // Null means the file was missing, unreadable or not valid message JSON.
        return null;
    }

    public static String deleteStoragedMessage(Context ctx, String messageID, Workspace workspace) throws Exception {

        File[] files = getFiles(getMessagesDirectory(ctx, workspace));

        for (File file : files) {
            // The file is named by the message id, so only the file of exactly this id matches.
            if (file.getName().equals(messageID)){
                String tmp = file.getName();
                // A failed delete is thrown as a plain Exception with no message, which
                // syncMessage passes to its own caller.
                if (false == file.delete()) {
                    throw new Exception();
                }
                return tmp;
            }
        }

        return null;
    }

    public static void deleteStoragedMessages(Context ctx, Workspace workspace) throws FileNotFoundException {

        File[] files = getFiles(getMessagesDirectory(ctx, workspace));

        // The first failed delete ends the loop, so the files after it stay on disk and only that
        // failure is logged.
        try {
            for (File file : files) {
                if (false == file.delete()) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
    }

    /*  SAVING AND RETRIEVING GEOFENCES  */

    public static List getStoredGeofences(Context ctx, Workspace workspace) {

        File[] files = new File[0];
        try {
            // If the folder can't be created, files stays the empty array, so the result is an
            // empty list rather than an exception.
            files = getFiles(getGeofencesDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Reading follows the same rules as for messages: empty files are deleted and files that
        // fail to parse are logged and skipped.
        ArrayList<GeoFenceVO> geofences = new ArrayList<>(files.length);

        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    GeoFenceVO geofence = GeoFenceVO.fromJSON(json);
                    geofences.add(geofence);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }
        }

        return geofences;
    }

    public static void storeGeofences(Context ctx, List<GeoFenceVO> geofences, Workspace workspace) {

        // A null list leaves storage untouched, while an empty list keeps nothing, because the
        // deletion pass below then removes every stored geofence.
        if (null == geofences)
            return;

        try {
            File rootDir = new File(getGeofencesDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            // The listing is taken before the new files are written, so the deletion pass only
            // looks at files that existed before this call.
            File[] files = getFiles(getGeofencesDirectory(ctx, workspace));
            ArrayList<String> geofenceIDs = new ArrayList<>();

            // A failure while writing any geofence jumps to the outer catch, so later geofences
            // are not written and stale files are not removed.
            for (GeoFenceVO geofence : geofences) {
                geofenceIDs.add(geofence.getId());
                File file = new File(rootDir.getAbsolutePath()+"/"+geofence.getId());
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(geofence.toJSON().getBytes());
                fos.close();
            }

            try {
                for (File file : files) {
                    // A file whose name is not among the new ids is deleted. With {a, b} stored
                    // and {b, c} given, b and c are written and a is removed. The first failed
                    // delete stops the pass.
                    if (-1 == geofenceIDs.indexOf(file.getName()) && false == file.delete()) {
                        throw new Exception();
                    }
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
    }

    public static void storeGeofence(Context ctx, GeoFenceVO geofence, Workspace workspace) {

        try {
            File rootDir = new File(getGeofencesDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }

            // Writes or overwrites the one file for this id and leaves the other stored geofences
            // alone.
            File file = new File(rootDir.getAbsolutePath()+"/"+geofence.getId());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(geofence.toJSON().getBytes());
            fos.close();

        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
    }

    public static Boolean deleteStoredGeofence(Context ctx, String GeofenceID, Workspace workspace) {

        File[] files = new File[0];
        try {
            files = getFiles(getGeofencesDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        for (File file : files) {
            // The file name must equal the id. It returns false both when nothing matches and
            // when the delete fails.
            if (file.getName().equals(GeofenceID)){
                return file.delete();
            }
        }

        return false;
    }

    /*  SAVING AND RETRIEVING BEACONS  */

    public static List getStoredBeacons(Context ctx, Workspace workspace) {

        File[] files = new File[0];
        try {
            // As for geofences, a folder that can't be created yields an empty list.
            files = getFiles(getBeaconsDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ArrayList<BeaconVO> beacons = new ArrayList<>(files.length);

        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    BeaconVO beacon = BeaconVO.fromJson(json);
                    beacons.add(beacon);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }
        }

        return beacons;
    }

    public static void storeBeacons(Context ctx, List<BeaconVO> beacons, Workspace workspace) {

        if (null == beacons)
            return;

        try {
            File rootDir = new File(getBeaconsDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File[] files = getFiles(getBeaconsDirectory(ctx, workspace));
            ArrayList<String> beaconIDs = new ArrayList<>();

            for (BeaconVO beacon : beacons) {
                // Beacons are keyed by region id, so two beacons with the same region id share one
                // file and the last one written wins.
                beaconIDs.add(beacon.getRegionId());
                File file = new File(rootDir.getAbsolutePath()+"/"+beacon.getRegionId());
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(beacon.toJSON().getBytes());
                fos.close();
            }

            try {
                for (File file : files) {
                    // The same replace-the-set rule as for geofences: stored region ids missing
                    // from the new list are deleted.
                    if (-1 == beaconIDs.indexOf(file.getName()) && false == file.delete()) {
                        throw new Exception();
                    }
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
    }

    public static void storeBeacon(Context ctx, BeaconVO beacon, Workspace workspace) {

        try {
            File rootDir = new File(getBeaconsDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }

            // Writes or overwrites the file for this region id without touching other beacons.
            File file = new File(rootDir.getAbsolutePath()+"/"+beacon.getRegionId());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(beacon.toJSON().getBytes());
            fos.close();

        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
    }

    /**
     * Matches on the file name, so the id passed must be the region id used when storing.
     */
    public static Boolean deleteStoredBeacon(Context ctx, String BeaconID, Workspace workspace) {

        File[] files = new File[0];
        try {
            files = getFiles(getBeaconsDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        for (File file : files) {
            // The file name must equal the id. It returns false both when nothing matches and
            // when the delete fails.
            if (file.getName().equals(BeaconID)){
                return file.delete();
            }
        }

        return false;
    }

    public static List getStoredWifiBeacons(Context ctx, Workspace workspace, String beaconType) {

        File[] files = new File[0];
        try {
            // Reads from the folder for this beacon type only; other types and plain beacons are
            // not included.
            files = getFiles(getWifiBeaconsDirectory(ctx, workspace, beaconType));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        ArrayList<BeaconVO> beacons = new ArrayList<>(files.length);

        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    BeaconVO beacon = BeaconVO.fromJson(json);
                    beacons.add(beacon);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }
        }

        return beacons;
    }

    public static void storeWifiBeacons(Context ctx, List beacons, Workspace workspace, String beaconType) {

        if (null == beacons)
            return;

        try {
            File rootDir = new File(getWifiBeaconsDirectory(ctx, workspace, beaconType));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File[] files = getFiles(getWifiBeaconsDirectory(ctx, workspace, beaconType));
            ArrayList<String> beaconIDs = new ArrayList<>();

            // The raw list is cast to BeaconVO. A wrong element type throws ClassCastException,
            // which the outer catch logs, and the rest of the write and the deletion pass are
            // skipped.
            for (BeaconVO beacon : (List<BeaconVO>) beacons) {
                beaconIDs.add(beacon.getRegionId());
                File file = new File(rootDir.getAbsolutePath()+"/"+beacon.getRegionId());
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(beacon.toJSON().getBytes());
                fos.close();
            }

            try {
                for (File file : files) {
                    // The deletion pass is limited to this type's folder, so storing one type
                    // never removes files of another type.
                    if (-1 == beaconIDs.indexOf(file.getName()) && false == file.delete()) {
                        throw new Exception();
                    }
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
    }

    /*  SAVING AND RETRIEVING SUBSCRIPTIONS  */

    public static List getStoredSubscriptions(Context ctx, Workspace workspace) {

        File[] files = new File[0];
        try {
            // A folder that can't be created yields an empty list, as with geofences and beacons.
            files = getFiles(getSubscriptionsDirectory(ctx, workspace));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ArrayList<SubscriptionVO> subscriptions = new ArrayList<>(files.length);

        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    SubscriptionVO subscription = SubscriptionVO.fromJSON(json);
                    subscriptions.add(subscription);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }
        }

        return subscriptions;
    }

    public static void storeSubscriptions(Context ctx, List<SubscriptionVO> subscriptions, Workspace workspace) {

        if (null == subscriptions)
            return;

        try {
            File rootDir = new File(getSubscriptionsDirectory(ctx, workspace));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File[] files = getFiles(getSubscriptionsDirectory(ctx, workspace));
            ArrayList<String> subscriptionIDs = new ArrayList<>();

            for (SubscriptionVO subscription : subscriptions) {
                // Subscriptions are keyed by getSubId, which is both the file name and the id
                // checked in the deletion pass.
                subscriptionIDs.add(subscription.getSubId());
                File file = new File(rootDir.getAbsolutePath()+"/"+subscription.getSubId());
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(subscription.toJSON().getBytes());
                fos.close();
            }

            try {
                for (File file : files) {
                    // Stored subscriptions whose ids are not in the new list are deleted, and the
                    // pass stops at the first failed delete.
                    if (-1 == subscriptionIDs.indexOf(file.getName()) && false == file.delete()) {
                        throw new Exception();
                    }
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
    }

    /*  SAVING AND RETRIEVING WORKSPACES - SUBSCRIBED WORKSPACES LIST  */

    public static List<Workspace> getStoredWorkspaces(Context ctx) {

        File[] files = new File[0];
        try {
            // Workspaces are read from the shared folder, so no Workspace is needed to list them.
            files = getFiles(getSubscribedWorkspaceDirectory(ctx));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ArrayList<Workspace> workspaces = new ArrayList<>(files.length);

        for (File file : files) {
            try {
                String json = new String(readFile(file.getAbsolutePath()));
                if (json.length() > 0) {
                    Workspace workspace = Workspace.fromJSON(json);
                    // Each parsed workspace is synchronized with false before it is added; if that
                    // throws, the workspace is logged and left out of the result.
                    workspace.synchronize(ctx, false);
                    workspaces.add(workspace);
                } else {
                    file.delete();
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }
        }

        return workspaces;
    }

    public static void storeWorkspaces(Context ctx, List<Workspace> workspaces) {

        if (null == workspaces)
            return;

        try {
            File rootDir = new File(getSubscribedWorkspaceDirectory(ctx));
            if (!rootDir.exists()) {
                throw new FileNotFoundException("Can't create inbox dir");
            }
            File[] files = getFiles(getSubscribedWorkspaceDirectory(ctx));
            ArrayList<String> workspacesIDs = new ArrayList<>();

            for (Workspace workspace : workspaces) {
                // The file name is the same clientId that names the workspace's own data folder.
                workspacesIDs.add(workspace.clientId);
                File file = new File(rootDir.getAbsolutePath()+"/"+workspace.clientId);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(workspace.toJSON().getBytes());
                fos.close();
            }

            try {
                for (File file : files) {
                    // Removing a workspace's file here deletes only its entry in the shared list;
                    // its data folder with messages and other items stays on disk.
                    if (-1 == workspacesIDs.indexOf(file.getName()) && false == file.delete()) {
                        throw new Exception();
                    }
                }
            } catch (Exception e) {
                error("ERROR: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            error("ERROR: " + e.getMessage(), e);
        }
    }
}
