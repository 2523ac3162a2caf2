/*
 * Stands in for the vendor cloud on 127.0.0.2 (stubs/hosts), over https on port 443 with the key
 * of target/stubs-tls.p12:
 *   - the account API, POST https://cloud-account.example/cloudWeb/newAppAction.do? (AccountApi);
 *   - the push/version API, POST .../cloudWeb/cloudAPIsAction.do on cloud.vendor.example,
 *     api.camcloud.example and cloudapi.camvendor.example (PushApi);
 *   - the SMS gateway, POST https://sms-gateway.example/api/net/sendsms.aspx and checksms.aspx
 *     (SmsGateway).
 * No client of the app uses plain http to these hosts, so there is no port 80.
 * The state (accounts with their devices and groups, shares, verification codes, alarms, push
 * tokens, the latest app version) lives here; tests read and set it through the static methods.
 * A verification code is "mailed" (or sent by SMS) by putting it in the outbox and printing it.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {

    static final String HOST = "127.0.0.2";

    /** An account of the account API. Devices are kept with the keys of getDeviceList. */
    static final class Account {
        final String email;
        String pwd;
        String name;
        final List<Map<String, String>> devices = new ArrayList<>();
        final List<Group> groups = new ArrayList<>();

        Account(String email, String pwd, String name) {
            this.email = email;
            this.pwd = pwd;
            this.name = name;
        }
    }

    /** A device group; members are {SERIAL_NO, GMS_SERIAL_NO}. */
    static final class Group {
        final String serial;
        String name;
        List<Map<String, String>> members;

        Group(String serial, String name, List<Map<String, String>> members) {
            this.serial = serial;
            this.name = name;
            this.members = members;
        }
    }

    /** A multi-device share: type M (device serials) or G (one group serial). */
    static final class Share {
        final String owner;
        final String type;
        final List<String> serials;

        Share(String owner, String type, List<String> serials) {
            this.owner = owner;
            this.type = type;
            this.serials = serials;
        }
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Share> shares = new HashMap<>();
    static final Map<String, List<String>> shareTargets = new HashMap<>();
    static final Map<String, String> outbox = new HashMap<>();
    static final List<Map<String, String>> alarms = new ArrayList<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, String> pushDevices = new HashMap<>();
    static String latestVersion = "1.0.0";
    private static int nextSerial = 1000;
    private static final Random random = new Random();
    private static HttpsServer server;

    private CloudServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/stubs-tls.p12")) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/cloudWeb/newAppAction.do", new AccountApi());
            server.createContext("/cloudWeb/cloudAPIsAction.do", new PushApi());
            server.createContext("/api/net/", new SmsGateway());
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println("[cloud] listening on https://" + HOST + ":443");
        } catch (Exception e) {
            throw new IllegalStateException("cloud stand-in did not start", e);
        }
    }

    // ---- Java API for tests and runs ----

    /** Creates (or replaces) an account as if it had registered. */
    public static synchronized void addAccount(String email, String pwd, String name) {
        accounts.put(email, new Account(email, pwd, name));
    }

    /** Adds a device to an account; fields use the keys of getDeviceList. Returns its SERIAL_NO. */
    public static synchronized String addDevice(String email, Map<String, String> fields) {
        Map<String, String> device = new LinkedHashMap<>(fields);
        device.put("SERIAL_NO", newSerial());
        accounts.get(email).devices.add(device);
        return device.get("SERIAL_NO");
    }

    /** The account's devices as getDeviceList sends them, or null without such an account. */
    public static synchronized List<Map<String, String>> devices(String email) {
        Account a = accounts.get(email);
        if (a == null) return null;
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> d : a.devices) copy.add(new LinkedHashMap<>(d));
        return copy;
    }

    /** The account's group names, or null without such an account. */
    public static synchronized List<String> groups(String email) {
        Account a = accounts.get(email);
        if (a == null) return null;
        List<String> names = new ArrayList<>();
        for (Group g : a.groups) names.add(g.name);
        return names;
    }

    /** The last verification code mailed (or sent by SMS) to this e-mail address or phone number. */
    public static synchronized String outbox(String address) {
        return outbox.get(address);
    }

    /** Sets the newest app version the version check answers. */
    public static synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /**
     * Queues an alarm for the next alarm sync (pushData ACTION 006). Keys: EVENT, REASON, CHANNEL,
     * DEVICE_TYPE, EVENT_TIME, ADDRESS, STREAMPORT, ACCOUNT, PASSWORD, DEVICE_ID, NAME.
     */
    public static synchronized void addAlarm(Map<String, String> alarm) {
        alarms.add(new LinkedHashMap<>(alarm));
    }

    /** The push token (TOKEN_ID) a phone id (MAC) registered with ACTION 003, or null. */
    public static synchronized String token(String mac) {
        return tokens.get(mac);
    }

    /** The DEVICES json a phone id (MAC) last uploaded with ACTION 005, or null. */
    public static synchronized String pushDevices(String mac) {
        return pushDevices.get(mac);
    }

    // ---- shared by the handlers ----

    static String newSerial() {
        return String.valueOf(nextSerial++);
    }

    /** Makes a 6-digit code for the address, keeps it in the outbox and prints it. */
    static String sendCode(String address, String how) {
        String code = String.format("%06d", random.nextInt(1000000));
        outbox.put(address, code);
        System.out.println("[cloud] " + how + " to " + address + ": verification code " + code);
        return code;
    }

    static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** Parses k=v&k=v; a value that starts with '{' or '[' was sent raw and is kept as it is. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            if (!value.startsWith("{") && !value.startsWith("[")) {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    // kept raw
                }
            }
            m.put(key, value);
        }
        return m;
    }

    static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
