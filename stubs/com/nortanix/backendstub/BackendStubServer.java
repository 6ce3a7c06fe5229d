package com.nortanix.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST backend, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver for the calls the app makes (backend/interfaces). It keeps what it
 * receives in memory and answers from that. Users are those of the Firebase stand-in: its token
 * "fbstub." + base64url(uid|phone) signs in at users/sign_in, and later calls are recognised by
 * the "Authorization: Bearer" token BackendRestAdapter sends.
 *
 * Run: java ... com.nortanix.backendstub.BackendStubServer PORT; tests: start(0).
 */
public class BackendStubServer {

    private static final String TOKEN_PREFIX = "fbstub.";
    private static final Pattern REPORTS = Pattern.compile("/my/care_receivers/([^/]+)/reports");
    /** Posted paths that are stored and answered back, with the id each body must carry. */
    private static final Map<String, String> ID_FIELDS = new HashMap<>();
    static {
        ID_FIELDS.put("/api/v1/events", "watch_id");
        ID_FIELDS.put("/api/v1/fall_detection", "watch_id");
        ID_FIELDS.put("/high_hr_check", "watch_id");
        ID_FIELDS.put("/hr_stress_check", "watch_id");
        ID_FIELDS.put("/api/v1/gateway_hc", "gateway_id");
    }

    private final HttpServer server;
    /** token -> user id; user id -> time zone sent at sign-in. */
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> timeZones = new HashMap<>();
    /** user id -> reading type (hr, steps, cal, rest...) -> {absolute time ms, value}. */
    private final Map<String, Map<String, List<double[]>>> readings = new HashMap<>();
    /** path -> bodies received (the query for GET message_count). */
    private final Map<String, List<String>> stored = new HashMap<>();
    /** watch MAC -> gateway -> {latest RSSI, report sequence number}. */
    private final Map<String, Map<String, long[]>> rssi = new HashMap<>();
    private long reportCount;

    private BackendStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on this machine; port 0 takes a free one. */
    public static BackendStubServer start(int port) throws IOException {
        return new BackendStubServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in listening on " + start(Integer.parseInt(args[0])).baseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies stored for a path, e.g. "/api/v1/events" (for message_count: the queries). */
    public synchronized List<String> stored(String path) {
        List<String> bodies = stored.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<>(bodies);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : users.get(authorization.replaceFirst("^Bearer ", ""));
        int status = 200;
        String answer = "";
        Matcher reports = REPORTS.matcher(path);
        try {
            if (method.equals("POST") && path.equals("/users/sign_in")) {
                JsonObject model = JsonParser.parseString(body).getAsJsonObject();
                String token = string(model, "firebase_token_id");
                String userId = userOf(token);
                if (userId == null) {
                    status = 401;
                } else {
                    users.put(token, userId);
                    if (string(model, "time_zone") != null) timeZones.put(userId, string(model, "time_zone"));
                }
            } else if (method.equals("GET") && path.equals("/my/caregiver_profile")) {
                if (user == null) {
                    status = 401;
                } else {
                    JsonObject profile = new JsonObject();
                    profile.addProperty("id", user);
                    // A number, as the app reads it (CaregiverModel, Preferences.TIME_ZONE): the
                    // UTC offset in minutes, now, of the zone sent at sign-in.
                    profile.addProperty("time_zone", zoneOf(user).getRules().getOffset(Instant.now()).getTotalSeconds() / 60);
                    answer = profile.toString();
                }
            } else if (method.equals("POST") && ID_FIELDS.containsKey(path)) {
                JsonObject message = JsonParser.parseString(body).getAsJsonObject();
                // Events carry the watch id in their "event" object.
                JsonObject holder = message.has("event") ? message.getAsJsonObject("event") : message;
                String id = string(holder, ID_FIELDS.get(path));
                if (id == null || id.isEmpty()) {
                    status = 400;
                } else {
                    store(path, body);
                    answer = body;
                }
            } else if (method.equals("POST") && path.equals("/raw_messages")) {
                if (user == null) {
                    status = 401;
                } else {
                    for (JsonElement message : JsonParser.parseString(body).getAsJsonArray()) {
                        addReadings(user, message.getAsJsonObject());
                    }
                    store(path, body);
                    answer = "{}";
                }
            } else if (method.equals("GET") && path.startsWith("/api/v1/message_count/")) {
                store(path, exchange.getRequestURI().getQuery());
            } else if (method.equals("POST") && path.equals("/report")) {
                String gateway = exchange.getRequestHeaders().getFirst("X-Gateway-Id");
                if (gateway == null || gateway.isEmpty()) {
                    status = 400;
                } else {
                    store(path, body);
                    answer = report(gateway, JsonParser.parseString(body).getAsJsonObject()).toString();
                }
            } else if (method.equals("GET") && reports.matches()) {
                if (user == null) {
                    status = 401;
                } else {
                    answer = weeklySummary(reports.group(1)).toString();
                }
            } else {
                status = 404;
            }
        } catch (RuntimeException e) {
            // Malformed JSON, or a value of the wrong type.
            status = 400;
            answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(method + " " + path + " " + status);
    }

    /** The user id a Firebase stand-in token names, or null for anything else. */
    static String userOf(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX)) return null;
        try {
            String[] parts = new String(Base64.getUrlDecoder().decode(token.substring(TOKEN_PREFIX.length())),
                    StandardCharsets.UTF_8).split("\\|", -1);
            return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty() ? parts[0] : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private ZoneId zoneOf(String user) {
        String zone = timeZones.get(user);
        try {
            return zone == null ? ZoneId.systemDefault() : ZoneId.of(zone);
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Keeps the band readings of one raw message: its data holds "microsoftBandData", the JSON
     * text of SensorBatcher's arrays, where each type X has values "X" and times "XTimes" (offsets
     * from the message's ts).
     */
    private void addReadings(String user, JsonObject message) {
        long ts = message.get("ts").getAsLong();
        JsonObject data = JsonParser.parseString(message.get("data").getAsString()).getAsJsonObject();
        if (!data.has("microsoftBandData")) return;
        JsonObject band = JsonParser.parseString(data.get("microsoftBandData").getAsString()).getAsJsonObject();
        if (!readings.containsKey(user)) readings.put(user, new HashMap<String, List<double[]>>());
        Map<String, List<double[]>> byType = readings.get(user);
        for (Map.Entry<String, JsonElement> entry : band.entrySet()) {
            if (!entry.getKey().endsWith("Times")) continue;
            String type = entry.getKey().substring(0, entry.getKey().length() - "Times".length());
            JsonArray times = entry.getValue().getAsJsonArray();
            JsonArray values = band.has(type) ? band.getAsJsonArray(type) : null;
            if (!byType.containsKey(type)) byType.put(type, new ArrayList<double[]>());
            for (int i = 0; i < times.size(); i++) {
                byType.get(type).add(new double[]{ts + times.get(i).getAsLong(),
                        values == null ? 0 : values.get(i).getAsDouble()});
            }
        }
    }

    /**
     * Keeps this gateway's latest RSSI per watch (an RSSI of 0 is no reading) and answers the
     * watches whose strongest latest RSSI is this gateway's; on a tie, the latest report wins.
     */
    private JsonArray report(String gateway, JsonObject report) {
        reportCount++;
        for (String list : new String[]{"visible", "connected"}) {
            if (!report.has(list)) continue;
            for (JsonElement element : report.getAsJsonArray(list)) {
                JsonObject entry = element.getAsJsonObject();
                int level = entry.get("rssi").getAsInt();
                if (level >= 0) continue;
                String mac = entry.get("mac").getAsString().replace(":", "");
                if (!rssi.containsKey(mac)) rssi.put(mac, new HashMap<String, long[]>());
                rssi.get(mac).put(gateway, new long[]{level, reportCount});
            }
        }
        JsonArray connect = new JsonArray();
        for (Map.Entry<String, Map<String, long[]>> watch : rssi.entrySet()) {
            String best = null;
            long[] bestLevel = null;
            for (Map.Entry<String, long[]> reading : watch.getValue().entrySet()) {
                long[] level = reading.getValue();
                if (bestLevel == null || level[0] > bestLevel[0] || (level[0] == bestLevel[0] && level[1] > bestLevel[1])) {
                    best = reading.getKey();
                    bestLevel = level;
                }
            }
            if (gateway.equals(best)) connect.add(watch.getKey());
        }
        return connect;
    }

    /**
     * One summary per day of the 7 before today in the user's time zone (the days the app's charts
     * show), from the user's stored readings; empty when none were stored.
     */
    private JsonArray weeklySummary(String user) {
        JsonArray summaries = new JsonArray();
        Map<String, List<double[]>> byType = readings.get(user);
        if (byType == null || byType.isEmpty()) return summaries;
        ZoneId zone = zoneOf(user);
        LocalDate today = LocalDate.now(zone);
        for (int i = 1; i <= 7; i++) {
            LocalDate day = today.minusDays(i);
            long start = day.atStartOfDay(zone).toInstant().toEpochMilli();
            long end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
            double hrSum = 0;
            int hrCount = 0;
            long steps = 0;
            long calories = 0;
            Set<Long> minutes = new HashSet<>();
            for (Map.Entry<String, List<double[]>> type : byType.entrySet()) {
                for (double[] reading : type.getValue()) {
                    if (reading[0] < start || reading[0] >= end) continue;
                    minutes.add((long) reading[0] / 60000);
                    if (type.getKey().equals("hr")) {
                        hrSum += reading[1];
                        hrCount++;
                    } else if (type.getKey().equals("steps")) {
                        // The band counts steps and calories up through the day: keep the highest.
                        steps = Math.max(steps, (long) reading[1]);
                    } else if (type.getKey().equals("cal")) {
                        calories = Math.max(calories, (long) reading[1]);
                    }
                }
            }
            JsonObject summary = new JsonObject();
            summary.addProperty("date", day.toString());
            summary.addProperty("hr", hrCount == 0 ? 0 : hrSum / hrCount);
            summary.addProperty("steps", steps);
            summary.addProperty("calories", calories);
            summary.addProperty("sleep_time_hours", restMillis(byType.get("rest"), start, end) / 3600000.0);
            summary.addProperty("band_wearing", minutes.size() / ((end - start) / 60000.0));
            summaries.add(summary);
        }
        return summaries;
    }

    /**
     * Time in [start, end) spent resting: from each rest reading of 1 to the next rest reading
     * (or now, for the last one).
     */
    private static long restMillis(List<double[]> rest, long start, long end) {
        if (rest == null) return 0;
        List<double[]> sorted = new ArrayList<>(rest);
        sorted.sort((a, b) -> Double.compare(a[0], b[0]));
        long total = 0;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i)[1] != 1) continue;
            long from = Math.max(start, (long) sorted.get(i)[0]);
            long to = Math.min(end, i + 1 < sorted.size() ? (long) sorted.get(i + 1)[0] : System.currentTimeMillis());
            if (to > from) total += to - from;
        }
        return total;
    }

    private void store(String path, String body) {
        if (!stored.containsKey(path)) stored.put(path, new ArrayList<String>());
        stored.get(path).add(body);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
