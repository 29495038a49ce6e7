/*
 * Stand-in for the SDK's REST backend: one HTTPS server (JDK com.sun.net.httpserver) on 127.0.0.1 with
 * in-memory state. It serves the REST, distribution-list, analytics-events and public-IP endpoints both SDK
 * generations call, checks their HMAC-SHA256 signatures and records what the devices report.
 * Host-side code for tests and example runs: JDK only.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Backend {
    private static final char[] PASS = "backend".toCharArray();
    private static KeyStore keyStore;

    // id -> {name, secret, callback}; an app's credentials are its default workspace
    private final Map<String, String[]> workspaces = new LinkedHashMap<>();
    // device id -> token, app, user, pending (number waiting for activation)
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Set<String>> joined = new HashMap<>();
    private final Map<String, Map<String, String>> messages = new LinkedHashMap<>();
    private final Map<String, String> messageDevice = new HashMap<>();
    private final Set<String> deletedReported = new HashSet<>();
    private final Map<String, List<Map<String, String>>> geofences = new HashMap<>();
    private final Map<String, List<Map<String, String>>> beacons = new HashMap<>();
    private final Map<String, Map<String, String>> lists = new HashMap<>();
    private final Map<String, Set<String>> listMembers = new HashMap<>();
    private final List<Map<String, String>> regionEvents = new ArrayList<>();
    private final List<Map<String, String>> locations = new ArrayList<>();
    private final List<Map<String, String>> responses = new ArrayList<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private int nextId;
    private HttpsServer server;
    private ExecutorService executor;

    public synchronized void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String restUrl() {
        return base() + "/rest/message/";
    }

    public String subscriptionsUrl() {
        return base() + "/subscriptions";
    }

    public String eventsUrl() {
        return base() + "/events/";
    }

    public String ipUrl() {
        return base() + "/ip";
    }

    private String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes HttpsURLConnection in this JVM trust the server's run-time certificate. */
    public static void trustServer() throws Exception {
        SSLContext ctx = sslContext();
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File dir = Files.createTempDirectory("backend").toFile();
            File file = new File(dir, "backend.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            if (p.waitFor() != 0)
                throw new IOException("keytool failed with exit code " + p.exitValue());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, PASS);
            }
            file.delete();
            dir.delete();
            keyStore = ks;
        }
        return keyStore;
    }

    //------------------------------ host side: seeding ------------------------------//

    public synchronized void addWorkspace(String id, String name, String secret, String callback) {
        workspaces.put(id, new String[]{name, secret, callback});
    }

    /** Queues a message (status SENT) for a device; returns its id. */
    public synchronized String queueMessage(String deviceId, String workspaceId, String title, String content) {
        String id = "msg" + (++nextId);
        messages.put(id, fields("id", id, "clientId", workspaceId, "title", title, "content", content,
                "status", "SENT"));
        messageDevice.put(id, deviceId);
        return id;
    }

    /** Adds or replaces a geofence; eventType ENTER, EXIT or ENTER-EXIT. */
    public synchronized void addGeofence(String workspaceId, String id, double lat, double lon, double radius,
                                         String eventType, String name) {
        put(geofences, workspaceId, fields("regionId", id, "name", name, "type", "GEOFENCE",
                "eventType", eventType, "msgTitle", "", "msgContent", "", "appName", "", "timezone", "",
                "update", String.valueOf(++nextId), "activated", "true", "clientId", workspaceId,
                "geoFenceId", id, "latitude", String.valueOf(lat), "longitude", String.valueOf(lon),
                "radius", String.valueOf(radius)));
    }

    /** Adds or replaces a beacon region; type BEACON (uuid/major/minor) or WIFI_BEACON (uuid = SSID, BSSID or IP). */
    public synchronized void addBeacon(String workspaceId, String regionId, String name, String type,
                                       String eventType, String uuid, String major, String minor,
                                       String manufacturer, String distanceString) {
        put(beacons, workspaceId, fields("regionId", regionId, "name", name, "type", type,
                "eventType", eventType, "msgTitle", "", "msgContent", "", "appName", "", "timezone", "",
                "update", String.valueOf(++nextId), "activated", "true", "uuid", uuid, "major", major,
                "minor", minor, "manufacturer", manufacturer, "distanceString", distanceString));
    }

    /** Removes a geofence or beacon region, as the platform's console does before it pushes DLT_REGION / DLT_BEACON. */
    public synchronized void removeRegion(String workspaceId, String regionId) {
        for (Map<String, List<Map<String, String>>> store : Arrays.asList(geofences, beacons)) {
            store.getOrDefault(workspaceId, new ArrayList<>()).removeIf(r -> r.get("regionId").equals(regionId));
        }
    }

    public synchronized void addDistributionList(String workspaceId, String id, String name) {
        lists.computeIfAbsent(workspaceId, k -> new LinkedHashMap<>()).put(id, name);
    }

    private static void put(Map<String, List<Map<String, String>>> store, String ws, Map<String, String> row) {
        List<Map<String, String>> rows = store.computeIfAbsent(ws, k -> new ArrayList<>());
        rows.removeIf(r -> r.get("regionId").equals(row.get("regionId")));
        rows.add(row);
    }

    //------------------------------ host side: read-back ------------------------------//

    /** The code issued for a number by registerUser with validation (null if none). */
    public synchronized String activationCode(String phone) {
        return codes.get(phone);
    }

    /** device id -> push token. */
    public synchronized Map<String, String> tokens() {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> e : devices.entrySet())
            if (e.getValue().containsKey("token")) out.put(e.getKey(), e.getValue().get("token"));
        return out;
    }

    /** The registered (activated) user of a device, or null. */
    public synchronized String user(String deviceId) {
        Map<String, String> d = devices.get(deviceId);
        return d == null ? null : d.get("user");
    }

    public synchronized Set<String> joined(String user) {
        return new HashSet<>(joinedOf(user));
    }

    public synchronized String messageStatus(String messageId) {
        Map<String, String> m = messages.get(messageId);
        return m == null ? null : m.get("status");
    }

    public synchronized Set<String> listSubscribers(String workspaceId, String listId) {
        return new HashSet<>(members(workspaceId, listId));
    }

    /** Rows: fenceId, deviceId, status, time, latitude, longitude, type, app, workspace. */
    public synchronized List<Map<String, String>> regionEvents() {
        return new ArrayList<>(regionEvents);
    }

    /** Rows: service (sendLocation|sendUserLocation), action, user (sendLocation only), time, latitude, longitude, workspace. */
    public synchronized List<Map<String, String>> locations() {
        return new ArrayList<>(locations);
    }

    /** Rows: text (decoded), user, app, workspace. */
    public synchronized List<Map<String, String>> responses() {
        return new ArrayList<>(responses);
    }

    /** Rows: every query parameter of the events URL, decoded. */
    public synchronized List<Map<String, String>> events() {
        return new ArrayList<>(events);
    }

    //------------------------------ HTTP ------------------------------//

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            body = answer(ex.getRequestURI(), ex.getRemoteAddress());
            if (body == null) {
                code = 403;
                body = ack(false);
            }
        } catch (NoSuchElementException e) {
            code = 404;
            body = "";
        } catch (RuntimeException | UnsupportedEncodingException e) {
            code = 400;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The answer body; null refuses the request (bad signature). */
    private synchronized String answer(URI uri, InetSocketAddress remote) throws UnsupportedEncodingException {
        String path = uri.getRawPath();
        if (path.equals("/ip"))
            return remote.getAddress().getHostAddress() + "\n";
        if (path.equals("/events/")) {
            events.add(query(uri.getRawQuery()));
            return ack(true);
        }
        String[] p = path.split("/", -1);
        for (int i = 0; i < p.length; i++)
            p[i] = URI.create("/" + p[i]).getPath().substring(1);
        if (path.startsWith("/subscriptions/"))
            return distributionLists(p);
        if (!path.startsWith("/rest/message/"))
            throw new NoSuchElementException();
        // p = "", rest, message, SERVICE, U..., signature; the signing id is always U's next-to-last segment
        List<String> u = Arrays.asList(p).subList(4, p.length - 1);
        String[] ws = workspaces.get(u.get(u.size() - 2));
        if (ws == null || !sign(String.join("/", u), ws[1]).equals(p[p.length - 1]))
            return null;
        return rest(p[3], u);
    }

    private String rest(String service, List<String> u) {
        switch (service) {
            case "androidReg":
                device(u.get(0)).put("app", u.get(1));
                device(u.get(0)).put("token", u.get(2));
                return ack(true);
            case "registerPhone":
                return register(u.get(0), u.get(3), true);
            case "registerUser":
                return register(u.get(0), u.get(3), Boolean.parseBoolean(u.get(4)));
            case "activatePhone": {
                Map<String, String> d = device(u.get(0));
                String phone = d.get("pending");
                boolean ok = phone != null && u.get(3).equals(codes.get(phone));
                if (ok)
                    d.put("user", d.remove("pending"));
                return ack(ok);
            }
            case "removeAppUser":
                device(u.get(0)).remove("user");
                return ack(true);
            case "getWorkspaces":
                return workspaceList(u.get(2));
            case "joinWorkspace":
                if (u.get(2).isEmpty())
                    return ack(false);
                joinedOf(u.get(2)).add(u.get(3));
                return ack(true);
            case "detachWorkspace":
                joinedOf(u.get(2)).remove(u.get(3));
                return ack(true);
            case "getMessage": {
                Map<String, String> m = message(u.get(0), u.get(1));
                if (m == null)
                    throw new NoSuchElementException();
                return xml("message", m);
            }
            case "updateMsgStatus":
            case "updateMessageStatus": {
                Map<String, String> m = message(u.get(0), u.get(2));
                if (m != null) {
                    m.put("status", u.get(1));
                    deletedReported.remove(u.get(0));
                }
                return ack(m != null);
            }
            case "getPendingMessages":
                return pending(u.get(0));
            case "getGeoFences":
                return xml("geoFences", "geoFence", geofences.get(u.get(1)), null);
            case "getBeacons":
                return xml("BeaconRegions", "beacon", beacons.get(u.get(1)), null);
            case "getBeaconList":
                return xml("BeaconRegions", "beacon", beacons.get(u.get(3)), "WIFI_BEACON");
            case "notifyRegionEvent":
                regionEvents.add(fields("fenceId", u.get(0), "deviceId", u.get(1), "status", u.get(2),
                        "time", u.get(3), "latitude", u.get(4), "longitude", u.get(5), "type", u.get(6),
                        "app", u.get(7), "workspace", u.get(9)));
                return ack(true);
            case "sendLocation":
                locations.add(fields("service", service, "action", u.get(0), "user", u.get(1), "time", u.get(2),
                        "latitude", u.get(3), "longitude", u.get(4), "workspace", u.get(6)));
                return ack(true);
            case "sendUserLocation":
                locations.add(fields("service", service, "action", u.get(0), "time", u.get(1),
                        "latitude", u.get(2), "longitude", u.get(3), "workspace", u.get(4)));
                return ack(true);
            case "sendResponse": {
                String b64 = u.get(0).replace('-', '+').replace('_', '/').replace('*', '=');
                String text = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
                responses.add(fields("text", text, "user", u.get(1), "app", u.get(2), "workspace", u.get(4)));
                return ack(true);
            }
            default:
                throw new NoSuchElementException();
        }
    }

    private String register(String deviceId, String user, boolean validation) {
        if (validation) {
            codes.put(user, UUID.randomUUID().toString());
            device(deviceId).put("pending", user);
        } else {
            device(deviceId).put("user", user);
        }
        return ack(true);
    }

    private String workspaceList(String query) {
        boolean onlyJoined = query.startsWith("subscribed=true&");
        Set<String> mine = joinedOf(query.substring(query.indexOf("userid=") + 7));
        StringBuilder sb = new StringBuilder("<workspaces>");
        for (Map.Entry<String, String[]> e : workspaces.entrySet()) {
            boolean sub = mine.contains(e.getKey());
            String[] w = e.getValue();
            if (sub || !onlyJoined)
                sb.append(xml("workspace", fields("clientId", e.getKey(), "name", w[0], "publicKey", w[1],
                        "callbackUrl", w[2], "subscribed", String.valueOf(sub))));
        }
        return sb.append("</workspaces>").toString();
    }

    /** The device's messages it has not acknowledged (SENT); a DELETED one is listed once so the device drops its copy. */
    private String pending(String deviceId) {
        StringBuilder sb = new StringBuilder("<messages>");
        for (Map<String, String> m : messages.values()) {
            String id = m.get("id"), status = m.get("status");
            if (deviceId.equals(messageDevice.get(id))
                    && (status.equals("SENT") || status.equals("DELETED") && deletedReported.add(id)))
                sb.append(xml("message", m));
        }
        return sb.append("</messages>").toString();
    }

    /** p = "", subscriptions, SERVICE, instanceId, listId|mdemo, phone, ws.secret, signature keyed with ws.id. */
    private String distributionLists(String[] p) {
        if (p.length != 8)
            throw new IllegalArgumentException();
        String id = null;
        for (Map.Entry<String, String[]> e : workspaces.entrySet())
            if (e.getValue()[1].equals(p[6]))
                id = e.getKey();
        if (id == null || !sign(p[3] + "/" + p[4] + "/" + p[5], id).equals(p[7]))
            return null;
        Map<String, String> wsLists = lists.computeIfAbsent(id, k -> new LinkedHashMap<>());
        switch (p[2]) {
            case "getDistributionList": {
                StringBuilder sb = new StringBuilder("<subscriptions>");
                for (Map.Entry<String, String> l : wsLists.entrySet())
                    sb.append(xml("subscription", fields("subId", l.getKey(), "name", l.getValue(),
                            "description", "", "subscribed", String.valueOf(members(id, l.getKey()).contains(p[5])))));
                return sb.append("</subscriptions>").toString();
            }
            case "addUserDistributionList":
            case "removeUserDistributionList":
                if (!wsLists.containsKey(p[4]))
                    return ack(false);
                if (p[2].startsWith("add"))
                    members(id, p[4]).add(p[5]);
                else
                    members(id, p[4]).remove(p[5]);
                return ack(true);
            default:
                throw new NoSuchElementException();
        }
    }

    //------------------------------ helpers ------------------------------//

    private Map<String, String> device(String id) {
        return devices.computeIfAbsent(id, k -> new HashMap<>());
    }

    private Set<String> joinedOf(String user) {
        return joined.computeIfAbsent(user, k -> new HashSet<>());
    }

    private Set<String> members(String workspaceId, String listId) {
        return listMembers.computeIfAbsent(workspaceId + "/" + listId, k -> new HashSet<>());
    }

    private Map<String, String> message(String id, String workspaceId) {
        Map<String, String> m = messages.get(id);
        return m != null && m.get("clientId").equals(workspaceId) ? m : null;
    }

    private static String sign(String unsigned, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> row = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                row.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return row;
    }

    private static Map<String, String> fields(String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            row.put(kv[i], kv[i + 1]);
        return row;
    }

    private static String ack(boolean ok) {
        return "<response><status>" + ok + "</status></response>";
    }

    private static String xml(String root, String entry, List<Map<String, String>> rows, String typePrefix) {
        StringBuilder sb = new StringBuilder("<" + root + ">");
        if (rows != null)
            for (Map<String, String> r : rows)
                if (typePrefix == null || r.get("type").startsWith(typePrefix))
                    sb.append(xml(entry, r));
        return sb.append("</").append(root).append(">").toString();
    }

    private static String xml(String tag, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        for (Map.Entry<String, String> f : fields.entrySet())
            sb.append('<').append(f.getKey()).append('>').append(escape(f.getValue()))
                    .append("</").append(f.getKey()).append('>');
        return sb.append("</").append(tag).append('>').toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
