/*
 * Stand-in for the GMS fleet server (device type 8: the user adds the server by IP, HTTP port and
 * stream port; every vehicle of the server becomes a row). It listens on 127.0.0.8 and keeps
 * users, vehicles (with their 17 DVR settings), events, GPS points, recordings and the talk audio
 * it receives. This file holds the state and the HTTP side (GetGMS_Datas, EventListView,
 * PlayBackVideoActivity); GmsCommand serves VCP and the 3GAP relay lookup on SPORT, GmsRelay the
 * relay streams.
 *
 * HTTP, the same paths on HPORT 80, on the "http" and "streaming" ports that /gkserver/protocol
 * names and on https 443 (target/stubs-tls.p12). Passwords come as the upper-case SHA-256 hex of
 * the password; a wrong one gets 401 with an empty body.
 *   GET  /gkserver/protocol                        {"http","streaming","appcommand"} ports
 *   GET  /web.cgi?type=alllist|device&user&password[&deviceid]   vehicles: deviceid, chmask,
 *        vehicleid, status ("1" online), gps (RMC of the last point)
 *   GET  /web.cgi?type=repbmp4ask|repbmp4get&user&password&deviceid&ch(1-based)&spbtime&duration
 *        ask: a page with "DOWNLOAD OK" when a recording holds spbtime, else "BACKUP FAIL";
 *        get: that recording as an MP4 attachment
 *   POST /gkevent/eventquery  username, password, [afterDate], [beforeDate] (yyyy-MM-dd, whole
 *        days in [timeZone] "+hhmm", else UTC), desc  -> events, eventtime in UTC
 *   POST /api/gps  username, password, [deviceid], [start], [end] (epoch s) -> [{lat,lng,dir}]
 *   POST /gkserver/mdvrsetting  username, password, deviceid -> the vehicle's settings (strings);
 *   PUT  the same with changed keys -> stored, {"message":"success"}
 *   POST /gkserver/userlist  username, password -> [{username, permission}]
 *   POST /api/recordlist  username, password, [deviceid] -> {"recordlist":[{ch,start,end}]}
 *        (ch 1-based, times yyyy-MM-ddTHH:mm:ssZ)
 *   GET  /gkevent/footage/[DN_]Event_PB_<c>.mp4?u&p&s(event serialno)&c   the event's clip when
 *        the event has download != 0
 *   GET  /dlplayback/<deviceid>@<ch>/<seconds>/<yyyy-MM-ddTHH:mm:ss+hh:mm>/<user>/<sha>   a page
 *        whose script hands the recording to the browser as a Blob of type
 *        application/octet-binary, through a download link
 *
 * Recordings play a clip of stubs/media (gms_clip.h264 + gms_clip.ulaw, 10 frames a second, one
 * key frame a second; gms_clip.mp4 for downloads) from their start, looped.
 */
package stubs.gms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GmsServer {
    public static final String IP = "127.0.0.8";
    public static final int HPORT = 80;
    public static final int HTTP_PORT = 8081;
    public static final int STREAM_PORT = 8082;
    public static final int HTTPS_PORT = 443;
    public static final int SPORT = 24680;
    public static final int APPCOMMAND_PORT = 24681;
    public static final int RELAY_PORT = 24682;

    static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    static final class User {
        String password, permission;
    }

    static final class Vehicle {
        String deviceid, vehicleid, chmask;
        boolean online;
        final Map<String, String> settings = new LinkedHashMap<>();
    }

    static final class Event {
        int serialno, download, haverdb;
        String deviceid, appdevid, memo;
        long time;
    }

    static final class GpsPoint {
        String deviceid;
        long time;
        double lat, lng, knots, dir;
    }

    static final class Recording {
        String deviceid;
        int ch;
        long start, end;
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    static final List<Event> events = new ArrayList<>();
    static final List<GpsPoint> gps = new ArrayList<>();
    static final List<Recording> recordings = new ArrayList<>();
    static final Map<String, ByteArrayOutputStream> talk = new HashMap<>();
    static final List<String> liveStreams = new ArrayList<>();
    static String timeZoneHours = "8";
    private static boolean started;

    private GmsServer() {
    }

    /** Starts the servers once, with a small fleet: user fleet/fleet1234, vehicles V001 and V002. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            for (int port : new int[]{HPORT, HTTP_PORT, STREAM_PORT}) {
                HttpServer http = HttpServer.create(new InetSocketAddress(IP, port), 0);
                serve(http);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("user.dir") + "/target/stubs-tls.p12")) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(IP, HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(https);
            GmsCommand.start(SPORT);
            GmsCommand.start(APPCOMMAND_PORT);
            GmsRelay.start(RELAY_PORT);
        } catch (Exception e) {
            throw new IllegalStateException("GMS stand-in", e);
        }
        long now = System.currentTimeMillis() / 1000;
        addUser("fleet", "fleet1234", "1");
        addVehicle("V001", "ABC-1234", "1111", true);
        addVehicle("V002", "", "11", false);
        addGps("V001", now - 60, 24.1477, 120.6736, 20.5, 90);
        addEvent("V001", now - 600, "206", "G-sensor", 1, 1);
        for (int ch = 1; ch <= 4; ch++) addRecording("V001", ch, now - 3600, now);
    }

    private static void serve(HttpServer server) {
        server.createContext("/", GmsServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gms-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ------------------------------------------------------------------ state, for tests

    /** Empties the state; the time zone goes back to +8 h. */
    public static synchronized void clear() {
        users.clear();
        vehicles.clear();
        events.clear();
        gps.clear();
        recordings.clear();
        talk.clear();
        liveStreams.clear();
        timeZoneHours = "8";
    }

    public static synchronized void addUser(String account, String password, String permission) {
        User u = new User();
        u.password = password;
        u.permission = permission;
        users.put(account, u);
    }

    /** Hours east of UTC, as VCP Q01 gives them ("8", "-3.5"). */
    public static synchronized void setTimeZone(String hours) {
        timeZoneHours = hours;
    }

    /** chmask: one character per channel; the settings start with the values below. */
    public static synchronized void addVehicle(String deviceid, String vehicleid, String chmask, boolean online) {
        Vehicle v = new Vehicle();
        v.deviceid = deviceid;
        v.vehicleid = vehicleid;
        v.chmask = chmask;
        v.online = online;
        Map<String, String> s = v.settings;
        s.put("g_sensor_en", "1");
        s.put("g_sensor_x", "5");
        s.put("g_sensor_y", "5");
        s.put("g_sensor_z", "5");
        s.put("preosd_pl_en", "1");
        s.put("preosd_plate", vehicleid);
        s.put("sys_tz", String.valueOf(Math.round(Float.parseFloat(timeZoneHours) * 3600)));
        s.put("sys_accoffsec", "300");
        s.put("net_hbsec", "30");
        s.put("net_server", IP + ":" + SPORT);
        s.put("cam_rec", chmask.replaceAll(".", "1"));
        s.put("cam_mirror", "0");
        s.put("enc_sres", "CIF");
        s.put("enc_sfps", "10");
        s.put("enc_sbit", "256");
        s.put("enc_reca", "1");
        s.put("sys_tempul", "850");
        vehicles.put(deviceid, v);
    }

    /** The vehicle's settings as stored (the map itself). */
    public static synchronized Map<String, String> settings(String deviceid) {
        return vehicles.get(deviceid).settings;
    }

    public static synchronized void addGps(String deviceid, long epochSec, double lat, double lng, double knots, double dir) {
        GpsPoint p = new GpsPoint();
        p.deviceid = deviceid;
        p.time = epochSec;
        p.lat = lat;
        p.lng = lng;
        p.knots = knots;
        p.dir = dir;
        gps.add(p);
    }

    /** Returns the event's serial number. */
    public static synchronized int addEvent(String deviceid, long epochSec, String appdevid, String memo, int download, int haverdb) {
        Event e = new Event();
        e.serialno = events.size() + 1;
        e.deviceid = deviceid;
        e.time = epochSec;
        e.appdevid = appdevid;
        e.memo = memo;
        e.download = download;
        e.haverdb = haverdb;
        events.add(e);
        return e.serialno;
    }

    /** A recording of channel ch (1-based) from start to end (epoch s). */
    public static synchronized void addRecording(String deviceid, int ch, long start, long end) {
        Recording r = new Recording();
        r.deviceid = deviceid;
        r.ch = ch;
        r.start = start;
        r.end = end;
        recordings.add(r);
    }

    /** Live streams the relay was asked for, in order: "V001 ch1", or "V001 ch1 audio" with sound. */
    public static synchronized List<String> liveStreams() {
        return new ArrayList<>(liveStreams);
    }

    /** The G.726 bytes received from the app's talk packets for this vehicle. */
    public static synchronized byte[] talkAudio(String deviceid) {
        ByteArrayOutputStream b = talk.get(deviceid);
        return b == null ? new byte[0] : b.toByteArray();
    }

    // ------------------------------------------------------------------ shared with GmsCommand, GmsRelay

    static synchronized boolean login(String account, String password) {
        User u = users.get(account);
        return u != null && u.password.equals(password);
    }

    static synchronized boolean loginSha(String account, String sha) {
        User u = users.get(account);
        return u != null && sha256(u.password).equals(sha);
    }

    static synchronized Vehicle vehicle(String deviceid) {
        return vehicles.get(deviceid);
    }

    static synchronized Recording recording(String deviceid, int ch, long time) {
        for (Recording r : recordings)
            if (r.deviceid.equals(deviceid) && r.ch == ch && r.start <= time && time < r.end) return r;
        return null;
    }

    /** The vehicle's zone in seconds east of UTC: its sys_tz setting, else the server's. */
    static synchronized int zoneSeconds(String deviceid) {
        try {
            return Integer.parseInt(vehicles.get(deviceid).settings.get("sys_tz"));
        } catch (Exception e) {
            return Math.round(Float.parseFloat(timeZoneHours) * 3600);
        }
    }

    static synchronized void addTalk(String deviceid, byte[] b, int off, int len) {
        talk.computeIfAbsent(deviceid, k -> new ByteArrayOutputStream()).write(b, off, len);
    }

    /** $GPRMC of the vehicle's last point at or before time, "" without one. */
    static synchronized String rmc(String deviceid, long time) {
        GpsPoint last = null;
        for (GpsPoint p : gps)
            if (p.deviceid.equals(deviceid) && p.time <= time && (last == null || p.time >= last.time)) last = p;
        if (last == null) return "";
        String hms = DateTimeFormatter.ofPattern("HHmmss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(last.time));
        String dmy = DateTimeFormatter.ofPattern("ddMMyy").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(last.time));
        double lat = Math.abs(last.lat), lng = Math.abs(last.lng);
        String body = String.format(Locale.US, "GPRMC,%s.000,A,%02d%07.4f,%s,%03d%07.4f,%s,%.2f,%.2f,%s,,,A",
                hms, (int) lat, (lat - (int) lat) * 60, last.lat < 0 ? "S" : "N",
                (int) lng, (lng - (int) lng) * 60, last.lng < 0 ? "W" : "E", last.knots, last.dir, dmy);
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02X", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] media(String name) throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "stubs", "media", name));
    }

    // ------------------------------------------------------------------ HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/gkserver/protocol")) {
                json(ex, new JSONObject().put("http", HTTP_PORT).put("streaming", STREAM_PORT).put("appcommand", APPCOMMAND_PORT).toString());
            } else if (path.equals("/web.cgi")) {
                webCgi(ex, q);
            } else if (path.startsWith("/gkevent/footage/")) {
                footage(ex, path, q);
            } else if (path.startsWith("/dlplayback/")) {
                dlplayback(ex, path);
            } else if (!loginSha(f.get("username"), f.get("password"))) {
                reply(ex, 401, "text/plain", new byte[0]);
            } else if (path.equals("/gkevent/eventquery")) {
                json(ex, eventQuery(f));
            } else if (path.equals("/api/gps")) {
                json(ex, gpsQuery(f));
            } else if (path.equals("/gkserver/mdvrsetting")) {
                mdvrSetting(ex, method, f);
            } else if (path.equals("/gkserver/userlist")) {
                JSONArray a = new JSONArray();
                synchronized (GmsServer.class) {
                    for (Map.Entry<String, User> u : users.entrySet())
                        a.put(new JSONObject().put("username", u.getKey()).put("permission", u.getValue().permission));
                }
                json(ex, a.toString());
            } else if (path.equals("/api/recordlist")) {
                JSONArray a = new JSONArray();
                synchronized (GmsServer.class) {
                    for (Recording r : recordings)
                        if (f.get("deviceid") == null || r.deviceid.equals(f.get("deviceid")))
                            a.put(new JSONObject().put("ch", String.valueOf(r.ch))
                                    .put("start", UTC_TIME.format(Instant.ofEpochSecond(r.start)))
                                    .put("end", UTC_TIME.format(Instant.ofEpochSecond(r.end))));
                }
                json(ex, new JSONObject().put("recordlist", a).toString());
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) reply(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void webCgi(HttpExchange ex, Map<String, String> q) throws Exception {
        if (!loginSha(q.get("user"), q.get("password"))) {
            reply(ex, 401, "text/plain", new byte[0]);
            return;
        }
        String type = String.valueOf(q.get("type"));
        if (type.equals("alllist")) {
            JSONArray a = new JSONArray();
            synchronized (GmsServer.class) {
                for (Vehicle v : vehicles.values()) a.put(vehicleJson(v));
            }
            json(ex, a.toString());
            return;
        }
        Vehicle v = vehicle(String.valueOf(q.get("deviceid")));
        if (v == null) {
            reply(ex, 404, "text/plain", new byte[0]);
        } else if (type.equals("device")) {
            json(ex, vehicleJson(v).toString());
        } else if (type.equals("repbmp4ask")) {
            boolean ok = recording(v.deviceid, Integer.parseInt(q.get("ch")), Long.parseLong(q.get("spbtime"))) != null;
            reply(ex, 200, "text/html", ("<html><body>" + (ok ? "DOWNLOAD OK" : "BACKUP FAIL") + "</body></html>").getBytes());
        } else if (type.equals("repbmp4get") && recording(v.deviceid, Integer.parseInt(q.get("ch")), Long.parseLong(q.get("spbtime"))) != null) {
            ex.getResponseHeaders().add("Content-Disposition",
                    "attachment; filename=\"GMS_" + v.deviceid + "_" + q.get("ch") + "_" + q.get("spbtime") + ".mp4\"");
            reply(ex, 200, "video/mp4", media("gms_clip.mp4"));
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static synchronized JSONObject vehicleJson(Vehicle v) throws Exception {
        return new JSONObject().put("deviceid", v.deviceid).put("chmask", v.chmask).put("vehicleid", v.vehicleid)
                .put("status", v.online ? "1" : "0").put("gps", rmc(v.deviceid, Long.MAX_VALUE));
    }

    private static synchronized String eventQuery(Map<String, String> f) throws Exception {
        ZoneOffset zone = f.get("timeZone") == null ? ZoneOffset.UTC : ZoneOffset.of(f.get("timeZone"));
        long after = f.get("afterDate") == null ? Long.MIN_VALUE
                : LocalDate.parse(f.get("afterDate")).atStartOfDay(zone).toEpochSecond();
        long before = f.get("beforeDate") == null ? Long.MAX_VALUE
                : LocalDate.parse(f.get("beforeDate")).plusDays(1).atStartOfDay(zone).toEpochSecond();
        List<Event> list = new ArrayList<>();
        for (Event e : events)
            if (e.time >= after && e.time < before) list.add(e);
        list.sort(Comparator.comparingLong(e -> e.time));
        if ("true".equals(f.get("desc"))) java.util.Collections.reverse(list);
        JSONArray a = new JSONArray();
        for (Event e : list)
            a.put(new JSONObject().put("deviceid", e.deviceid).put("eventtime", UTC_TIME.format(Instant.ofEpochSecond(e.time)))
                    .put("appdevid", e.appdevid).put("memo", e.memo).put("download", e.download)
                    .put("haverdb", e.haverdb).put("serialno", e.serialno));
        return a.toString();
    }

    private static synchronized String gpsQuery(Map<String, String> f) throws Exception {
        long start = f.get("start") == null ? Long.MIN_VALUE : Long.parseLong(f.get("start"));
        long end = f.get("end") == null ? Long.MAX_VALUE : Long.parseLong(f.get("end"));
        List<GpsPoint> list = new ArrayList<>();
        for (GpsPoint p : gps)
            if ((f.get("deviceid") == null || p.deviceid.equals(f.get("deviceid"))) && p.time >= start && p.time <= end) list.add(p);
        list.sort(Comparator.comparingLong(p -> p.time));
        JSONArray a = new JSONArray();
        for (GpsPoint p : list) a.put(new JSONObject().put("lat", p.lat).put("lng", p.lng).put("dir", p.dir));
        return a.toString();
    }

    private static void mdvrSetting(HttpExchange ex, String method, Map<String, String> f) throws Exception {
        Vehicle v = vehicle(String.valueOf(f.get("deviceid")));
        if (v == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        synchronized (GmsServer.class) {
            if (method.equals("PUT")) {
                for (Map.Entry<String, String> e : f.entrySet())
                    if (v.settings.containsKey(e.getKey())) v.settings.put(e.getKey(), e.getValue());
                json(ex, "{\"message\":\"success\"}");
            } else {
                json(ex, new JSONObject(v.settings).toString());
            }
        }
    }

    private static void footage(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        Event event = null;
        synchronized (GmsServer.class) {
            for (Event e : events)
                if (String.valueOf(e.serialno).equals(q.get("s"))) event = e;
        }
        String c = String.valueOf(q.get("c"));
        if (!loginSha(q.get("u"), q.get("p"))) {
            reply(ex, 401, "text/plain", new byte[0]);
        } else if (event != null && event.download != 0 && path.endsWith("Event_PB_" + c + ".mp4")
                && Integer.parseInt(c) <= vehicle(event.deviceid).chmask.length()) {
            reply(ex, 200, "video/mp4", media("gms_clip.mp4"));
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void dlplayback(HttpExchange ex, String path) throws Exception {
        String[] p = path.split("/");   // "", dlplayback, <deviceid>@<ch>, <seconds>, <time>, <user>, <sha>
        String[] dc = p[2].split("@");
        if (!loginSha(p[5], p[6])) {
            reply(ex, 401, "text/plain", new byte[0]);
            return;
        }
        long time = OffsetDateTime.parse(p[4]).toEpochSecond();
        if (recording(dc[0], Integer.parseInt(dc[1]), time) == null) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String page = "<html><body><script>\n"
                + "var s = atob('" + Base64.getEncoder().encodeToString(media("gms_clip.mp4")) + "');\n"
                + "var b = new Uint8Array(s.length);\n"
                + "for (var i = 0; i < s.length; i++) b[i] = s.charCodeAt(i);\n"
                + "var a = document.createElement('a');\n"
                + "a.href = URL.createObjectURL(new Blob([b], {type: 'application/octet-binary'}));\n"
                + "a.download = '" + dc[0] + "_" + dc[1] + "_" + time + ".mp4';\n"
                + "document.body.appendChild(a);\n"
                + "a.click();\n"
                + "</script></body></html>";
        reply(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
