/*
 * Stands in for the camera/DVR reached by UDP P2P (127.0.0.3, the D: address the rendezvous
 * gives), as connect/p2p/fuho_p2p1 talks to it:
 * - "M:p2p1" with the token of the 0x1C reply: answered with M:p2p2, the token (K:) and one
 *   V:<ch>,R=<w>x<h>,F=<fps> per channel of the session;
 * - "M:p2p2" keepalives: the first starts the stream, none for 5 s ends it (so does 0x1D stop);
 * - "M:p2p3" V:<char per channel, '1' sub '2' main> and A:<char per channel, '1' = audio>: new
 *   channels and audio (answered with M:p2p3, K: and V: when V: is given);
 * - media datagrams to the phone: 2-byte serial (from 1), 0x80 first-packet flag | type (1/2 H.264
 *   I/P, 3/4 H.265 I/P, 0x20 mu-law), channel, seconds, microseconds, then the payload; later
 *   packets of a frame carry serial and type only. Live frames carry the time now, playback frames
 *   the recording time from the start of the 0x1C request up to its end;
 * - talk from the phone (12-byte header, byte 2 = 0xA0 for audio, then mu-law), kept in
 *   Device.talk.
 */
package stubs.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Camera {
    static final int PORT = 24682;
    private static final int PACKET = 1400;
    private static DatagramSocket socket;

    private Camera() {
    }

    static void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(FleetServer.HOST, PORT));
        FleetServer.daemon(() -> {
            byte[] buf = new byte[10240];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (p.getLength() >= 3 && new String(buf, 0, 3, StandardCharsets.US_ASCII).equals("VCP"))
                        vcp(FleetServer.Vcp.parse(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII)), p.getSocketAddress());
                    else
                        talk(buf, p.getLength(), p.getSocketAddress());
                } catch (IOException | RuntimeException e) {
                    if (socket.isClosed()) return;
                }
            }
        });
    }

    private static void vcp(FleetServer.Vcp q, SocketAddress from) throws IOException {
        String m = q.get("M");
        FleetServer.Session s = FleetServer.sessions.get(Integer.valueOf(q.get("K")));
        if (s == null && "p2p2".equals(m) && q.get("Z") != null) {
            s = byPeer(from); // two-way video announces itself with a random K:
            if (s != null) s.device.log.add("p2p2 Z");
            return;
        }
        if (s == null || s.device.noDirect) return;
        s.lastSeen = System.currentTimeMillis();
        if ("p2p1".equals(m)) {
            s.device.log.add("p2p1");
            s.peer = from;
            send(answer(s, "p2p2"), from);
        } else if ("p2p2".equals(m)) {
            s.peer = from;
            synchronized (s) {
                if (s.streamer == null) {
                    s.device.log.add("p2p2");
                    FleetServer.Session session = s;
                    s.streamer = new Thread(() -> stream(session), "p2p camera");
                    s.streamer.setDaemon(true);
                    s.streamer.start();
                }
            }
        } else if ("p2p3".equals(m)) {
            s.device.log.add("p2p3 V:" + q.get("V") + " A:" + q.get("A"));
            if (q.get("A") != null) s.audio = mask(q.get("A"));
            if (q.get("V") != null) {
                s.channels = mask(q.get("V"));
                s.main = q.get("V").contains("2");
                send(answer(s, "p2p3"), from);
            }
        }
    }

    private static byte[] answer(FleetServer.Session s, String m) {
        List<String> r = new ArrayList<>(Arrays.asList("M:" + m, "I:" + s.device.uid, "K:" + s.token));
        for (int ch = 0; ch < s.device.channels; ch++)
            if ((s.channels >> ch & 1) != 0)
                r.add("V:" + ch + ",R=" + Clip.WIDTH + "x" + Clip.HEIGHT + ",F=" + Clip.FPS);
        return FleetServer.Vcp.frame(r);
    }

    /** Character n of a p2p3 V: or A: field stands for channel n; anything but '0' selects it. */
    private static long mask(String chars) {
        long mask = 0;
        for (int i = 0; i < chars.length() && i < 64; i++)
            if (chars.charAt(i) != '0') mask |= 1L << i;
        return mask;
    }

    private static void talk(byte[] b, int len, SocketAddress from) {
        FleetServer.Session s = byPeer(from);
        if (s != null && len > 12 && (b[2] & 0x7F) == 0x20) {
            if (s.device.talk.size() == 0) s.device.log.add("talk");
            s.device.addTalk(b, 12, len - 12);
        }
    }

    private static FleetServer.Session byPeer(SocketAddress from) {
        for (FleetServer.Session s : FleetServer.sessions.values())
            if (from.equals(s.peer)) return s;
        return null;
    }

    private static void stream(FleetServer.Session s) {
        Device d = s.device;
        Clip clip = Clip.of(d);
        int serial = 0;
        long next = System.currentTimeMillis();
        try {
            for (int n = 0; !s.stopped && System.currentTimeMillis() - s.lastSeen < 5000; n++) {
                long sec = s.start > 0 ? s.start + n / Clip.FPS : System.currentTimeMillis() / 1000;
                if (s.end > 0 && sec >= s.end) break;
                int f = n % clip.frames.size();
                int type = (clip.hevc ? 3 : 1) + (clip.key.get(f) ? 0 : 1);
                for (int ch = 0; ch < d.channels; ch++)
                    if ((s.channels >> ch & 1) != 0) serial = frame(s, serial, type, ch, sec, clip.frames.get(f));
                for (int ch = 0; ch < d.channels; ch++)
                    if ((s.audio >> ch & 1) != 0) {
                        int size = 8000 / Clip.FPS, off = (n * size) % (Clip.ULAW.length - size);
                        serial = frame(s, serial, 0x20, ch, sec, Arrays.copyOfRange(Clip.ULAW, off, off + size));
                    }
                next += 1000 / Clip.FPS;
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // the socket closed
        }
    }

    private static int frame(FleetServer.Session s, int serial, int type, int ch, long sec, byte[] data) throws IOException {
        for (int off = 0, first = 1; off < data.length; first = 0) {
            int head = first == 1 ? 12 : 3, n = Math.min(PACKET - head, data.length - off);
            byte[] p = new byte[head + n];
            serial = (serial + 1) & 0xFFFF;
            p[0] = (byte) serial;
            p[1] = (byte) (serial >> 8);
            p[2] = (byte) (type | (first == 1 ? 0x80 : 0));
            if (first == 1) {
                p[3] = (byte) ch;
                FleetServer.le32(p, 4, (int) sec);
                FleetServer.le32(p, 8, (int) (System.currentTimeMillis() % 1000 * 1000));
            }
            System.arraycopy(data, off, p, head, n);
            off += n;
            send(p, s.peer);
            s.device.sent.incrementAndGet();
        }
        return serial;
    }

    private static void send(byte[] b, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(b, b.length, to));
    }
}
