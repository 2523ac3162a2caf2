/*
 * One HTTP request as the app's camera clients send it over a plain socket: hand-built requests
 * are 500-byte buffers with NULs after the blank line, so NULs and line ends before a request line
 * are skipped; the body is Content-Length bytes. Replies are written raw, each in one write, so
 * that readers taking "status line + exactly one header line + one read" get it whole.
 */
package stubs.camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class Request {
    String method;
    String path;
    String query = "";
    final Map<String, String> headers = new HashMap<>();
    byte[] body = new byte[0];

    /** The next request on the connection, or null at its end. */
    static Request read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (head.size() == 0 && (c == 0 || c == '\r' || c == '\n')) continue;
            head.write(c);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
        }
        if (c < 0) return null;
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        String[] first = lines[0].split(" ");
        Request r = new Request();
        r.method = first[0];
        String target = first.length > 1 ? first[1] : "/";
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) r.query = target.substring(q + 1);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
        r.body = in.readNBytes(length);
        return r;
    }

    /** Value of name=value in the query, or null. */
    String param(String name) {
        for (String item : query.split("&"))
            if (item.startsWith(name + "=")) return item.substring(name.length() + 1);
        return null;
    }

    /** "user:password" of the Basic Authorization header, or "". */
    String credentials() {
        String auth = headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Basic ")) return "";
        try {
            return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Status line, one Content-Type header, the body; the connection is closed after it. */
    static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        all.write(body);
        out.write(all.toByteArray());
        out.flush();
    }

    static void reply(OutputStream out, String status, String text) throws IOException {
        reply(out, status, "text/plain", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static void unauthorized(OutputStream out, String realm) throws IOException {
        out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"" + realm + "\"\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
