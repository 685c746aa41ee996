// Stand-in for the Loop API and the Loggly bulk log endpoint, which can't be had here: a small
// HTTPS server on 127.0.0.1 (a free port) that does their work for one app and one Loggly token.
// Its certificate chain (server.p12; the test JVM trusts truststore.p12's root) was made once by
// make-keys.sh in this folder. Tests and the example may read what it stored.
package loopservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInLoopService {

    /** One registered user and what the service holds for it. */
    public static class User {
        public final String userId = UUID.randomUUID().toString();
        public final String deviceId = UUID.randomUUID().toString();
        public volatile String token;
        public final List<JSONObject> signals = new CopyOnWriteArrayList<>();
    }

    private static final String[] SIGNAL_FIELDS = { "name", "namespace", "method", "createdAt", "data" };
    private static final Map<String, String> PROFILE_SOURCES = Map.of(
            "trips", "/trip/update",
            "trips/drives", "/trip/drive/update",
            "locations/places", "/location/place/update",
            "locations/pointsofinterest", "/location/place/update");
    private static final Pattern USER_PATH = Pattern.compile("^/v2\\.0/app/([^/]+)/user/([^/]+)/(signal|locale|profile/(.+))$");
    private static final Pattern APP_PATH = Pattern.compile("^/v2\\.0/app/([^/]+)/(user|login)$");
    private static final Pattern BULK_PATH = Pattern.compile("^/bulk/([^/]+)/tag/([^/]+)$");

    private final String appId;
    private final String appToken;
    private final String logToken;
    private final HttpsServer server;
    /** Users by userId. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Each line that the bulk log endpoint took. */
    public final List<String> logLines = new CopyOnWriteArrayList<>();
    /** Signal uploads with a larger body get 413. */
    public volatile int maxSignalBodyBytes = 1 << 20;

    public StandInLoopService(String appId, String appToken, String logToken) throws Exception {
        this.appId = appId;
        this.appToken = appToken;
        this.logToken = logToken;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream("stubs/loopservice/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public User user(String userId) {
        return users.get(userId);
    }

    /** The stored signals of all users with the given name. */
    public List<JSONObject> signalsNamed(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (User user : users.values()) {
            for (JSONObject signal : user.signals) {
                if (name.equals(signal.optString("name"))) found.add(signal);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher m;
            if ((m = BULK_PATH.matcher(path)).matches() && method.equals("POST")) {
                if (!m.group(1).equals(logToken)) { send(exchange, 403, null); return; }
                // The tag in the path (group 2) is ignored here, and each non-empty line is stored
                // as it came, whereas Loggly attaches that tag to the events it takes in.
                for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                    if (!line.isEmpty()) logLines.add(line);
                }
                send(exchange, 200, "{\"response\":\"ok\"}");
            } else if ((m = APP_PATH.matcher(path)).matches() && m.group(1).equals(appId)) {
                if (!bearer(exchange).equals(appToken)) { send(exchange, 401, null); return; }
                appRequest(exchange, method, m.group(2), body);
            } else if ((m = USER_PATH.matcher(path)).matches() && m.group(1).equals(appId)) {
                User user = user(m.group(2));
                if (user == null || user.token == null || !bearer(exchange).equals(user.token)) {
                    send(exchange, 401, null);
                    return;
                }
                if (m.group(3).equals("signal") && method.equals("POST")) {
                    postSignals(exchange, user, body);
                } else if (m.group(3).equals("locale") && method.equals("GET")) {
                    getLocale(exchange, query(exchange));
                } else if (m.group(4) != null && method.equals("GET")) {
                    getProfile(exchange, user, m.group(4), query(exchange));
                } else {
                    send(exchange, 404, null);
                }
            } else {
                send(exchange, 404, null);
            }
        } catch (Exception ex) {
            send(exchange, 400, JSONObject.quote(String.valueOf(ex.getMessage())));
        }
    }

    private void appRequest(HttpExchange exchange, String method, String what, byte[] body) throws Exception {
        if (what.equals("user") && method.equals("POST")) {
            User user = new User();
            users.put(user.userId, user);
            send(exchange, 201, new JSONObject().put("userId", user.userId).put("deviceId", user.deviceId).toString());
            return;
        }
        String userId = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("userId");
        User user = user(userId);
        if (user == null) {
            send(exchange, 404, null);
        } else if (what.equals("login") && method.equals("POST")) {
            user.token = UUID.randomUUID().toString();
            send(exchange, 200, new JSONObject().put("token", user.token).toString());
        } else if (what.equals("user") && method.equals("DELETE")) {
            users.remove(userId);
            send(exchange, 204, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private void postSignals(HttpExchange exchange, User user, byte[] body) throws Exception {
        if (body.length > maxSignalBodyBytes) { send(exchange, 413, null); return; }
        JSONArray signals = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("signals");
        JSONArray invalid = new JSONArray();
        for (int i = 0; i < signals.length(); i++) {
            JSONObject signal = signals.getJSONObject(i);
            for (String field : SIGNAL_FIELDS) {
                if (signal.isNull(field)) invalid.put("signals." + i + "." + field);
            }
        }
        if (invalid.length() > 0) {
            send(exchange, 400, new JSONObject().put("validation", new JSONObject().put("keys", invalid)).toString());
            return;
        }
        for (int i = 0; i < signals.length(); i++) {
            user.signals.add(signals.getJSONObject(i));
        }
        send(exchange, 201, new JSONObject().put("createdCount", signals.length()).toString());
    }

    /**
     * The items of a profile path: the data of the user's item signals, newest per entityId, with
     * updatedAt kept as the service's own UTC form.
     */
    private void getProfile(HttpExchange exchange, User user, String profilePath, Map<String, String> query) throws Exception {
        String filter = query.getOrDefault("$filter", "");
        Matcher methodEq = Pattern.compile("method eq '([^']*)'").matcher(filter);
        String method = methodEq.find() ? methodEq.group(1) : null;
        Matcher updatedGt = Pattern.compile("updatedAt gt (\\S+)").matcher(filter);
        Instant after = updatedGt.find() ? Instant.parse(updatedGt.group(1)) : null;

        Map<String, JSONObject> items = new LinkedHashMap<>();
        if (profilePath.equals("test")) {
            int count = 0;
            String last = null;
            for (JSONObject signal : user.signals) {
                if ("/test".equals(signal.optString("name"))) {
                    count++;
                    last = serviceTime(signal.getString("createdAt"));
                }
            }
            if (count > 0) {
                items.put("test", new JSONObject().put("entityId", "test-" + user.userId)
                        .put("score", count).put("updatedAt", last));
            }
        } else {
            String source = PROFILE_SOURCES.get(profilePath);
            if (source == null) { send(exchange, 404, null); return; }
            for (JSONObject signal : user.signals) {
                if (!source.equals(signal.optString("name"))) continue;
                if (method != null && !method.equals(signal.optString("method"))) continue;
                JSONObject data = new JSONObject(signal.getJSONObject("data").toString());
                if (data.has("updatedAt")) data.put("updatedAt", serviceTime(data.getString("updatedAt")));
                items.remove(data.optString("entityId"));
                items.put(data.optString("entityId"), data);
            }
        }
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : items.values()) {
            if (after == null || (item.has("updatedAt") && Instant.parse(item.getString("updatedAt")).isAfter(after))) {
                result.add(item);
            }
        }
        String orderBy = query.get("$orderby");
        if (orderBy != null && orderBy.startsWith("updatedAt")) {
            Comparator<JSONObject> byUpdatedAt = Comparator.comparing(o -> o.optString("updatedAt"));
            result.sort(orderBy.endsWith("desc") ? byUpdatedAt.reversed() : byUpdatedAt);
        }
        if (result.isEmpty()) { send(exchange, 204, null); return; }
        send(exchange, 200, new JSONArray(result).toString());
    }

    /**
     * A reverse geocoder can't be had here: the locale names the grid cell of the coordinates
     * given, so different points give different locales.
     */
    private void getLocale(HttpExchange exchange, Map<String, String> query) throws Exception {
        if (!query.containsKey("latDegrees") || !query.containsKey("longDegrees")) { send(exchange, 400, null); return; }
        double lat = Double.parseDouble(query.get("latDegrees"));
        double lon = Double.parseDouble(query.get("longDegrees"));
        String cell = String.format(java.util.Locale.US, "%.1f,%.1f", lat, lon);
        // Unlike a real reverse geocoder, which names the actual place, this always answers with
        // country "United States". Region depends only on whether latitude is at least 37, and
        // county only on whether longitude is below -100. For latDegrees=40.71 and
        // longDegrees=-74.01 it gives region "North", county "East county" and locality "Locality
        // 40.7,-74.0".
        send(exchange, 200, new JSONObject()
                .put("country", "United States")
                .put("region", lat >= 37 ? "North" : "South")
                .put("county", (lon < -100 ? "West" : "East") + " county")
                .put("locality", "Locality " + cell)
                .put("neighbourhood", "Neighbourhood " + cell).toString());
    }

    private static final java.time.format.DateTimeFormatter SERVICE_TIME =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);

    /** The SDK writes "+hh:mm" offsets; the service keeps UTC times with milliseconds and "Z". */
    private static String serviceTime(String sdkDate) {
        return SERVICE_TIME.format(java.time.OffsetDateTime.parse(sdkDate));
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        }
        exchange.close();
    }
}
