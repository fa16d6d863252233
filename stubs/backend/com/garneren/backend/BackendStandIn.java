/*
 * Stand-in of the app's backend server, written for running and testing here. It serves the one
 * data endpoint (form POSTs to /data.php answered with JSON) and the pictures it hands out, and
 * keeps all its state in memory; nothing is persisted.
 */
package com.garneren.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an HTTP server on a loopback port chosen at startup, with daemon worker threads. Call
 * start() before getUrl(); stop() shuts down the server and its executor. Paths under /pictures/
 * return a stored upload, or a generated one-colour PNG when the name matches the avatar pattern
 * of an existing user or contact. Paths ending in /data.php merge query, form or multipart fields
 * and pass them to dispatch under this object's lock. Dispatch picks a function by the f field,
 * and all functions except verifyAccountInfo, signUp, login and getExamples need a matching
 * authToken. Replies share one requestResult/requestData envelope.
 */
public class BackendStandIn {

    public static class User {
        public String id, email, password, firstName, lastName, picture, authToken, phoneVerificationCode;
        public String fbid = "", friendsFbids = "", username = "", phoneNumber = "";
        public String deviceType, deviceToken, appVersion, timezone;
        public final List<User> friends = new ArrayList<User>();
        public final List<Contact> contacts = new ArrayList<Contact>();
    }

    public static class Contact {
        public String id, firstName, lastName, fieldName, fieldValue, picture;
        public int fieldTypeId;
    }

    public static class Companion {
        public User user;
        public int status; // 0 invited, 1 ignored, 2 joined
    }

    public static class Adventure {
        public String id, name;
        public User leader;
        public final List<Companion> companions = new ArrayList<Companion>();
        public final List<Contact> contactCompanions = new ArrayList<Contact>();
    }

    public static class Story {
        public String id, text;
        public Adventure adventure;
        public User author;
        public final List<Prop> props = new ArrayList<Prop>();
    }

    public static class Prop {
        public String id, text;
        public int typeId; // 1 support, 2 comment
        public User user;
    }

    public static class Invitation {
        public String id;
        public User user, source;
        public Adventure adventure;
        public boolean pending = true;
    }

    public static class Notification {
        public String id;
        public int typeId; // 1 friend joined, 2 joined your adventure
        public User user, source;
        public Adventure adventure;
        public boolean cleared;
    }

    public static final List<String> EXAMPLES = Arrays.asList("Go camping", "Road trip", "Movie night", "Beach day", "Cook dinner together");

    public final List<User> users = new ArrayList<User>();
    public final List<Adventure> adventures = new ArrayList<Adventure>();
    public final List<Story> stories = new ArrayList<Story>();
    public final List<Invitation> invitations = new ArrayList<Invitation>();
    public final List<Notification> notifications = new ArrayList<Notification>();
    /** Uploaded pictures by file name (upload-USERID-N.jpg). */
    public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

    private final Map<String, Integer> mCounters = new HashMap<String, Integer>();
    private final SecureRandom mRandom = new SecureRandom();
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBase;

    private BackendStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    public static BackendStandIn start() throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.mServer.start();
        return backend;
    }

    public String getUrl() {
        return mBase + "/data.php";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public synchronized User findUserByEmail(String email) {
        for (User u : users) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/pictures/")) {
                servePicture(ex, path.substring("/pictures/".length()));
            } else if (path.endsWith("/data.php")) {
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> params = new HashMap<String, String>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                byte[] upload = null;
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    Map<String, byte[]> files = new HashMap<String, byte[]>();
                    parseMultipart(body, boundaryOf(type), params, files);
                    upload = files.get("picture");
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
                JSONObject reply;
                synchronized (this) {
                    reply = dispatch(params, upload);
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                JSONObject reply = reply(0, 0, "Server error: " + e, new JSONArray());
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ignored) {
                ex.close();
            }
        }
    }

    private void servePicture(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        String type = "image/jpeg";
        synchronized (this) {
            bytes = pictures.get(name);
            if (bytes == null) {
                Matcher m = Pattern.compile("avatar-(user|contact)-(\\d+)\\.png").matcher(name);
                boolean known = m.matches() && (m.group(1).equals("user") ? findUser(m.group(2)) != null : findContact(m.group(2)) != null);
                if (known) {
                    bytes = placeholderPng(name);
                    type = "image/png";
                }
            }
        }
        if (bytes == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, bytes);
    }

    private static byte[] placeholderPng(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundaryOf(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                String b = part.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        return "";
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the rest to fields. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        if (boundary.isEmpty()) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int next = indexOf(body, nextDelim, dataStart);
            if (next < 0) break;
            byte[] data = Arrays.copyOfRange(body, dataStart, next);
            Matcher name = namePattern.matcher(headers);
            if (name.find()) {
                if (filePattern.matcher(headers).find()) files.put(name.group(1), data);
                else fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- functions

    private JSONObject dispatch(Map<String, String> p, byte[] upload) throws JSONException {
        String f = p.getOrDefault("f", "");
        switch (f) {
            case "verifyAccountInfo": {
                String error = accountError(p);
                return error == null ? ok(new JSONArray()) : fail(error);
            }
            case "signUp": return signUp(p);
            case "login": {
                User u = findUserByEmail(p.get("email"));
                if (u == null || !u.password.equals(p.getOrDefault("password", ""))) return fail("Wrong email or password.");
                return ok(new JSONArray().put(profile(u)));
            }
            case "getExamples": return ok(new JSONArray(EXAMPLES));
            case "getLoggedInAdventurer": case "saveUsername": case "saveFbidAndAddFriends": case "saveContacts":
            case "savePicture": case "setDeviceToken": case "setAppVersion": case "getFriendsAndContacts":
            case "addAdventure": case "getAdventures": case "addFriendToAdventures": case "respondToAdventureInvitations":
            case "getAdventuresFeed": case "addStory": case "addProp": case "removeProp": case "clearSpecifiedNotifications":
                break;
            default:
                return reply(0, 0, "Unknown function.", new JSONArray());
        }
        User u = findUserByToken(p.get("authToken"));
        if (u == null) return fail("Not signed in.");
        switch (f) {
            case "getLoggedInAdventurer": return ok(new JSONArray().put(profile(u)));
            case "saveUsername": {
                String error = usernameError(p.getOrDefault("username", ""), u);
                if (error != null) return fail(error);
                u.username = p.get("username").trim();
                return ok(new JSONArray().put(profile(u)));
            }
            case "saveFbidAndAddFriends":
                u.fbid = normalizeFbid(p.get("fbid"));
                u.friendsFbids = p.getOrDefault("friendsFbids", "");
                linkFacebookFriends(u, false);
                return ok(new JSONArray().put(profile(u)));
            case "saveContacts": return saveContacts(u, p.getOrDefault("contacts", ""));
            case "savePicture": {
                if (upload == null || upload.length == 0) return fail("No picture.");
                String name = "upload-" + u.id + "-" + next("upload") + ".jpg";
                pictures.put(name, upload);
                u.picture = mBase + "/pictures/" + name;
                if (p.containsKey("timezone")) u.timezone = p.get("timezone");
                return ok(new JSONArray().put(profile(u)));
            }
            case "setDeviceToken":
                u.deviceType = p.get("deviceType");
                u.deviceToken = p.get("deviceToken");
                return ok(new JSONArray());
            case "setAppVersion":
                u.appVersion = p.get("appVersion");
                return ok(new JSONArray());
            case "getFriendsAndContacts": return friendsAndContacts(u);
            case "addAdventure": return addAdventure(u, p);
            case "getAdventures": {
                JSONArray data = new JSONArray();
                for (Adventure a : adventures) {
                    if (isMember(a, u)) data.put(adventureJson(a));
                }
                return ok(data);
            }
            case "addFriendToAdventures": {
                User friend = findUser(p.get("adventurerId"));
                if (friend == null) return fail("Unknown adventurer.");
                for (String id : splitList(p.get("adventureIds"))) {
                    Adventure a = findAdventure(id);
                    if (a == null || !isMember(a, u) || a.leader == friend || companionOf(a, friend) != null) continue;
                    invite(a, friend, u);
                }
                return ok(new JSONArray());
            }
            case "respondToAdventureInvitations": return respond(u, p);
            case "getAdventuresFeed": return feed(u);
            case "addStory": {
                Adventure a = findAdventure(p.get("adventureId"));
                if (a == null || !isMember(a, u)) return fail("Not a member.");
                Story s = new Story();
                s.id = next("story");
                s.adventure = a;
                s.author = u;
                s.text = p.getOrDefault("text", "");
                stories.add(s);
                return ok(new JSONArray().put(storyJson(s)));
            }
            case "addProp": return addProp(u, p);
            case "removeProp": {
                Story s = findStory(p.get("storyId"));
                if (s != null) s.props.removeIf(prop -> prop.id.equals(p.get("propId")) && prop.user == u);
                return ok(new JSONArray());
            }
            case "clearSpecifiedNotifications": {
                List<String> ids = splitList(p.get("notificationIds"));
                for (Notification n : notifications) {
                    if (n.user == u && ids.contains(n.id)) n.cleared = true;
                }
                return ok(new JSONArray());
            }
            default: return reply(0, 0, "Unknown function.", new JSONArray());
        }
    }

    private String accountError(Map<String, String> p) {
        for (String key : new String[] {"email", "password", "firstName", "lastName"}) {
            if (p.getOrDefault(key, "").trim().isEmpty()) return "Please fill in every field.";
        }
        return findUserByEmail(p.get("email")) != null ? "That email is already taken." : null;
    }

    private String usernameError(String username, User self) {
        username = username.trim();
        if (username.length() < 3) return "Username must be at least 3 characters long.";
        for (User o : users) {
            if (o != self && o.username.equalsIgnoreCase(username)) return "That username is taken.";
        }
        return null;
    }

    private JSONObject signUp(Map<String, String> p) throws JSONException {
        String error = accountError(p);
        if (error == null) error = usernameError(p.getOrDefault("username", ""), null);
        if (error != null) return fail(error);
        User u = new User();
        u.id = next("user");
        u.email = p.get("email").trim();
        u.password = p.get("password");
        u.firstName = p.get("firstName").trim();
        u.lastName = p.get("lastName").trim();
        u.username = p.get("username").trim();
        u.fbid = normalizeFbid(p.get("fbid"));
        u.friendsFbids = p.getOrDefault("friendsFbids", "");
        u.picture = mBase + "/pictures/avatar-user-" + u.id + ".png";
        byte[] token = new byte[16];
        mRandom.nextBytes(token);
        StringBuilder sb = new StringBuilder();
        for (byte b : token) sb.append(String.format("%02x", b));
        u.authToken = sb.toString();
        u.phoneVerificationCode = String.valueOf(10000 + mRandom.nextInt(90000));
        users.add(u);
        linkFacebookFriends(u, true);
        return ok(new JSONArray().put(profile(u)));
    }

    private static String normalizeFbid(String fbid) {
        fbid = fbid == null ? "" : fbid.trim();
        return fbid.equals("0") ? "" : fbid;
    }

    /** Makes u friends with every user it knows by Facebook id, in either direction. */
    private void linkFacebookFriends(User u, boolean notify) {
        List<String> mine = splitList(u.friendsFbids);
        for (User o : users) {
            if (o == u || u.friends.contains(o)) continue;
            boolean match = (!o.fbid.isEmpty() && mine.contains(o.fbid))
                    || (!u.fbid.isEmpty() && splitList(o.friendsFbids).contains(u.fbid));
            if (!match) continue;
            u.friends.add(o);
            if (!o.friends.contains(u)) o.friends.add(u);
            if (notify) notify(o, 1, u, null);
        }
    }

    private JSONObject saveContacts(User u, String text) throws JSONException {
        JSONArray array;
        try {
            array = new JSONArray(text);
        } catch (JSONException e) {
            return fail("Invalid contacts.");
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            String value = o.optString("field_value", "").trim();
            if (value.isEmpty() || findContactByValue(u, value) != null) continue;
            Contact c = new Contact();
            c.id = next("contact");
            c.firstName = o.optString("first_name", "");
            c.lastName = o.optString("last_name", "");
            c.fieldName = o.optString("field_name", "");
            c.fieldTypeId = o.optInt("field_type_id", 0);
            c.fieldValue = value;
            c.picture = mBase + "/pictures/avatar-contact-" + c.id + ".png";
            u.contacts.add(c);
        }
        return ok(new JSONArray());
    }

    private JSONObject friendsAndContacts(User u) throws JSONException {
        List<User> friends = new ArrayList<User>(u.friends);
        JSONArray contacts = new JSONArray();
        for (Contact c : u.contacts) {
            User match = findUserByEmail(c.fieldValue);
            if (match == null) contacts.put(contactJson(c));
            else if (match != u && !friends.contains(match)) friends.add(match);
        }
        JSONArray people = new JSONArray();
        for (User f : friends) {
            if (f != u) people.put(person(f));
        }
        return ok(new JSONArray().put(people).put(contacts));
    }

    private JSONObject addAdventure(User u, Map<String, String> p) throws JSONException {
        String name = p.getOrDefault("adventureName", "").trim();
        if (name.isEmpty()) return fail("Please name the adventure.");
        Adventure a = new Adventure();
        a.id = next("adventure");
        a.name = name;
        a.leader = u;
        adventures.add(a);
        for (String id : splitList(p.get("adventurerIds"))) {
            User friend = findUser(id);
            if (friend != null && friend != u && companionOf(a, friend) == null) invite(a, friend, u);
        }
        for (String id : splitList(p.get("contactIds"))) {
            for (Contact c : u.contacts) {
                if (c.id.equals(id) && !a.contactCompanions.contains(c)) a.contactCompanions.add(c);
            }
        }
        return ok(new JSONArray().put(adventureJson(a)));
    }

    private void invite(Adventure a, User friend, User source) {
        Companion c = new Companion();
        c.user = friend;
        c.status = 0;
        a.companions.add(c);
        Invitation i = new Invitation();
        i.id = next("invitation");
        i.user = friend;
        i.source = source;
        i.adventure = a;
        invitations.add(i);
    }

    private JSONObject respond(User u, Map<String, String> p) throws JSONException {
        List<String> ids = splitList(p.get("adventureInvitationIds"));
        List<String> decisions = splitList(p.get("decisions"));
        for (int k = 0; k < ids.size() && k < decisions.size(); k++) {
            Invitation inv = findInvitation(ids.get(k));
            String decision = decisions.get(k);
            if (inv == null || inv.user != u || !inv.pending || !(decision.equals("1") || decision.equals("2"))) continue;
            Companion c = companionOf(inv.adventure, u);
            if (c == null) {
                c = new Companion();
                c.user = u;
                inv.adventure.companions.add(c);
            }
            c.status = Integer.parseInt(decision);
            inv.pending = false;
            if (c.status == 2) notify(inv.adventure.leader, 2, u, inv.adventure);
        }
        return ok(new JSONArray());
    }

    private JSONObject feed(User u) throws JSONException {
        JSONArray storyArray = new JSONArray();
        for (int i = stories.size() - 1; i >= 0; i--) {
            if (isMember(stories.get(i).adventure, u)) storyArray.put(storyJson(stories.get(i)));
        }
        JSONArray invitationArray = new JSONArray();
        for (Invitation inv : invitations) {
            if (inv.user == u && inv.pending) {
                invitationArray.put(new JSONObject().put("id", inv.id)
                        .put("sourceAdventurer", person(inv.source)).put("adventure", adventureJson(inv.adventure)));
            }
        }
        JSONArray notificationArray = new JSONArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (n.user != u || n.cleared) continue;
            JSONObject o = new JSONObject().put("id", n.id).put("typeId", n.typeId).put("sourceAdventurer", person(n.source));
            if (n.adventure != null) o.put("adventure", adventureJson(n.adventure));
            notificationArray.put(o);
        }
        return ok(new JSONArray().put(storyArray).put(invitationArray).put(notificationArray));
    }

    private JSONObject addProp(User u, Map<String, String> p) throws JSONException {
        Story s = findStory(p.get("storyId"));
        if (s == null || !isMember(s.adventure, u)) return fail("Not a member.");
        String typeId = p.getOrDefault("typeId", "");
        if (!typeId.equals("1") && !typeId.equals("2")) return fail("Unknown prop type.");
        if (typeId.equals("1")) {
            for (Prop prop : s.props) {
                if (prop.typeId == 1 && prop.user == u) return ok(new JSONArray().put(new JSONObject().put("id", prop.id)));
            }
        }
        Prop prop = new Prop();
        prop.id = next("prop");
        prop.typeId = Integer.parseInt(typeId);
        prop.user = u;
        prop.text = typeId.equals("2") ? p.getOrDefault("text", "") : "";
        s.props.add(prop);
        return ok(new JSONArray().put(new JSONObject().put("id", prop.id)));
    }

    private void notify(User to, int typeId, User source, Adventure adventure) {
        Notification n = new Notification();
        n.id = next("notification");
        n.user = to;
        n.typeId = typeId;
        n.source = source;
        n.adventure = adventure;
        notifications.add(n);
    }

    // ---------------------------------------------------------------- JSON

    private JSONObject profile(User u) throws JSONException {
        return person(u).put("authToken", u.authToken).put("phoneVerificationCode", u.phoneVerificationCode)
                .put("fbid", u.fbid).put("fbId", u.fbid).put("username", u.username)
                .put("phoneNumber", u.phoneNumber).put("email", u.email);
    }

    private static JSONObject person(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("firstName", u.firstName).put("lastName", u.lastName).put("picture", u.picture);
    }

    private static JSONObject contactPerson(Contact c) throws JSONException {
        return new JSONObject().put("id", c.id).put("firstName", c.firstName).put("lastName", c.lastName).put("picture", c.picture);
    }

    private static JSONObject contactJson(Contact c) throws JSONException {
        return contactPerson(c).put("fieldName", c.fieldName).put("fieldValue", c.fieldValue);
    }

    private static JSONArray contactCompanions(Adventure a) throws JSONException {
        JSONArray array = new JSONArray();
        for (Contact c : a.contactCompanions) array.put(contactPerson(c));
        return array;
    }

    private static JSONObject adventureJson(Adventure a) throws JSONException {
        JSONArray companions = new JSONArray();
        for (Companion c : a.companions) companions.put(person(c.user).put("status", c.status));
        return new JSONObject().put("id", a.id).put("name", a.name).put("adventurer", person(a.leader))
                .put("companions", companions).put("contactCompanions", contactCompanions(a));
    }

    private static JSONObject storyJson(Story s) throws JSONException {
        Adventure a = s.adventure;
        JSONArray companions = new JSONArray();
        if (a.leader != s.author) companions.put(person(a.leader).put("status", 2));
        for (Companion c : a.companions) {
            if (c.user != s.author) companions.put(person(c.user).put("status", c.status));
        }
        JSONArray support = new JSONArray();
        JSONArray comments = new JSONArray();
        for (Prop prop : s.props) {
            if (prop.typeId == 1) support.put(new JSONObject().put("id", prop.id).put("adventurer", person(prop.user)));
            else comments.put(new JSONObject().put("id", prop.id).put("text", prop.text).put("adventurer", person(prop.user)));
        }
        return new JSONObject().put("id", s.id).put("name", a.name).put("text", s.text).put("adventureId", a.id)
                .put("adventurer", person(s.author)).put("companions", companions)
                .put("contactCompanions", contactCompanions(a)).put("supportProps", support).put("commentProps", comments);
    }

    private static JSONObject reply(int requestResult, int result, String message, JSONArray data) throws JSONException {
        JSONObject requestData = new JSONObject().put("result", result).put("message", message).put("data", data);
        return new JSONObject().put("requestResult", requestResult).put("requestData", requestData);
    }

    private static JSONObject ok(JSONArray data) throws JSONException {
        return reply(1, 1, "OK", data);
    }

    private static JSONObject fail(String message) throws JSONException {
        return reply(1, 0, message, new JSONArray());
    }

    // ---------------------------------------------------------------- lookups

    private String next(String kind) {
        int n = mCounters.getOrDefault(kind, 0) + 1;
        mCounters.put(kind, n);
        return String.valueOf(n);
    }

    private static List<String> splitList(String text) {
        List<String> items = new ArrayList<String>();
        if (text == null) return items;
        for (String s : text.split(",")) {
            if (!s.trim().isEmpty()) items.add(s.trim());
        }
        return items;
    }

    private User findUserByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users) {
            if (token.equals(u.authToken)) return u;
        }
        return null;
    }

    private User findUser(String id) {
        for (User u : users) {
            if (u.id.equals(id)) return u;
        }
        return null;
    }

    private Contact findContact(String id) {
        for (User u : users) {
            for (Contact c : u.contacts) {
                if (c.id.equals(id)) return c;
            }
        }
        return null;
    }

    private static Contact findContactByValue(User u, String value) {
        for (Contact c : u.contacts) {
            if (c.fieldValue.equalsIgnoreCase(value)) return c;
        }
        return null;
    }

    private Adventure findAdventure(String id) {
        for (Adventure a : adventures) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    private Story findStory(String id) {
        for (Story s : stories) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    private Invitation findInvitation(String id) {
        for (Invitation i : invitations) {
            if (i.id.equals(id)) return i;
        }
        return null;
    }

    private static Companion companionOf(Adventure a, User u) {
        for (Companion c : a.companions) {
            if (c.user == u) return c;
        }
        return null;
    }

    private static boolean isMember(Adventure a, User u) {
        Companion c = companionOf(a, u);
        return a.leader == u || (c != null && c.status == 2);
    }
}
