/*
 * Stands in for the SMS gateway of Taiwan phone accounts (AccountManagementUtil
 * .AccountManagementCamHttpActionPhone): POST with an empty body to
 *   https://sms-gateway.example/api/net/sendsms.aspx?phonenumber=<p>  -> sends a code (outbox)
 *   https://sms-gateway.example/api/net/checksms.aspx?phonenumber=<p>&VerificationCode=<c>
 * answering {"conform":"Y"} or {"conform":"N"}. The code is the one the account API then accepts
 * for that phone number.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

final class SmsGateway implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        CloudServer.body(ex);
        Map<String, String> q = CloudServer.form(ex.getRequestURI().getRawQuery());
        String phone = q.getOrDefault("phonenumber", "");
        boolean ok;
        synchronized (CloudServer.class) {
            switch (ex.getRequestURI().getPath()) {
                case "/api/net/sendsms.aspx":
                    ok = !phone.isEmpty();
                    if (ok) CloudServer.sendCode(phone, "SMS");
                    break;
                case "/api/net/checksms.aspx":
                    ok = !phone.isEmpty() && q.getOrDefault("VerificationCode", "").equals(CloudServer.outbox.get(phone));
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
            }
        }
        CloudServer.reply(ex, "{\"conform\":\"" + (ok ? "Y" : "N") + "\"}");
    }
}
