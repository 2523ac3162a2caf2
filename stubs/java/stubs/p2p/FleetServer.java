/*
 * Stands in for the P2P fleet server (TCP 24680 on 127.0.0.3, the many placeholder names of the
 * P2P code in stubs/hosts), as connect/p2p/fuho_p2p_fleetSrv builds and reads it:
 * - binary "3GAP" "V105" requests, by the type at byte 124: 0x1C P2P address (-> the UDP
 *   rendezvous), 0x1E relay address (-> the TCP relay), 0x1D stop, 0x1F playback list, 0x20 month
 *   summary; 208-byte replies (device id at 132, token 196, IPv4 200, port 204; IPv4 401 = wrong
 *   device account/password, 404 = unknown UID), 124 bytes when a list can't be given;
 * - text "VCP\nL:<n>\n<body>" requests: M:Q05 (status/GPS E: F: G:, device type B:, X: echoed),
 *   M:D12 (PTZ and door), M:D18 (T06 relay on/off), M:D19 (relay states), answered with R:.
 * Several requests may come on one connection (list paging, PTZ loops). start() also starts the
 * rendezvous, the camera and the relay, and keeps the registered devices and the sessions the
 * address requests open.
 */
package stubs.p2p;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class FleetServer {
    static final String HOST = "127.0.0.3";
    static final int PORT = 24680;

    static final Map<String, Device> devices = new ConcurrentHashMap<>();
    static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final Random random = new Random();
    private static boolean started;

    /** A stream the fleet server handed out: who may use it and what it carries. */
    static final class Session {
        final int token;
        final Device device;
        volatile long channels, audio;
        volatile boolean main;
        final long start, end;
        volatile boolean stopped;
        volatile SocketAddress peer;
        volatile long lastSeen;
        Thread streamer;

        Session(int token, Device device, long channels, long audio, boolean main, long start, long end) {
            this.token = token;
            this.device = device;
            this.channels = channels;
            this.audio = audio;
            this.main = main;
            this.start = start;
            this.end = end;
        }
    }

    private FleetServer() {
    }

    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            ServerSocket server = new ServerSocket();
            server.bind(new InetSocketAddress(HOST, PORT));
            Rendezvous.start();
            Camera.start();
            Relay.start();
            daemon(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        daemon(() -> serve(s));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers (or replaces) a device with its P2P UID, device account/password and channels. */
    public static Device addDevice(String uid, String account, String password, int channels) {
        Device d = new Device(uid, account, password, channels);
        devices.put(uid, d);
        return d;
    }

    public static Device device(String uid) {
        return devices.get(uid);
    }

    static Device login(String uid, String account, String password) {
        Device d = devices.get(uid);
        return d != null && d.account.equals(account) && d.password.equals(password) ? d : null;
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int c = in.read();
                if (c < 0) return;
                if (c == 0) continue; // the zero padding of 500-byte VCP requests
                if (c == 'V') {
                    String vcp = (char) c + line(in);
                    String len = line(in);
                    if (!vcp.equals("VCP") || !len.startsWith("L:")) return;
                    byte[] body = new byte[Integer.parseInt(len.substring(2))];
                    in.readFully(body);
                    out.write(vcp(Vcp.parse(new String(body, StandardCharsets.US_ASCII))));
                } else {
                    byte[] req = new byte[128];
                    req[0] = (byte) c;
                    in.readFully(req, 1, 127);
                    if (!str(req, 0, 8).equals("3GAPV105")) return;
                    int type = le32(req, 124);
                    int size = type == 0x1F || type == 0x20 ? 300 : type >= 0x1C && type <= 0x1E ? 264 : 0;
                    if (size == 0) return;
                    byte[] full = new byte[size];
                    System.arraycopy(req, 0, full, 0, 128);
                    in.readFully(full, 128, size - 128);
                    byte[] reply = gap(type, full);
                    if (reply != null) out.write(reply);
                }
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the app closed the connection or sent something this server doesn't know
        }
    }

    private static byte[] gap(int type, byte[] r) {
        String uid = str(r, 128, 32);
        Device d = devices.get(uid);
        if (d != null) d.log.add(String.format("0x%02X", type));
        boolean ok = login(uid, str(r, 196, 32), str(r, 228, 32)) != null;
        switch (type) {
            case 0x1C:
            case 0x1E: {
                byte[] reply = header(208, type);
                if (d == null) {
                    le32(reply, 200, 404);
                } else if (!ok) {
                    le32(reply, 200, 401);
                } else {
                    int token = 1 + random.nextInt(Integer.MAX_VALUE - 1);
                    sessions.put(token, new Session(token, d, le64(r, 184), le64(r, 176), r[260] == 2,
                            le32(r, 160) & 0xFFFFFFFFL, le32(r, 164) & 0xFFFFFFFFL));
                    byte[] id = d.uid.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(id, 0, reply, 132, id.length);
                    le32(reply, 196, token);
                    System.arraycopy(ip(), 0, reply, 200, 4);
                    le32(reply, 204, type == 0x1C ? Rendezvous.PORT : Relay.PORT);
                }
                return reply;
            }
            case 0x1D: {
                Session s = sessions.remove(le32(r, 192));
                if (s != null) s.stopped = true;
                return null;
            }
            case 0x1F:
                return ok ? list(d, le32(r, 160) & 0xFFFFFFFFL, le32(r, 164) & 0xFFFFFFFFL) : header(124, type);
            default:
                return ok ? summary(d, le32(r, 160) & 0xFFFFFFFFL, le32(r, 164)) : header(124, type);
        }
    }

    /** Recordings that end after from and start before to, at most 60 a batch (the app asks again). */
    private static byte[] list(Device d, long from, long to) {
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (long[] rec : d.recordings()) {
            if (rec[1] <= from || rec[0] >= to) continue;
            if (count == 60) break;
            if (count++ > 0) text.append('\n');
            text.append(String.format("%08X,%08X,%d", rec[0], rec[1], rec[2]));
        }
        return withText(header(208, 0x1F), count, text.toString());
    }

    /** Per day from start: 24 bits of recorded hours, hours 0-11 then 12-23, as 6 hex digits. */
    private static byte[] summary(Device d, long start, int days) {
        ZonedDateTime day = Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault());
        List<long[]> recs = d.recordings();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < days; i++, day = day.plusDays(1)) {
            int am = 0, pm = 0;
            for (int h = 0; h < 24; h++) {
                long from = day.plusHours(h).toEpochSecond(), to = day.plusHours(h + 1).toEpochSecond();
                for (long[] rec : recs)
                    if (rec[0] < to && rec[1] > from) {
                        if (h < 12) am |= 1 << (11 - h);
                        else pm |= 1 << (23 - h);
                        break;
                    }
            }
            if (i > 0) text.append(',');
            text.append(String.format("%03X%03X", am, pm));
        }
        return withText(header(208, 0x20), days, text.toString());
    }

    private static byte[] withText(byte[] head, int count, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        le32(head, 200, count);
        le32(head, 204, t.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        out.write(t, 0, t.length);
        return out.toByteArray();
    }

    private static byte[] vcp(Vcp q) {
        Device d = login(q.get("I"), q.get("U"), q.get("P"));
        Device any = devices.get(q.get("I"));
        String m = q.get("M");
        List<String> r = new ArrayList<>();
        r.add("M:" + m);
        if (m.equals("Q05")) {
            if (any != null) any.log.add("Q05");
            r.add("R:" + (d != null ? 1 : 0));
            if (d != null) {
                Object[] fix = d.position();
                r.add("E:1");
                if (fix != null) {
                    r.add("F:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long) fix[0] * 1000)));
                    r.add("G:" + fix[1]);
                }
                r.add("B:" + d.type);
            }
        } else if (m.equals("D12")) {
            // a held button repeats its command: the log keeps the changes
            String was = d != null ? d.ptz.put(Integer.valueOf(q.get("C")), q.get("A")) : null;
            if (any != null && !q.get("A").equals(was)) any.log.add("D12 " + q.get("C") + " " + q.get("A"));
            r.add("R:" + (d != null ? 1 : 0));
        } else if (m.equals("D18")) {
            if (any != null) any.log.add("D18 " + q.get("F") + " " + q.get("A"));
            r.add("R:" + (d != null && d.setRelay(Integer.parseInt(q.get("F")), q.get("A").equals("ON")) ? 1 : 0));
        } else if (m.equals("D19")) {
            if (any != null) any.log.add("D19");
            r.add("R:" + (d != null ? 1 : 0));
            if (d != null) r.add("F:" + d.relays());
        } else {
            r.add("R:0");
        }
        if (q.get("X") != null) r.add("X:" + q.get("X"));
        return Vcp.frame(r);
    }

    private static byte[] header(int size, int type) {
        byte[] b = new byte[size];
        System.arraycopy("3GAPV105".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 8);
        le32(b, 8, 1);
        le32(b, 12, 0x8001);
        le32(b, 16, size - 20);
        le32(b, 124, type);
        return b;
    }

    static byte[] ip() {
        try {
            return InetAddress.getByName(HOST).getAddress();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("closed");
            sb.append((char) c);
        }
        return sb.toString();
    }

    static String str(byte[] b, int off, int len) {
        int n = 0;
        while (n < len && b[off + n] != 0) n++;
        return new String(b, off, n, StandardCharsets.US_ASCII);
    }

    static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static long le64(byte[] b, int off) {
        return (le32(b, off) & 0xFFFFFFFFL) | (long) le32(b, off + 4) << 32;
    }

    static void le32(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "p2p stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** The fields of a VCP text message ("M:", "I:", ...); V: may come more than once. */
    static final class Vcp {
        final Map<String, String> fields = new HashMap<>();
        final List<String> v = new ArrayList<>();

        static Vcp parse(String body) {
            Vcp q = new Vcp();
            for (String f : body.split("\n")) {
                if (f.length() < 2 || f.charAt(1) != ':') continue;
                String k = f.substring(0, 1), val = f.substring(2).trim();
                if (k.equals("V")) q.v.add(val);
                q.fields.put(k, val);
            }
            return q;
        }

        String get(String key) {
            return fields.get(key);
        }

        static byte[] frame(List<String> fields) {
            String body = String.join("\n", fields);
            return ("VCP\nL:" + body.length() + "\n" + body).getBytes(StandardCharsets.US_ASCII);
        }
    }
}
