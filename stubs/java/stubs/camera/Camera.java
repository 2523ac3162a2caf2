/*
 * Stands in for one camera or DVR reached by IP, on port 80 of its loopback address (see
 * CameraServers), answering the app's camera HTTP from the state it keeps:
 *   - POST/GET /vb.htm with key lists in the query and/or body: "key" reads, "key=value" writes;
 *     one reply line per key, "OK key=value" / "OK key" ("NG key" for an unknown key), so the
 *     app's line-joining readers see e.g. "OK RelayNoOK RelayAct=1". "no=<ch>" and "RelayNo=<n>"
 *     pick the channel or relay the following keys (brightness, RelayAct) belong to. DeviceInfo is
 *     "<kind> <cam>CH <mdvr_id> <model> ver= mac= [uid=] Battery=". ipcamrestartcmd and
 *     ChangeLiveView are commands; FormatDisk=1 empties the SD card, reset2default=1 restores the
 *     settings. adminid/adminpwd are the Basic credentials every request but /DeviceInfo and
 *     /sdlist.cgi must carry (else 401).
 *   - /DeviceInfo: model=, mdvr_id=, cam=, uid=, mac= lines; /channel.cgi: "0=CH1 1=CH2 ...".
 *   - /recordlist.cgi (starttime, endtime UTC, optional channel, maxcount): the recordings, by
 *     start time, as {"recordlist":[{"start","end","id","type"}]}; /sdlist.cgi (GET or POST):
 *     the SD card as {"filelist":[{"fname","fsize","duration"}]}, names under mmc/dcim/ listed
 *     without that folder; /sdget.cgi?fn=<path>: the file, with exactly three headers, Range
 *     honoured.
 *   - /playback.m4v?id=&channel=&starttime=&endtime=: the recording as a paced multipart stream,
 *     video parts with X-Framerate, X-Resolution, X-PTS, X-Time, Content-Length, X-Tag, u-law
 *     audio parts; closed at the end of the recording.
 *   - /video<ch>.m4v (main) and /videocif<ch>.m4v (sub), 0-based ch; for the IP camera
 *     /video0.m4v and /ipcam/avccif.m4v (served only when videocodec/videocodeccombo report a
 *     second H.264 stream): live multipart streams, H.264 or H.265 (setH265) with u-law audio.
 *   - GET /vb.cgi?channel=&ipncptz= (PTZ and door; kept in ptzCommands).
 *   - /iva_cfg.ini (the ADAS config), multipart POST /SetIvaCfg.cgi (replaces it),
 *     /upgrade.cgi (firmware) and /SetFaceData.cgi (AI faces): parts kept in uploads, 200.
 * Every reply is followed by closing the connection.
 */
package stubs.camera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Camera {
    private static final String BOUNDARY = "myboundary";
    private static final Pattern LIVE = Pattern.compile("/(ipcam/avccif|videocif(\\d+)|video(\\d+))\\.m4v");

    public static final class Record {
        public final String id;
        public final int channel;
        public final Instant start;
        public final Instant end;
        public final String type;

        Record(String id, int channel, Instant start, Instant end, String type) {
            this.id = id;
            this.channel = channel;
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }

    public static final class Upload {
        public final String path;
        public final String field;
        public final String filename;
        public final byte[] data;

        Upload(String path, String field, String filename, byte[] data) {
            this.path = path;
            this.field = field;
            this.filename = filename;
            this.data = data;
        }
    }

    final String address;
    private final String kind;
    private final Map<String, String> defaults;
    private final Map<String, String> settings;
    private final Map<String, String> info = new LinkedHashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<String, byte[]> sdCard = new LinkedHashMap<>();
    private final Map<String, String> durations = new LinkedHashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> ptzCommands = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final List<String> liveStreams = new ArrayList<>();
    private String ivaCfg = "[Config]\nAdasSpeakOut=1\nAdasbFCW=1\nAdasFCWVel=30\nAdasbLDW=1\nAdasLDWVel=60\n"
            + "AdasCamVisPoint_X=640\nAdasCamVisPoint_Y=360\n";
    private boolean h265;
    private int nextRecordId = 1;

    Camera(String address, String kind, Map<String, String> settings) {
        this.address = address;
        this.kind = kind;
        this.defaults = new LinkedHashMap<>(settings);
        this.settings = new LinkedHashMap<>(settings);
    }

    // ---- state, for CameraServers and tests ----

    public synchronized String get(String key) {
        return settings.get(key);
    }

    public synchronized void set(String key, String value) {
        settings.put(key, value);
    }

    /** /DeviceInfo and DeviceInfo fields: model, mdvr_id, cam, uid, mac, ver, Battery. */
    public synchronized String info(String key) {
        return info.getOrDefault(key, "");
    }

    public synchronized void setInfo(String key, String value) {
        info.put(key, value);
    }

    /** State of relay n: "1" on, "0" off. */
    public synchronized String relay(int n) {
        return settings.getOrDefault("RelayAct." + n, "0");
    }

    public synchronized void setH265(boolean h265) {
        this.h265 = h265;
    }

    public synchronized Record addRecord(int channel, Instant start, Instant end, String type) {
        Record r = new Record(String.valueOf(nextRecordId++), channel, start, end, type);
        records.add(r);
        return r;
    }

    public synchronized void removeRecord(Record r) {
        records.remove(r);
    }

    public synchronized void putFile(String path, byte[] data, int durationSeconds) {
        sdCard.put(path, data);
        durations.put(path, durationSeconds > 0 ? String.valueOf(durationSeconds) : "");
    }

    public synchronized List<String> files() {
        return new ArrayList<>(sdCard.keySet());
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<String> ptzCommands() {
        return new ArrayList<>(ptzCommands);
    }

    /** vb.htm commands received: ipcamrestartcmd, ChangeLiveView, FormatDisk, reset2default. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** Live streams asked for, by path ("/videocif0.m4v"), in order. */
    public synchronized List<String> liveStreams() {
        return new ArrayList<>(liveStreams);
    }

    public synchronized String ivaCfg() {
        return ivaCfg;
    }

    // ---- server ----

    void start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, 80));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "camera " + address);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera " + address);
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Request r = Request.read(in);
            if (r == null) return;
            handle(r, out);
            // Let the client read to the end, then take what it still sends (the NUL padding)
            // so that closing does not reset the connection under unread reply bytes.
            s.shutdownOutput();
            s.setSoTimeout(2000);
            while (in.read() >= 0) {
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void handle(Request r, OutputStream out) throws IOException, InterruptedException {
        String path = r.path;
        if (path.equals("/DeviceInfo")) {
            Request.reply(out, "200 OK", deviceInfoLines());
            return;
        }
        if (path.equals("/sdlist.cgi")) {
            Request.reply(out, "200 OK", "application/json", fileList().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!r.credentials().equals(get("adminid") + ":" + get("adminpwd"))) {
            Request.unauthorized(out, kind);
            return;
        }
        Matcher live = LIVE.matcher(path);
        if (path.equals("/vb.htm")) {
            String params = r.query + "&" + new String(r.body, StandardCharsets.ISO_8859_1);
            Request.reply(out, "200 OK", vb(params));
        } else if (path.equals("/channel.cgi")) {
            Request.reply(out, "200 OK", channels());
        } else if (path.equals("/recordlist.cgi")) {
            Request.reply(out, "200 OK", "application/json", recordList(r).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/sdget.cgi")) {
            sdGet(r, out);
        } else if (path.equals("/playback.m4v")) {
            playback(r, out);
        } else if (live.matches()) {
            live(live, out);
        } else if (path.equals("/vb.cgi")) {
            synchronized (this) {
                ptzCommands.add(r.query);
            }
            Request.reply(out, "200 OK", "OK");
        } else if (path.equals("/iva_cfg.ini")) {
            Request.reply(out, "200 OK", ivaCfg());
        } else if (path.equals("/SetIvaCfg.cgi") || path.equals("/upgrade.cgi") || path.equals("/SetFaceData.cgi")) {
            List<Upload> parts = multipart(r);
            synchronized (this) {
                uploads.addAll(parts);
                for (Upload u : parts)
                    if (path.equals("/SetIvaCfg.cgi") && u.filename != null)
                        ivaCfg = new String(u.data, StandardCharsets.ISO_8859_1);
            }
            Request.reply(out, "200 OK", "OK");
        } else {
            Request.reply(out, "404 Not Found", "");
        }
    }

    // ---- vb.htm, DeviceInfo, channel.cgi ----

    private synchronized String vb(String params) {
        StringBuilder reply = new StringBuilder();
        String index = null;
        // Items are split on '&' and used as sent, with no percent or '+' decoding, unlike
        // standard form-urlencoded parsing; so "%3D" stays three characters and "+" stays a plus.
        for (String item : params.split("&")) {
            item = item.replace("\0", "").trim();
            if (item.isEmpty()) continue;
            int eq = item.indexOf('=');
            String key = eq < 0 ? item : item.substring(0, eq);
            String name = index == null ? key : key + "." + index;
            String line;
            if ((key.equals("no") || key.equals("RelayNo")) && eq >= 0) {
                index = item.substring(eq + 1);
                line = "OK " + key;
            } else if (eq >= 0) {
                String value = item.substring(eq + 1);
                if (key.equals("FormatDisk") && value.equals("1")) {
                    sdCard.clear();
                    durations.clear();
                    records.clear();
                    commands.add(key);
                } else if (key.equals("reset2default") && value.equals("1")) {
                    settings.clear();
                    settings.putAll(defaults);
                    commands.add(key);
                } else {
                    settings.put(name, value);
                }
                line = "OK " + key;
            } else if (key.equals("ipcamrestartcmd") || key.equals("ChangeLiveView")) {
                commands.add(key);
                line = "OK " + key;
            } else if (key.equals("DeviceInfo")) {
                line = "OK DeviceInfo=" + deviceInfo();
            } else if (settings.containsKey(name)) {
                line = "OK " + key + "=" + settings.get(name);
            } else {
                line = "NG " + key;
            }
            reply.append(line).append("\r\n");
        }
        return reply.toString();
    }

    private synchronized String deviceInfo() {
        return kind + " " + info("cam") + "CH " + info("mdvr_id") + " " + info("model") + " ver=" + info("ver")
                + " mac=" + info("mac") + (info("uid").isEmpty() ? "" : " uid=" + info("uid"))
                + " Battery=" + info("Battery");
    }

    private synchronized String deviceInfoLines() {
        StringBuilder b = new StringBuilder();
        for (String key : new String[]{"model", "mdvr_id", "cam", "uid", "mac"})
            if (!info(key).isEmpty()) b.append(key).append('=').append(info(key)).append("\r\n");
        return b.toString();
    }

    private synchronized String channels() {
        StringBuilder b = new StringBuilder();
        int cam = Integer.parseInt(info("cam"));
        for (int i = 0; i < cam; i++) b.append(i == 0 ? "" : " ").append(i).append("=CH").append(i + 1);
        return b.toString();
    }

    // ---- recordings and SD card ----

    /** "2024-03-05T10:00:00Z", also with '+' or ' ' for 'T' and without 'Z', as UTC. */
    static Instant time(String s) {
        return LocalDateTime.parse(s.replace('+', 'T').replace(' ', 'T').replace("Z", "")).toInstant(ZoneOffset.UTC);
    }

    private synchronized String recordList(Request r) {
        Instant from = time(r.param("starttime"));
        Instant to = time(r.param("endtime"));
        String channel = r.param("channel");
        String max = r.param("maxcount");
        int left = max == null ? Integer.MAX_VALUE : Integer.parseInt(max);
        StringBuilder b = new StringBuilder("{\"recordlist\":[");
        List<Record> byStart = new ArrayList<>(records);
        byStart.sort(Comparator.comparing(x -> x.start));
        for (Record rec : byStart) {
            if (left == 0) break;
            if (rec.end.isBefore(from) || rec.start.isAfter(to)) continue;
            if (channel != null && Integer.parseInt(channel) != rec.channel) continue;
            if (b.charAt(b.length() - 1) == '}') b.append(',');
            b.append("{\"start\":\"").append(rec.start).append("\",\"end\":\"").append(rec.end)
                    .append("\",\"id\":\"").append(rec.id).append("\",\"type\":\"").append(rec.type).append("\"}");
            left--;
        }
        return b.append("]}").toString();
    }

    private synchronized String fileList() {
        StringBuilder b = new StringBuilder("{\"filelist\":[");
        for (Map.Entry<String, byte[]> f : sdCard.entrySet()) {
            if (b.charAt(b.length() - 1) == '}') b.append(',');
            b.append("{\"fname\":\"").append(f.getKey().replaceFirst("^mmc/dcim/", ""))
                    .append("\",\"fsize\":\"").append(f.getValue().length)
                    .append("\",\"duration\":\"").append(durations.get(f.getKey())).append("\"}");
        }
        return b.append("]}").toString();
    }

    private void sdGet(Request r, OutputStream out) throws IOException {
        String fn = r.param("fn");
        byte[] data;
        synchronized (this) {
            data = fn == null ? null : sdCard.get(fn);
        }
        if (data == null) {
            Request.reply(out, "404 Not Found", "");
            return;
        }
        String type = fn.endsWith(".mp4") ? "video/mp4" : fn.endsWith(".jpg") ? "image/jpeg"
                : fn.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        int from = 0;
        int to = data.length - 1;
        // Only a single "bytes=from-" or "bytes=from-to" range matches. A suffix range
        // ("bytes=-500") or a list of ranges gets the whole file with 200, where HTTP would serve
        // just the asked-for bytes.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(r.headers.getOrDefault("range", ""));
        if (range.matches()) {
            from = Math.min(Integer.parseInt(range.group(1)), data.length);
            if (!range.group(2).isEmpty()) to = Math.min(Integer.parseInt(range.group(2)), data.length - 1);
        }
        String head = from == 0 && to == data.length - 1
                ? "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nAccept-Ranges: bytes\r\n"
                : "HTTP/1.1 206 Partial Content\r\nContent-Type: " + type + "\r\nContent-Range: bytes " + from + "-" + to
                + "/" + data.length + "\r\n";
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write((head + "Content-Length: " + Math.max(0, to - from + 1) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        all.write(data, from, Math.max(0, to - from + 1));
        out.write(all.toByteArray());
        out.flush();
    }

    // ---- streams ----

    private void playback(Request r, OutputStream out) throws IOException, InterruptedException {
        Record rec = null;
        Clip clip;
        synchronized (this) {
            for (Record x : records)
                if (x.id.equals(r.param("id"))) rec = x;
            clip = h265 ? Clip.HEVC : Clip.MAIN;
        }
        if (rec == null) {
            Request.reply(out, "404 Not Found", "");
            return;
        }
        Instant from = time(r.param("starttime"));
        Instant to = time(r.param("endtime"));
        if (from.isBefore(rec.start)) from = rec.start;
        if (to.isAfter(rec.end)) to = rec.end;
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; !from.plusMillis(i * 1000L / Clip.FPS).isAfter(to); i++) {
            long ms = from.toEpochMilli() + i * 1000L / Clip.FPS;
            String times = "X-Framerate: " + Clip.FPS + "\r\nX-Resolution: " + clip.width + "*" + clip.height
                    + "\r\nX-PTS: " + (i * 1000L / Clip.FPS) + "\r\nX-Time: " + ms / 1000 + "\r\n";
            streamFrame(out, clip, i, times, "X-Tag: " + i + "\r\n");
        }
    }

    private void live(Matcher m, OutputStream out) throws IOException, InterruptedException {
        Clip clip;
        synchronized (this) {
            liveStreams.add(m.group());
            int ch = m.group(2) != null ? Integer.parseInt(m.group(2)) : m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
            boolean sub = m.group(3) == null;
            boolean noSubStream = m.group(1).equals("ipcam/avccif")
                    && !(settings.getOrDefault("videocodec", "").equals("1") && settings.getOrDefault("videocodeccombo", "").equals("2"))
                    && !(settings.getOrDefault("videocodec", "").equals("2") && settings.getOrDefault("videocodeccombo", "").equals("0"));
            if (ch >= Integer.parseInt(info("cam")) || noSubStream) clip = null;
            else clip = h265 ? Clip.HEVC : sub ? Clip.SUB : Clip.MAIN;
        }
        if (clip == null) {
            Request.reply(out, "404 Not Found", "");
            return;
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; ; i++)
            streamFrame(out, clip, i, "X-Resolution: " + clip.width + "*" + clip.height + "\r\n", "");
    }

    /** Frame i of the clip (looped) and its 1/FPS s of audio as two parts, then waits 1/FPS s. */
    private static void streamFrame(OutputStream out, Clip clip, int i, String videoHeaders, String tag)
            throws IOException, InterruptedException {
        byte[] frame = clip.frames.get(i % clip.frames.size());
        int n = 8000 / Clip.FPS;
        int at = (i * n) % Clip.ULAW.length;
        byte[] audio = Arrays.copyOfRange(Clip.ULAW, at, at + n);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(("--" + BOUNDARY + "\r\nContent-Type: video/" + (clip.h265 ? "h265" : "h264") + "\r\n" + videoHeaders
                + "Content-Length: " + frame.length + "\r\n" + tag + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        b.write(frame);
        b.write(("\r\n--" + BOUNDARY + "\r\nContent-Type: audio/basic\r\nX-AudioFormat: U-LAW\r\nX-SampleRate: 8000\r\n"
                + "Content-Length: " + n + "\r\n" + tag + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        b.write(audio);
        b.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.write(b.toByteArray());
        out.flush();
        Thread.sleep(1000 / Clip.FPS);
    }

    // ---- uploads ----

    private List<Upload> multipart(Request r) {
        List<Upload> parts = new ArrayList<>();
        String type = r.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            parts.add(new Upload(r.path, name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                    Arrays.copyOfRange(body, headEnd + 4, next - 2)));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
