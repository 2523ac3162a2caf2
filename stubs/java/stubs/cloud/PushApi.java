/*
 * Stands in for the push/version API, POST .../cloudWeb/cloudAPIsAction.do on cloud.vendor.example,
 * api.camcloud.example and cloudapi.camvendor.example: method=pushData (in the query or the form
 * body) with devices=<json> (URL-encoded or raw), by the json's ACTION:
 *   003 token (ServerUtilities.FCM_TokenID_To_Server): keeps TOKEN_ID for MAC;
 *   005 device list (uploadDeviceListDataThread): keeps DEVICES for MAC;
 *   006 alarm sync (uploadAlarmDataThread): answers [[the events it got, SERVER_UPDATE_FLAG "Y"],
 *       [the queued alarms]] and empties the queue;
 *   007 version check (versionCheckThread): answers {"VERSION": the latest version}.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushApi implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = CloudServer.form(ex.getRequestURI().getRawQuery());
        p.putAll(CloudServer.form(CloudServer.body(ex)));
        String reply;
        synchronized (CloudServer.class) {
            try {
                reply = answer(p);
            } catch (Exception e) {
                reply = "{\"STATUS\":\"999\"}";
            }
        }
        CloudServer.reply(ex, reply);
    }

    private static String answer(Map<String, String> p) throws Exception {
        if (!"pushData".equals(p.get("method"))) return "{\"STATUS\":\"999\"}";
        JSONObject data = new JSONObject(p.get("devices"));
        String mac = data.optString("MAC");
        switch (data.optString("ACTION")) {
            case "003":
                CloudServer.tokens.put(mac, data.getString("TOKEN_ID"));
                return "{\"STATUS\":\"000\"}";
            case "005":
                CloudServer.pushDevices.put(mac, data.getJSONArray("DEVICES").toString());
                return "{\"STATUS\":\"000\"}";
            case "006": {
                JSONArray events = data.getJSONArray("DEVICES");
                JSONArray received = new JSONArray();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.getJSONObject(i);
                    received.put(new JSONObject().put("EVENT_TIME", e.optString("EVENT_TIME"))
                            .put("CHANNEL", e.optString("CHANNEL")).put("DEVICE_ADDRESS", e.optString("DEVICE_ADDRESS"))
                            .put("STREAM_PORT", e.optString("STREAM_PORT")).put("SERVER_UPDATE_FLAG", "Y"));
                }
                JSONArray push = new JSONArray();
                for (Map<String, String> alarm : CloudServer.alarms) push.put(new JSONObject(alarm));
                CloudServer.alarms.clear();
                return new JSONArray().put(received).put(push).toString();
            }
            case "007":
                return new JSONObject().put("VERSION", CloudServer.latestVersion).toString();
            default:
                return "{\"STATUS\":\"999\"}";
        }
    }
}
