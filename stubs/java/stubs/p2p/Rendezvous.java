/*
 * Stands in for the P2P rendezvous server (UDP on 127.0.0.3, the address of a 0x1C reply), as
 * connect/p2p/fuho_p2p0 asks it: "M:p2p0" with the device id, the token of the 0x1C reply and the
 * phone's own D:<lan ip>:<port>, answered with D:<ip>:<port> of the camera (stubs.p2p.Camera).
 * Unknown tokens get no answer.
 */
package stubs.p2p;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Rendezvous {
    static final int PORT = 24681;

    private Rendezvous() {
    }

    static void start() throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(FleetServer.HOST, PORT));
        FleetServer.daemon(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    FleetServer.Vcp q = FleetServer.Vcp.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
                    FleetServer.Session s = FleetServer.sessions.get(Integer.valueOf(q.get("K")));
                    if (!"p2p0".equals(q.get("M")) || s == null) continue;
                    s.device.log.add("p2p0 D:" + q.get("D"));
                    byte[] reply = FleetServer.Vcp.frame(Arrays.asList("M:p2p0", "I:" + s.device.uid, "K:" + s.token,
                            "D:" + FleetServer.HOST + ":" + Camera.PORT));
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (IOException | RuntimeException e) {
                    if (socket.isClosed()) return;
                }
            }
        });
    }
}
