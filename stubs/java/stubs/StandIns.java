/*
 * Starts every stand-in of stubs/ once per JVM, each on the loopback address that stubs/hosts
 * gives its host names.
 */
package stubs;

public final class StandIns {
    private static boolean started;

    private StandIns() {
    }

    public static synchronized void startAll() {
        if (started) return;
        started = true;
        stubs.camera.CameraServers.start();
        stubs.p2p.FleetServer.start();
        stubs.gms.GmsServer.start();
        stubs.cloud.CloudServer.start();
    }
}
