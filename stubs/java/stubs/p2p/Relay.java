/*
 * Stands in for the TCP relay (127.0.0.3, the address of a 0x1E reply), as connect/p2p/
 * fuho_p2p_fleetSrv (runVDVR, runVDVRAudio, runVDVR_PB, runVDVR_GetGPS) and tool/relay_voice/
 * talkGK log in and read: a "3GTX" "V100" login (type 2, body 0xA4 for live and talk, 0xB0 for
 * playback and GPS) with the device account/password at 16/48 and the device id at 112, answered
 * with 16 bytes, then
 * - live video (byte 176 = 2, 177 = 1, channel + 1 at 178): "3GTSV100" frames with the 36-byte
 *   header (serial 8, seconds 12, length 16; info 20-35: [2] channel + 1, [5] resolution code,
 *   [6] fps, [13] 0x01/0x03 H.264 I/P or 0x10/0x12 H.265 I/P) at the clip's frame rate;
 * - live audio (177 = 2): the same header with [24] 'A', [25] 5 and mu-law payloads;
 * - playback (0xB0, "<start>_<span>_2" at 144, channel mask at 184): frames of every channel in the
 *   mask with the recording time from start, and mu-law (type 0, [1] = 2) for each, for span
 *   seconds; the app logs in again from the last time it got;
 * - GPS (0xB0, "<start>_<span>_4"): the device's fixes in that time as "3GDCV100" records (serial,
 *   time, 12 bytes from 'G', 80 bytes of $GPRMC), then "3GDE";
 * - talk (176 = 1): 36-byte headers (length at 16, 'A' at 24 for audio) and their payloads; the
 *   audio is kept in Device.talk.
 * A wrong account or password, or an unknown device id, closes the connection.
 */
package stubs.p2p;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Relay {
    static final int PORT = 8900;
    private static final int AUDIO = 480;

    private Relay() {
    }

    static void start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(FleetServer.HOST, PORT));
        FleetServer.daemon(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    FleetServer.daemon(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[16];
            in.readFully(head);
            if (!FleetServer.str(head, 0, 8).equals("3GTXV100")) return;
            byte[] r = new byte[16 + FleetServer.le32(head, 12)];
            System.arraycopy(head, 0, r, 0, 16);
            in.readFully(r, 16, r.length - 16);
            Device d = FleetServer.login(FleetServer.str(r, 112, 32), FleetServer.str(r, 16, 32), FleetServer.str(r, 48, 32));
            if (d == null) return;
            boolean talk = r.length == 16 + 0xA4 && r[176] == 1;
            if (!talk) in.readFully(new byte[500 - r.length]); // the zeros of the 500-byte request
            byte[] ack = new byte[16];
            System.arraycopy(head, 0, ack, 0, 8);
            FleetServer.le32(ack, 8, 1);
            out.write(ack);
            if (r.length == 16 + 0xB0) {
                String[] p = FleetServer.str(r, 144, 32).split("_");
                long start = Long.parseLong(p[0]), span = Long.parseLong(p[1]);
                if (p[2].equals("4")) gps(d, out, start, span);
                else playback(d, out, start, span, FleetServer.le64(r, 184));
            } else if (r[176] == 2 && r[177] == 2) {
                d.log.add("relay audio " + (r[178] - 1));
                audio(d, out, r[178] - 1);
            } else if (!talk) {
                d.log.add("relay live " + (r[178] - 1));
                live(d, out, r[178] - 1);
            } else {
                d.log.add("relay talk");
                while (true) {
                    byte[] h = new byte[36];
                    in.readFully(h);
                    byte[] voice = new byte[FleetServer.le32(h, 16)];
                    in.readFully(voice);
                    if (h[24] == 'A') d.addTalk(voice, 0, voice.length);
                }
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the app closed the connection
        }
    }

    private static void live(Device d, OutputStream out, int ch) throws IOException, InterruptedException {
        Clip clip = Clip.of(d);
        long next = System.currentTimeMillis();
        for (int n = 0; ; n++) {
            int f = n % clip.frames.size();
            out.write(frame(n + 1, System.currentTimeMillis() / 1000, ch, type(clip, f), clip.frames.get(f)));
            d.sent.incrementAndGet();
            next += 1000 / Clip.FPS;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    private static void audio(Device d, OutputStream out, int ch) throws IOException, InterruptedException {
        long next = System.currentTimeMillis();
        for (int n = 0; ; n++) {
            int off = (n * AUDIO) % (Clip.ULAW.length - AUDIO);
            byte[] f = frame(n + 1, System.currentTimeMillis() / 1000, ch, 0, Arrays.copyOfRange(Clip.ULAW, off, off + AUDIO));
            f[24] = 'A';
            f[25] = 5;
            out.write(f);
            d.sent.incrementAndGet();
            next += AUDIO / 8;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    private static void playback(Device d, OutputStream out, long start, long span, long channels)
            throws IOException, InterruptedException {
        d.log.add("relay playback " + start);
        Clip clip = Clip.of(d);
        long next = System.currentTimeMillis();
        int serial = 0; // of the video frames only: a P-frame must follow the previous video frame
        for (int n = 0; n < span * Clip.FPS; n++) {
            int f = n % clip.frames.size();
            long sec = start + n / Clip.FPS;
            for (int ch = 0; ch < d.channels; ch++) {
                if ((channels >> ch & 1) == 0) continue;
                out.write(frame(++serial, sec, ch, type(clip, f), clip.frames.get(f)));
                int size = 8000 / Clip.FPS, off = (n * size) % (Clip.ULAW.length - size);
                byte[] a = frame(n + 1, sec, ch, 0, Arrays.copyOfRange(Clip.ULAW, off, off + size));
                a[21] = 2;
                out.write(a);
                d.sent.addAndGet(2);
            }
            next += 1000 / Clip.FPS;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    private static void gps(Device d, OutputStream out, long start, long span) throws IOException {
        d.log.add("relay gps " + start);
        int serial = 0;
        for (Object[] fix : d.track(start, start + span)) {
            byte[] rec = new byte[8 + 4 + 4 + 12 + 80];
            System.arraycopy("3GDCV100".getBytes(StandardCharsets.US_ASCII), 0, rec, 0, 8);
            FleetServer.le32(rec, 8, ++serial);
            FleetServer.le32(rec, 12, (int) (long) (Long) fix[0]);
            rec[16] = 'G';
            byte[] rmc = ((String) fix[1]).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(rmc, 0, rec, 28, Math.min(80, rmc.length));
            out.write(rec);
        }
        out.write("3GDE\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static int type(Clip clip, int f) {
        return clip.hevc ? (clip.key.get(f) ? 0x10 : 0x12) : (clip.key.get(f) ? 0x01 : 0x03);
    }

    /** "3GTSV100", serial, seconds, length, 16 bytes of info, payload: one write per frame. */
    private static byte[] frame(int serial, long sec, int ch, int type, byte[] data) {
        byte[] f = new byte[36 + data.length];
        System.arraycopy("3GTSV100".getBytes(StandardCharsets.US_ASCII), 0, f, 0, 8);
        FleetServer.le32(f, 8, serial);
        FleetServer.le32(f, 12, (int) sec);
        FleetServer.le32(f, 16, data.length);
        f[22] = (byte) (ch + 1); // [25], the resolution code, stays 0: the app's default is 320x240
        f[26] = Clip.FPS;
        f[33] = (byte) type;
        System.arraycopy(data, 0, f, 36, data.length);
        return f;
    }
}
