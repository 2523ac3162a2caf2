/*
 * Stands in for the cloud account API, POST https://cloud-account.example/cloudWeb/newAppAction.do?
 * with a form body method=...&... (tool/AccountManagementUtil). Every reply is one JSON object
 * whose values are JSON strings, with STATUS "000" on success or the code the app shows:
 * 001 data missing, 002 account registered, 003 wrong verification code, 006 no such account,
 * 007 wrong password, 011 no such device/group, 012 nothing to delete, 015 share not found,
 * 999 anything else. CheckLoginAccount answers 002 (registered) or 006 (free).
 * Share links carry d1 = Base64 of the sharer's e-mail, d2 = device or share serial, name, count
 * and share_type, on https://cloud-account.example/share (TabbedActivity's VIEW filter).
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.cloud.CloudServer.Account;
import stubs.cloud.CloudServer.Group;
import stubs.cloud.CloudServer.Share;

/**
 * Answers each form POST of the account API from the shared maps of CloudServer (accounts, shares,
 * share targets and the verification-code outbox), which it reads and changes directly. The method
 * parameter picks a case: registration, code checks, single shares and share lookups need no
 * password, while the rest first require the account's password to match. A multi share is stored
 * as a Share that holds the owner, a type and serials. The devices it covers are worked out again
 * on each lookup from the owner's current devices and groups, so a device deleted later drops out
 * of the share. Any exception while answering becomes STATUS 999.
 */
final class AccountApi implements HttpHandler {

    /** Request parameter -> device key of getDeviceList. */
    private static final String[][] DEVICE_KEYS = {
            {"name", "NAME"}, {"type", "TYPE"}, {"address", "ADDRESS"}, {"sport", "SPORT"},
            {"is_p2p", "IS_P2P"}, {"p2p_uid", "P2P_UID"}, {"d_acc", "D_ACC"}, {"d_pwd", "D_PWD"},
            {"tot_ch", "TOT_CH"}, {"is_audio", "IS_AUDIO"}, {"is_main", "IS_MAIN"}, {"mac", "MAC"},
            {"is_conn_wifi", "IS_CONN_WIFI"}, {"wifi_name", "WIFI_NAME"}, {"wifi_pwd", "WIFI_PASSWORD"},
            {"hport", "HPORT"}, {"is_push", "IS_PUSH"}};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = CloudServer.form(CloudServer.body(ex));
        String reply;
        // No two answers of this handler run at once, so a reply never sees accounts, shares or
        // codes half changed by another request on another server thread.
        synchronized (CloudServer.class) {
            try {
                reply = answer(p).toString();
            } catch (Exception e) {
                reply = "{\"STATUS\":\"999\"}";
            }
        }
        CloudServer.reply(ex, reply);
    }

    private static JSONObject answer(Map<String, String> p) throws Exception {
        String method = p.getOrDefault("method", "");
        String email = p.getOrDefault("email", "");
        // This is null for an unknown or missing email, which the cases below turn into 006 or
        // 002.
        Account a = CloudServer.accounts.get(email);
        switch (method) {
            case "genVerifCodeByRegister":
                if (email.isEmpty()) return status("001");
                if (a != null) return status("002");
                CloudServer.sendCode(email, "mail");
                return status("000");
            case "CheckLoginAccount":
                // This case reads the address from "account", not "email".
                return status(CloudServer.accounts.containsKey(p.getOrDefault("account", "")) ? "002" : "006");
            case "getVerifCode":
                // The check only reads the outbox, so the code stays valid for a later
                // RegisterAccount or updatePasswordForget.
                return status(codeOk(email, p) ? "000" : "003");
            case "RegisterAccount":
                if (email.isEmpty() || p.getOrDefault("pwd", "").isEmpty()) return status("001");
                // The code is checked before the address, so an address that is already registered
                // but sent with a wrong code gets 003, not 002.
                if (!codeOk(email, p)) return status("003");
                if (a != null) return status("002");
                CloudServer.addAccount(email, p.get("pwd"), p.getOrDefault("name", ""));
                return status("000");
            case "genVerifCodeByForget":
                if (a == null) return status("006");
                CloudServer.sendCode(email, "mail");
                return status("000");
            case "updatePasswordForget":
                if (!codeOk(email, p)) return status("003");
                if (a == null) return status("006");
                a.pwd = p.getOrDefault("pwd", "");
                return status("000");
            case "insertDeviceShare":
                // When share_type is present, this leaves the switch, and the password-checked
                // switch below answers it as a multi share.
                if (p.containsKey("share_type")) break;
                return shareSingle(a, p.getOrDefault("serialno", ""));
            case "getSingleDevice":
                return singleDevice(p);
            case "getMutiDevice":
                return mutiDevice(p);
            default:
                break;
        }

        // the methods below are made by a logged-in account
        String pwd = p.get(method.equals("changePassword") ? "oldpwd" : "pwd");
        if (a == null) return status("006");
        if (!a.pwd.equals(pwd)) return status("007");
        switch (method) {
            case "LoginAccount":
                return status("000").put("NAME", a.name);
            case "changePassword":
                a.pwd = p.getOrDefault("newpwd", "");
                return status("000");
            case "changeUserName":
                a.name = p.getOrDefault("username", "");
                return status("000");
            case "deleteAccount":
                CloudServer.accounts.remove(email);
                return status("000");
            case "insertDeviceData": {
                Map<String, String> device = new LinkedHashMap<>();
                // The serial comes from the server, and any device key left out of the request is
                // stored as "".
                device.put("SERIAL_NO", CloudServer.newSerial());
                for (String[] k : DEVICE_KEYS) device.put(k[1], p.getOrDefault(k[0], ""));
                a.devices.add(device);
                return status("000").put("SERIAL_NO", device.get("SERIAL_NO"));
            }
            case "getDeviceList": {
                JSONArray list = new JSONArray();
                for (Map<String, String> d : a.devices) list.put(new JSONObject(d));
                return status("000").put("LIST", list);
            }
            case "updateDeviceData": {
                Map<String, String> device = device(a, p.getOrDefault("serial_no", ""));
                if (device == null) return status("011");
                // Unlike insert, only the keys the request names are overwritten, and the rest
                // keep their values.
                for (String[] k : DEVICE_KEYS) if (p.containsKey(k[0])) device.put(k[1], p.get(k[0]));
                return status("000");
            }
            case "deleteDeviceData":
                // An unknown serial makes device return null, and removing null finds nothing in a
                // list of maps, so the reply is 012.
                return status(a.devices.remove(device(a, p.getOrDefault("serial_no", ""))) ? "000" : "012");
            case "insertDeviceShare":
                return shareMulti(a, p.getOrDefault("share_type", ""), new JSONArray(p.getOrDefault("muti_serialno", "[]")));
            case "getShareAccountList": {
                JSONArray list = new JSONArray();
                // The default list is not stored, so an owner who never shared gets an empty LIST.
                for (String target : CloudServer.shareTargets.getOrDefault(email, new ArrayList<>()))
                    list.put(new JSONObject().put("EMAIL", target));
                return status("000").put("LIST", list);
            }
            case "insertGroupData": {
                // A missing list gives a group with no members.
                Group g = new Group(CloudServer.newSerial(), p.getOrDefault("name", ""), members(p.get("list")));
                a.groups.add(g);
                return status("000").put("SERIAL_NO", g.serial);
            }
            case "updateGroupData": {
                Group g = group(a, p.getOrDefault("serialno", ""));
                if (g == null) return status("011");
                g.name = p.getOrDefault("name", "");
                g.members = members(p.get("list"));
                return status("000");
            }
            case "deleteGroupData":
                return status(a.groups.remove(group(a, p.getOrDefault("serialno", ""))) ? "000" : "012");
            case "getGroupData": {
                JSONArray list = new JSONArray();
                // Groups are listed with their members under DATA here, but under LIST in a
                // guest's mutiDevice reply.
                for (Group g : a.groups) list.put(groupJson(g, "DATA"));
                return status("000").put("LIST", list);
            }
            default:
                return status("999");
        }
    }

    /** Single share (no password; a GMS serial is already cut at '_' by the app); URL is always sent. */
    private static JSONObject shareSingle(Account a, String serial) throws Exception {
        // An unknown account gives 006 and an unknown device gives 011, both with an empty URL,
        // and a success link has empty count and share_type.
        Map<String, String> device = a == null ? null : device(a, serial);
        if (device == null) return status(a == null ? "006" : "011").put("URL", "");
        return status("000").put("URL", shareUrl(a.email, serial, device.get("NAME"), "", ""));
    }

    /** Multi share: M = the listed devices, G = the one listed group. */
    private static JSONObject shareMulti(Account a, String type, JSONArray selected) throws Exception {
        List<String> serials = new ArrayList<>();
        for (int i = 0; i < selected.length(); i++)
            serials.add(selected.getJSONObject(i).getString("SERIAL_NO").split("_")[0]);
        // The share is built before any checks, but it is only kept (at shares.put) once they
        // pass.
        Share share = new Share(a.email, type, serials);
        List<Map<String, String>> devices = sharedDevices(a, share);
        String name;
        if (type.equals("G")) {
            // For a group share, the first listed serial is the group's own serial.
            Group g = serials.isEmpty() ? null : group(a, serials.get(0));
            if (g == null) return status("011");
            name = g.name;
        } else {
            if (devices.isEmpty()) return status("011");
            List<String> names = new ArrayList<>();
            for (Map<String, String> d : devices) names.add(d.get("NAME"));
            // For example, devices named Front and Back give the link name "Front@@Back".
            name = String.join("@@", names);
        }
        String serial = CloudServer.newSerial();
        CloudServer.shares.put(serial, share);
        // count is the number of distinct devices resolved, which for a group is fewer than its
        // members when two members point at one device.
        return status("000").put("SERIAL_NO", serial)
                .put("URL", shareUrl(a.email, serial, name, String.valueOf(devices.size()), type));
    }

    private static JSONObject singleDevice(Map<String, String> p) throws Exception {
        // Here the email parameter is the link's Base64 d1, and a value that does not decode gives
        // "", so no account matches and the reply is 015.
        Account owner = CloudServer.accounts.get(decodeMail(p.getOrDefault("email", "")));
        Map<String, String> device = owner == null ? null : device(owner, p.getOrDefault("serialno", ""));
        if (device == null) return status("015");
        return status("000").put("LIST", new JSONObject(device));
    }

    /** Guest (no target_email): the share's devices and groups; else they are added to the target. */
    private static JSONObject mutiDevice(Map<String, String> p) throws Exception {
        // A plain dec_email wins over the Base64 enc_email.
        String ownerMail = p.containsKey("dec_email") ? p.get("dec_email") : decodeMail(p.getOrDefault("enc_email", ""));
        Share share = CloudServer.shares.get(p.getOrDefault("serialno", ""));
        Account owner = CloudServer.accounts.get(ownerMail);
        // The share must belong to the decoded owner, so a valid share serial paired with another
        // account's d1 gives 015.
        if (share == null || owner == null || !share.owner.equals(ownerMail)) return status("015");
        List<Map<String, String>> devices = sharedDevices(owner, share);
        // This is null if the group was deleted after sharing, and then only the resolved devices
        // go out.
        Group group = share.type.equals("G") ? group(owner, share.serials.get(0)) : null;

        String targetMail = p.getOrDefault("target_email", "");
        // Without target_email the reply only describes the share, and nothing is stored.
        if (targetMail.isEmpty()) {
            JSONArray deviceData = new JSONArray();
            for (Map<String, String> d : devices) deviceData.put(new JSONObject(d));
            JSONArray groupData = new JSONArray();
            if (group != null) groupData.put(groupJson(group, "LIST"));
            return status("000").put("DEVICE_DATA", deviceData).put("GROUP_DATA", groupData);
        }

        Account target = CloudServer.accounts.get(targetMail);
        if (target == null) return status("006");
        // This maps each owner serial to the serial of its copy, so the copied group can point at
        // the target's own devices.
        Map<String, String> newSerials = new HashMap<>();
        for (Map<String, String> d : devices) {
            Map<String, String> copy = new LinkedHashMap<>(d);
            copy.put("SERIAL_NO", CloudServer.newSerial());
            target.devices.add(copy);
            newSerials.put(d.get("SERIAL_NO"), copy.get("SERIAL_NO"));
        }
        if (group != null) {
            List<Map<String, String>> members = new ArrayList<>();
            for (Map<String, String> m : group.members) {
                Map<String, String> member = new LinkedHashMap<>(m);
                String gms = m.get("GMS_SERIAL_NO");
                // A member whose device was not copied (because it is no longer on the owner's
                // list) gets "" instead of the owner's serial.
                if (gms.isEmpty()) member.put("SERIAL_NO", newSerials.getOrDefault(m.get("SERIAL_NO"), ""));
                else member.put("GMS_SERIAL_NO", newSerials.getOrDefault(gms, ""));
                members.add(member);
            }
            target.groups.add(new Group(CloudServer.newSerial(), group.name, members));
        }
        // The target is appended each time, so accepting the same share twice lists the address
        // twice and copies the devices twice.
        CloudServer.shareTargets.computeIfAbsent(ownerMail, k -> new ArrayList<>()).add(targetMail);
        return status("000").put("INSERT_SUCCESS", "Y");
    }

    /** The owner's devices a share names (for a group, the devices its members live on). */
    private static List<Map<String, String>> sharedDevices(Account owner, Share share) {
        List<String> serials = new ArrayList<>();
        if (share.type.equals("G")) {
            Group g = share.serials.isEmpty() ? null : group(owner, share.serials.get(0));
            if (g != null)
                for (Map<String, String> m : g.members)
                    serials.add(m.get("GMS_SERIAL_NO").isEmpty() ? m.get("SERIAL_NO") : m.get("GMS_SERIAL_NO"));
        } else {
            serials.addAll(share.serials);
        }
        List<Map<String, String>> devices = new ArrayList<>();
        for (String serial : serials) {
            Map<String, String> d = device(owner, serial);
            // Unknown serials are skipped, and a device named by several members is listed once.
            if (d != null && !devices.contains(d)) devices.add(d);
        }
        return devices;
    }

    private static boolean codeOk(String address, Map<String, String> p) {
        String code = CloudServer.outbox.get(address);
        // This is false when no code was sent to the address or the request has no code.
        return code != null && code.equals(p.get("code"));
    }

    private static Map<String, String> device(Account a, String serial) {
        // The first device with that serial wins, and null means the account has none.
        for (Map<String, String> d : a.devices) if (d.get("SERIAL_NO").equals(serial)) return d;
        return null;
    }

    private static Group group(Account a, String serial) {
        for (Group g : a.groups) if (g.serial.equals(serial)) return g;
        return null;
    }

    private static List<Map<String, String>> members(String list) throws Exception {
        JSONArray array = new JSONArray(list == null ? "[]" : list);
        List<Map<String, String>> members = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Map<String, String> m = new LinkedHashMap<>();
            // optString gives "" for a missing key, so every member has both keys, and the isEmpty
            // calls in sharedDevices and mutiDevice never see null.
            m.put("SERIAL_NO", o.optString("SERIAL_NO"));
            m.put("GMS_SERIAL_NO", o.optString("GMS_SERIAL_NO"));
            members.add(m);
        }
        return members;
    }

    private static JSONObject groupJson(Group g, String membersKey) throws Exception {
        JSONArray members = new JSONArray();
        for (Map<String, String> m : g.members) members.put(new JSONObject(m));
        return new JSONObject().put("GROUP_NAME", g.name).put("SERIAL_NO", g.serial).put(membersKey, members);
    }

    private static String shareUrl(String owner, String d2, String name, String count, String type) throws Exception {
        String d1 = Base64.getEncoder().encodeToString(owner.getBytes(StandardCharsets.UTF_8));
        // d1 is URL-encoded because Base64 can contain '+', '/' and '=', but count and share_type
        // are added as they are.
        return "https://cloud-account.example/share?d1=" + URLEncoder.encode(d1, "UTF-8")
                + "&d2=" + URLEncoder.encode(d2, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
                + "&count=" + count + "&share_type=" + type;
    }

    private static String decodeMail(String d1) {
        try {
            // Whitespace around the value is dropped before decoding, and invalid Base64 gives "".
            return new String(Base64.getDecoder().decode(d1.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static JSONObject status(String code) throws Exception {
        // Callers chain put on the result to add LIST, URL or SERIAL_NO next to STATUS.
        return new JSONObject().put("STATUS", code);
    }
}
