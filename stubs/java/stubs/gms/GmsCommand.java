/*
 * Stand-in for the GMS fleet server's command ports: SPORT (24680) and the "appcommand" port that
 * /gkserver/protocol names, both serving one request per connection (GetGMS_Datas, talkGK,
 * GetGKPlayBackThread, GetGMS_PB_Video_SD_Thread):
 *
 * VCP text, "VCP\nL:<length of body>\n<body>", fields "X:value" split by \n; the reply has the
 * same form:
 *   M:Q01                        -> D:<server time zone, hours>
 *   M:Q02 U:<user> P:<sha>       -> A:<permission>; nothing for a wrong password
 *   M:Q06 A:<epoch s of the day's 00:00 in the vehicle's zone> I:<deviceid>
 *                                -> B:<1440 chars, one a minute: '1' recorded (any channel), '0' not>
 *
 * 3GAP V104 relay lookup (204 bytes used, little-endian): "3GAP" "V104", 1, 0x86, 84,
 * user[32] @20, password[32] @52 (plain), session[32] @84, 1, 84, 1, deviceid[64] @128,
 * channel @192. Reply (132 bytes): "3GAPV104", 0, 0x8001, 8, 104 zero bytes, relay IPv4, relay
 * port. A wrong password or an unknown vehicle closes the connection.
 */
package stubs.gms;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class GmsCommand {
    private GmsCommand() {
    }

    static void start(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(GmsServer.IP, port));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "gms-command");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "gms-command-" + port);
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] tag = new byte[4];
            in.readFully(tag);
            String t = new String(tag, StandardCharsets.US_ASCII);
            if (t.equals("VCP\n")) {
                vcp(s, in);
            } else if (t.equals("3GAP")) {
                relayLookup(s, in);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void vcp(Socket s, DataInputStream in) throws IOException {
        String len = line(in);
        byte[] body = new byte[Integer.parseInt(len.substring(2))];
        in.readFully(body);
        Map<String, String> f = new HashMap<>();
        for (String l : new String(body, StandardCharsets.UTF_8).split("\n")) {
            int i = l.indexOf(':');
            if (i > 0) f.put(l.substring(0, i), l.substring(i + 1));
        }
        String reply = null;
        String m = String.valueOf(f.get("M"));
        if (m.equals("Q01")) {
            synchronized (GmsServer.class) {
                reply = "D:" + GmsServer.timeZoneHours;
            }
        } else if (m.equals("Q02") && GmsServer.loginSha(f.get("U"), f.get("P"))) {
            synchronized (GmsServer.class) {
                reply = "A:" + GmsServer.users.get(f.get("U")).permission;
            }
        } else if (m.equals("Q06") && GmsServer.vehicle(String.valueOf(f.get("I"))) != null) {
            long day = Long.parseLong(f.get("A"));
            StringBuilder b = new StringBuilder("B:");
            synchronized (GmsServer.class) {
                for (int min = 0; min < 1440; min++) {
                    long from = day + min * 60L;
                    boolean rec = false;
                    for (GmsServer.Recording r : GmsServer.recordings)
                        rec |= r.deviceid.equals(f.get("I")) && r.start < from + 60 && from < r.end;
                    b.append(rec ? '1' : '0');
                }
            }
            reply = b.toString();
        }
        if (reply != null)
            s.getOutputStream().write(("VCP\nL:" + reply.length() + "\n" + reply).getBytes(StandardCharsets.UTF_8));
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("end of stream");
            b.append((char) c);
        }
        return b.toString();
    }

    private static void relayLookup(Socket s, DataInputStream in) throws IOException {
        byte[] req = new byte[204];
        in.readFully(req, 4, 200);
        ByteBuffer r = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
        if (!text(req, 4, 4).equals("V104") || r.getInt(12) != 0x86) return;
        if (!GmsServer.login(text(req, 20, 32), text(req, 52, 32)) || GmsServer.vehicle(text(req, 128, 64)) == null) return;
        ByteBuffer reply = ByteBuffer.allocate(132).order(ByteOrder.LITTLE_ENDIAN);
        reply.put("3GAPV104".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0x8001).putInt(8);
        reply.position(reply.position() + 104);
        reply.put(InetAddress.getByName(GmsServer.IP).getAddress()).putInt(GmsServer.RELAY_PORT);
        s.getOutputStream().write(reply.array());
        // the rest of the request is padding: read it up to the client's close
        while (in.read(req) >= 0) {
        }
    }

    /** An ASCII field of a binary packet, up to its first zero byte. */
    static String text(byte[] b, int off, int len) {
        int n = 0;
        while (n < len && b[off + n] != 0) n++;
        return new String(b, off, n, StandardCharsets.US_ASCII);
    }
}
