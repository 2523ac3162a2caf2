/*
 * A camera, NVR or DVR registered with the P2P stand-ins (stubs.p2p.FleetServer): what the fleet
 * server, the UDP camera and the TCP relay answer from and change. Tests set it up and read it
 * back; the device id the servers hand out is the UID.
 */
package stubs.p2p;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Device {
    public final String uid, account, password;
    public final int channels;
    /** Model type the fleet server reports in Q05 B: ("t06" door, "t06b" IO relays, "" others). */
    public volatile String type = "";
    /** The camera and the relay send the H.265 clip instead of the H.264 one. */
    public volatile boolean h265;
    /** The phone cannot reach the camera directly (a NAT in the way): only the relay works. */
    public volatile boolean noDirect;
    /** Last D12 action per channel (UP, DN, LT, RT, ZI, ZO, STOP). */
    public final Map<Integer, String> ptz = new ConcurrentHashMap<>();
    /** Talk audio received from the app, over UDP or through the relay. */
    public final ByteArrayOutputStream talk = new ByteArrayOutputStream();
    /** What the servers were asked for this device, in order ("0x1C", "p2p1", "D18 2 ON", ...). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Media datagrams the camera sent and frames the relay sent. */
    public final AtomicInteger sent = new AtomicInteger();

    private final StringBuilder relays = new StringBuilder("0000");
    private final List<long[]> recordings = new ArrayList<>();
    private final List<Object[]> track = new ArrayList<>();

    Device(String uid, String account, String password, int channels) {
        this.uid = uid;
        this.account = account;
        this.password = password;
        this.channels = channels;
    }

    /** Relay states, one character per relay, '1' = on. */
    public synchronized String relays() {
        return relays.toString();
    }

    public synchronized void setRelays(String states) {
        relays.setLength(0);
        relays.append(states);
    }

    synchronized boolean setRelay(int relay, boolean on) {
        if (relay < 0 || relay >= relays.length()) return false;
        relays.setCharAt(relay, on ? '1' : '0');
        return true;
    }

    /** A recording from start to end (epoch s); type 0 normal, 1 manual, 2/4 alarm. */
    public synchronized void addRecording(long start, long end, int type) {
        recordings.add(new long[]{start, end, type});
        recordings.sort((a, b) -> Long.compare(a[0], b[0]));
    }

    synchronized List<long[]> recordings() {
        return new ArrayList<>(recordings);
    }

    /** A GPS fix at time (epoch s): the last one is the device's position, all make its track. */
    public synchronized void addGps(long time, double lat, double lon, double knots, double course) {
        SimpleDateFormat f = new SimpleDateFormat("HHmmss.SSS,'A',", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat day = new SimpleDateFormat("ddMMyy", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date(time * 1000);
        String body = "GPRMC," + f.format(d)
                + String.format(Locale.US, "%02d%07.4f,%s,%03d%07.4f,%s,%.2f,%.2f,", (int) Math.abs(lat),
                (Math.abs(lat) % 1) * 60, lat < 0 ? "S" : "N", (int) Math.abs(lon), (Math.abs(lon) % 1) * 60,
                lon < 0 ? "W" : "E", knots, course)
                + day.format(d) + ",,,A";
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        track.add(new Object[]{time, "$" + body + String.format("*%02X", sum)});
    }

    /** The last fix as {time, $GPRMC sentence}, or null. */
    synchronized Object[] position() {
        return track.isEmpty() ? null : track.get(track.size() - 1);
    }

    synchronized List<Object[]> track(long from, long to) {
        List<Object[]> r = new ArrayList<>();
        for (Object[] fix : track)
            if ((Long) fix[0] >= from && (Long) fix[0] <= to) r.add(fix);
        return r;
    }

    synchronized void addTalk(byte[] b, int off, int len) {
        talk.write(b, off, len);
    }
}
