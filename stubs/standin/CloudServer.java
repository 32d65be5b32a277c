/*
 * Stand-in for the vendor's IoT cloud at https://api.iot.example/v1/<action> (the server the SDK's
 * UserApi and ApplianceApi talk to). It is not a rebuild of that server: a small in-memory working
 * replacement on 127.0.0.1:443 that keeps users, sessions, login nonces, devices, bindings, shares and
 * firmware records, checks every request's sign like the SDK computes it, and hands WAN device commands
 * to a pluggable DeviceLink. Tests and the example host reach it through JVM settings (hosts file and
 * trust store, see pom.xml), not code.
 */
package standin;

import com.branoro.iot.sdk.ByteUtils;
import com.branoro.iot.sdk.CryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud stand-in. Every action is a POST of form params (multipart for the profile picture) to
 * /v1/&lt;action&gt;; the reply is HTTP 200 with {errorCode, msg, result}. Keys: the app's appKey signs
 * requests and is also the SDK's secretKey and publicKey (MSmartSDK sets them so); a session's data key
 * (AppConfig.dataKey and UserApiConfig.encryptKey) is CryptoUtils.encodeToken(accessToken, appKey).
 */
public final class CloudServer {

    /** Carries a WAN device command to a device: a whole 5A5A packet in, the device's reply packet out. */
    public interface DeviceLink {
        byte[] transmit(String applianceId, byte[] packet) throws IOException;
    }

    public static final String HOST = "api.iot.example";
    public static final int PORT = 443;
    /** System property naming the PKCS12 key store (password "changeit") of the TLS key for HOST. */
    public static final String KEYSTORE_PROPERTY = "standin.cloud.keystore";

    public static final int OK = 0;
    /** A required parameter is missing or malformed. */
    public static final int ERR_PARAM = 1001;
    /** The sign does not match the request. */
    public static final int ERR_SIGN = 1002;
    /** The appId is not registered (see {@link #registerApp}). */
    public static final int ERR_APP = 1003;
    /** No such action. */
    public static final int ERR_ACTION = 1004;
    public static final int ERR_USER_UNKNOWN = 3102;
    public static final int ERR_PASSWORD = 3103;
    /** Login without a fresh loginId from user/login/id/get. */
    public static final int ERR_LOGIN_ID = 3104;
    public static final int ERR_ACCOUNT_EXISTS = 3105;
    /** Missing, unknown or logged-out sessionId. */
    public static final int ERR_SESSION = 3106;
    public static final int ERR_DEVICE_UNKNOWN = 3201;
    /** The user has no binding (owner or share) to the device. */
    public static final int ERR_NOT_BOUND = 3202;
    public static final int ERR_NOT_OWNER = 3203;
    /** The device is already bound to another owner. */
    public static final int ERR_DEVICE_BOUND = 3204;
    /** No pending invitation or share request matches the response. */
    public static final int ERR_NO_PENDING = 3205;
    /** The device is offline, no DeviceLink is set, or the link failed. */
    public static final int ERR_DEVICE_OFFLINE = 3206;
    public static final int ERR_NO_UPDATE = 3207;

    private static final String VERSION_CODE = "1";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> apps = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** loginAccount (lower case) to the loginId issued last. */
    private final Map<String, String> nonces = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> typeNames = new LinkedHashMap<>();
    /** udpId to {token, key}. */
    private final Map<String, String[]> tokens = new HashMap<>();
    /** Pending {applianceId, fromUserId, toUserId, kind}; kind "invite" (owner to user) or "request". */
    private final List<String[]> pending = new ArrayList<>();
    private long nextId;
    private volatile DeviceLink deviceLink;
    private HttpsServer server;
    private ExecutorService executor;

    private static final class User {
        String id, email, nickname, password, iampwd, sex, age, address, phone, signature, pushToken, picUrl;
        long registerTime;
        byte[] pic;
    }

    private static final class Session {
        String id, userId, appId, accessToken;
    }

    private static final class Device {
        String id, sn, type, name, des, modelNumber, ownerId, randomCode, colCode, wifiVersion;
        boolean online;
        final List<String> shared = new ArrayList<>();
        /** {type, version, newVersion or null, rule}. */
        final List<String[]> firmware = new ArrayList<>();
    }

    /** A reply: an error code with its text, or OK with a result object (null for none). */
    private static final class Reply {
        final int code;
        final String msg;
        final JSONObject result;

        Reply(int code, String msg, JSONObject result) {
            this.code = code;
            this.msg = msg;
            this.result = result;
        }
    }

    /** Thrown by the action code to answer an error. */
    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public CloudServer() {
        reset();
    }

    /** Starts serving on 127.0.0.1:443 (or the loopback address in "standin.host") with the key store named by {@link #KEYSTORE_PROPERTY}. */
    public synchronized CloudServer start() throws IOException {
        if (server != null) {
            return this;
        }
        String path = System.getProperty(KEYSTORE_PROPERTY, "target/cloud-server.p12");
        SSLContext ssl;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(path);
            try {
                store.load(in, "changeit".toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "changeit".toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IOException("Cannot load the cloud key store " + path, e);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.host", "127.0.0.1"), PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "cloud-standin");
                t.setDaemon(true);
                return t;
            }
        });
        https.setExecutor(executor);
        https.start();
        server = https;
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Forgets every user, session, device and setting (apps and the device link stay). */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        nonces.clear();
        devices.clear();
        typeNames.clear();
        tokens.clear();
        pending.clear();
        nextId = 10000;
    }

    public synchronized void registerApp(String appId, String appKey) {
        apps.put(appId, appKey);
    }

    public void setDeviceLink(DeviceLink link) {
        deviceLink = link;
    }

    /** Adds an account as user/email/register would; returns the user id. */
    public synchronized String addUser(String email, String password, String nickname) {
        User user = newUser(email, nickname);
        user.password = CryptoUtils.hash(password);
        user.iampwd = CryptoUtils.encode(CryptoUtils.encode(password));
        return user.id;
    }

    /**
     * Binds a device to a user as its owner (creating the device record when needed), like a finished
     * configuration would. A null deviceId takes a new numeric id. Returns the device id.
     */
    public synchronized String bindDevice(String userAccountOrId, String deviceId, String sn, String type,
                                          String name, boolean online) {
        User user = users.get(findUser(userAccountOrId));
        if (user == null) {
            throw new IllegalArgumentException("Unknown user " + userAccountOrId);
        }
        Device device = deviceId == null ? deviceBySn(sn) : devices.get(deviceId);
        if (device == null) {
            device = newDevice(deviceId, sn);
        }
        device.type = type;
        device.name = name;
        device.online = online;
        device.ownerId = user.id;
        return device.id;
    }

    public synchronized void setOnline(String deviceId, boolean online) {
        devices.get(deviceId).online = online;
    }

    /** Records a firmware part of a device; newVersion null means no update is offered. */
    public synchronized void addFirmware(String deviceId, String type, String version, String newVersion, String rule) {
        devices.get(deviceId).firmware.add(new String[]{type, version, newVersion, rule});
    }

    public synchronized void putTypeName(String type, String name) {
        typeNames.put(type, name);
    }

    public synchronized void putToken(String udpId, String token, String key) {
        tokens.put(udpId, new String[]{token, key});
    }

    /**
     * A configured device reports to the cloud (what appliance/sn/apExists looks for). colCode is the
     * device's code (at least 18 characters; chars 12-13 are the type). Returns the device id.
     */
    public synchronized String announceDevice(String sn, String randomCode, String colCode) {
        Device device = deviceBySn(sn);
        if (device == null) {
            device = newDevice(null, sn);
        }
        device.randomCode = randomCode;
        device.colCode = colCode;
        if (device.type == null && colCode != null && colCode.length() >= 14) {
            device.type = "0x" + colCode.substring(12, 14);
        }
        device.online = true;
        return device.id;
    }

    /** The id of an account or id, or null. */
    public synchronized String userIdOf(String userAccountOrId) {
        return findUser(userAccountOrId);
    }

    /** True when the user has a session (logged in and not logged out). */
    public synchronized boolean hasSession(String userAccountOrId) {
        String userId = findUser(userAccountOrId);
        for (Session session : sessions.values()) {
            if (session.userId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** True when the user owns the device or has it shared. */
    public synchronized boolean isBound(String deviceId, String userAccountOrId) {
        Device device = devices.get(deviceId);
        String userId = findUser(userAccountOrId);
        return device != null && userId != null && (userId.equals(device.ownerId) || device.shared.contains(userId));
    }

    /** Shares a device with a user, as an accepted invitation would. */
    public synchronized void shareDevice(String deviceId, String userAccountOrId) {
        String userId = findUser(userAccountOrId);
        if (userId != null && !devices.get(deviceId).shared.contains(userId)) {
            devices.get(deviceId).shared.add(userId);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/v1/user/profile/pic/")) {
                servePicture(exchange, path.substring("/v1/user/profile/pic/".length()));
                return;
            }
            if (!path.startsWith("/v1/")) {
                throw new Fail(ERR_ACTION, "Unknown path " + path);
            }
            Map<String, String> params = new TreeMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            reply = answer(path, path.substring(4), params, files);
        } catch (Fail f) {
            reply = new Reply(f.code, f.getMessage(), null);
        } catch (Exception e) {
            reply = new Reply(ERR_PARAM, "Bad request: " + e, null);
        }
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("errorCode", reply.code);
            envelope.put("msg", reply.msg);
            if (reply.code == OK) {
                envelope.put("result", reply.result == null ? new JSONObject() : reply.result);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json; charset=UTF-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void servePicture(HttpExchange exchange, String userId) throws IOException {
        byte[] pic;
        synchronized (this) {
            User user = users.get(userId);
            pic = user == null ? null : user.pic;
        }
        if (pic == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/octet-stream", pic);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Text parts go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) {
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headerStart = start + delimiter.length();
            if (text.startsWith("--", headerStart)) {
                break;
            }
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            int next = text.indexOf("\r\n" + delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headerStart, headerEnd);
            String name = attribute(headers, "name");
            byte[] content = new byte[next - headerEnd - 4];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            if (attribute(headers, "filename") != null) {
                files.put(name, content);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    // ---------------------------------------------------------------- checks

    /**
     * Checks the app or session and the sign, then runs the action. The sign is lower(digest(path +
     * "k=v" of the sorted params except sign, joined by "&amp;", + appKey)), as ApiRequestBuilder does.
     */
    private Reply answer(String path, String action, Map<String, String> params, Map<String, byte[]> files)
            throws Fail, JSONException {
        Session session = null;
        String appKey;
        synchronized (this) {
            if (params.containsKey("sessionId")) {
                session = sessions.get(params.get("sessionId"));
                if (session == null) {
                    throw new Fail(ERR_SESSION, "Session invalid");
                }
                appKey = apps.get(session.appId);
            } else {
                appKey = apps.get(params.get("appId"));
                if (appKey == null) {
                    throw new Fail(ERR_APP, "Unknown appId " + params.get("appId"));
                }
            }
        }
        StringBuilder signed = new StringBuilder(path);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!"sign".equals(entry.getKey())) {
                signed.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        signed.setLength(signed.length() - 1);
        if (!CryptoUtils.digest(signed + appKey).toLowerCase().equals(params.get("sign"))) {
            throw new Fail(ERR_SIGN, "Sign invalid");
        }
        if (action.startsWith("user/email/register") || action.startsWith("user/login")
                || action.equals("user/password/email/reset")) {
            synchronized (this) {
                return appAction(action, params, appKey);
            }
        }
        if (session == null) {
            throw new Fail(ERR_SESSION, "Session required");
        }
        if (action.equals("appliance/transparent/send")) {
            return transparent(session, params, appKey);
        }
        synchronized (this) {
            if (!sessions.containsKey(session.id)) {
                throw new Fail(ERR_SESSION, "Session invalid");
            }
            User user = users.get(session.userId);
            if (action.startsWith("user/")) {
                return userAction(action, session, user, params, files, appKey);
            }
            return deviceAction(action, user, params, appKey);
        }
    }

    private static String need(Map<String, String> params, String key) throws Fail {
        String value = params.get(key);
        if (value == null || value.isEmpty()) {
            throw new Fail(ERR_PARAM, "Missing " + key);
        }
        return value;
    }

    private static Reply ok(JSONObject result) {
        return new Reply(OK, "", result);
    }

    // ---------------------------------------------------------------- users

    private Reply appAction(String action, Map<String, String> params, String appKey) throws Fail, JSONException {
        if (action.equals("user/email/register")) {
            String email = need(params, "email");
            if (findUser(email) != null) {
                throw new Fail(ERR_ACCOUNT_EXISTS, "Account exists");
            }
            User user = newUser(email, params.get("nickname"));
            user.password = need(params, "password");
            user.iampwd = need(params, "iampwd");
            return ok(null);
        }
        String account = need(params, "loginAccount");
        User user = users.get(findUser(account));
        if (user == null) {
            throw new Fail(ERR_USER_UNKNOWN, "Account not found");
        }
        if (action.equals("user/password/email/reset")) {
            return ok(null);
        }
        if (action.equals("user/login/id/get")) {
            String loginId = randomHex(16);
            nonces.put(account.toLowerCase(), loginId);
            return ok(new JSONObject().put("loginId", loginId));
        }
        if (!action.equals("user/login")) {
            throw new Fail(ERR_ACTION, "Unknown action " + action);
        }
        String loginId = nonces.remove(account.toLowerCase());
        if (loginId == null) {
            throw new Fail(ERR_LOGIN_ID, "Login id missing or used");
        }
        if (!CryptoUtils.hash(loginId + user.password + appKey).equals(params.get("password"))
                || !CryptoUtils.hash(loginId + user.iampwd + appKey).equals(params.get("iampwd"))) {
            throw new Fail(ERR_PASSWORD, "Wrong password");
        }
        Session session = new Session();
        session.id = randomHex(32);
        session.userId = user.id;
        session.appId = params.get("appId");
        session.accessToken = randomHex(32);
        sessions.put(session.id, session);
        String pushToken = params.get("pushToken");
        if (pushToken != null && !"false".equals(pushToken)) {
            user.pushToken = pushToken;
        }
        return ok(new JSONObject().put("sessionId", session.id).put("userId", user.id)
                .put("accessToken", session.accessToken).put("email", user.email)
                .putOpt("nickname", user.nickname).put("versionCode", VERSION_CODE));
    }

    private Reply userAction(String action, Session session, User user, Map<String, String> params,
                             Map<String, byte[]> files, String appKey) throws Fail, JSONException {
        switch (action) {
            case "user/logout":
                sessions.remove(session.id);
                return ok(null);
            case "user/info/get":
                return ok(userInfo(user));
            case "user/account/search": {
                User found = users.get(findUser(need(params, "loginAccount")));
                if (found == null) {
                    throw new Fail(ERR_USER_UNKNOWN, "Account not found");
                }
                return ok(userInfo(found));
            }
            case "user/session/update":
                return ok(null);
            case "user/push/token/update":
                user.pushToken = need(params, "pushToken");
                return ok(null);
            case "user/password/modify": {
                // The SDK encrypts these with UserApiConfig.encryptKey, the session's data key.
                String dataKey = CryptoUtils.encodeToken(session.accessToken, appKey);
                String old = CryptoUtils.decrypt(need(params, "oldPassword"), dataKey);
                String password = CryptoUtils.decrypt(need(params, "newPassword"), dataKey);
                String iampwd = CryptoUtils.decrypt(need(params, "newIampwd"), dataKey);
                if (password == null || iampwd == null) {
                    throw new Fail(ERR_PARAM, "Cannot decrypt the new password");
                }
                if (!user.password.equals(old)) {
                    throw new Fail(ERR_PASSWORD, "Wrong password");
                }
                user.password = password;
                user.iampwd = iampwd;
                return ok(null);
            }
            case "user/info/modify":
                user.sex = need(params, "sex");
                for (String key : new String[]{"nickname", "age", "address", "phone", "signature"}) {
                    String value = params.get(key);
                    if (value == null) {
                        continue;
                    }
                    if (key.equals("nickname")) user.nickname = value;
                    else if (key.equals("age")) user.age = value;
                    else if (key.equals("address")) user.address = value;
                    else if (key.equals("phone")) user.phone = value;
                    else user.signature = value;
                }
                return ok(null);
            case "user/profile/pic/upload": {
                byte[] pic = files.get("pic");
                if (pic == null || pic.length == 0) {
                    throw new Fail(ERR_PARAM, "Missing pic");
                }
                user.pic = pic;
                user.picUrl = "https://" + HOST + "/v1/user/profile/pic/" + user.id;
                return ok(new JSONObject().put("profilePicUrl", user.picUrl));
            }
            default:
                throw new Fail(ERR_ACTION, "Unknown action " + action);
        }
    }

    private static JSONObject userInfo(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("email", user.email).putOpt("nickname", user.nickname)
                .put("registerTime", String.valueOf(user.registerTime)).putOpt("sex", user.sex).putOpt("age", user.age)
                .putOpt("address", user.address).putOpt("signature", user.signature).putOpt("phone", user.phone)
                .putOpt("profilePicUrl", user.picUrl);
    }

    private User newUser(String email, String nickname) {
        User user = new User();
        user.id = String.valueOf(nextId++);
        user.email = email;
        user.nickname = nickname;
        user.registerTime = System.currentTimeMillis();
        users.put(user.id, user);
        return user;
    }

    /** Finds a user by id or by e-mail (case-insensitive). */
    private String findUser(String accountOrId) {
        if (accountOrId == null) {
            return null;
        }
        if (users.containsKey(accountOrId)) {
            return accountOrId;
        }
        for (User user : users.values()) {
            if (accountOrId.equalsIgnoreCase(user.email)) {
                return user.id;
            }
        }
        return null;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- devices

    private Reply deviceAction(String action, User user, Map<String, String> params, String appKey)
            throws Fail, JSONException {
        switch (action) {
            case "appliance/type/list/get": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> entry : typeNames.entrySet()) {
                    list.put(new JSONObject().put("type", entry.getKey()).put("name", entry.getValue()));
                }
                return ok(new JSONObject().put("list", list));
            }
            case "appliance/user/list/get": {
                JSONArray list = new JSONArray();
                for (Device device : devices.values()) {
                    boolean owner = user.id.equals(device.ownerId);
                    if (owner || device.shared.contains(user.id)) {
                        list.put(deviceJson(device, appKey).put("userType", owner ? "1" : "0")
                                .put("activeStatus", "1"));
                    }
                }
                return ok(new JSONObject().put("list", list));
            }
            case "appliance/info/bind/get":
                return ok(deviceJson(device(params), appKey));
            case "appliance/user/bind": {
                String sn = CryptoUtils.decrypt(need(params, "referSn"), appKey);
                if (sn == null) {
                    throw new Fail(ERR_PARAM, "Cannot decrypt referSn");
                }
                Device device = deviceBySn(sn);
                if (device == null) {
                    device = newDevice(null, sn);
                } else if (device.ownerId != null && !device.ownerId.equals(user.id)) {
                    throw new Fail(ERR_DEVICE_BOUND, "Device bound to another user");
                }
                device.ownerId = user.id;
                device.shared.remove(user.id);
                device.name = need(params, "applianceName");
                device.type = need(params, "applianceType");
                device.modelNumber = params.containsKey("modelNumber") ? params.get("modelNumber") : device.modelNumber;
                device.des = params.containsKey("applianceDes") ? params.get("applianceDes") : device.des;
                return ok(new JSONObject().put("id", device.id).putOpt("modelNumber", device.modelNumber)
                        .put("applianceType", device.type));
            }
            case "appliance/user/unbind": {
                Device device = bound(user, params);
                if (user.id.equals(device.ownerId)) {
                    device.ownerId = null;
                    device.shared.clear();
                    dropPending(device.id);
                } else {
                    device.shared.remove(user.id);
                }
                return ok(null);
            }
            case "appliance/info/modify": {
                Device device = bound(user, params);
                device.name = need(params, "applianceName");
                if (params.containsKey("applianceDes")) {
                    device.des = params.get("applianceDes");
                }
                return ok(null);
            }
            case "appliance/user/share/invite/send": {
                Device device = owned(user, params);
                String invitee = otherUser(params);
                if (invitee.equals(user.id) || device.shared.contains(invitee)) {
                    throw new Fail(ERR_PARAM, "User already has the device");
                }
                pending.add(new String[]{device.id, user.id, invitee, "invite"});
                return ok(null);
            }
            case "appliance/user/share/request/send": {
                Device device = device(params);
                if (device.ownerId == null) {
                    throw new Fail(ERR_NOT_BOUND, "Device has no owner");
                }
                pending.add(new String[]{device.id, user.id, device.ownerId, "request"});
                return ok(null);
            }
            case "appliance/user/share/response":
            case "appliance/user/share/invite/response": {
                Device device = device(params);
                String other = otherUser(params);
                boolean accept = "1".equals(need(params, "status"));
                // The owner answers a user's request, or a user answers the owner's invitation.
                String kind = user.id.equals(device.ownerId) ? "request" : "invite";
                String newUser = kind.equals("request") ? other : user.id;
                if (!takePending(device.id, other, user.id, kind)) {
                    throw new Fail(ERR_NO_PENDING, "No pending share");
                }
                if (accept && !device.shared.contains(newUser)) {
                    device.shared.add(newUser);
                }
                return ok(null);
            }
            case "appliance/user/share/cancel": {
                Device device = bound(user, params);
                String other = otherUser(params);
                if (user.id.equals(device.ownerId)) {
                    if (!device.shared.remove(other)) {
                        throw new Fail(ERR_NOT_BOUND, "Device not shared with the user");
                    }
                } else {
                    device.shared.remove(user.id);
                }
                return ok(null);
            }
            case "appliance/share/user/list": {
                JSONArray list = new JSONArray();
                for (String id : need(params, "applianceIds").split(",")) {
                    Device device = devices.get(id);
                    if (device == null || !isBound(id, user.id)) {
                        throw new Fail(device == null ? ERR_DEVICE_UNKNOWN : ERR_NOT_BOUND, "Device " + id);
                    }
                    for (String sharedId : device.shared) {
                        User shared = users.get(sharedId);
                        list.put(new JSONObject().put("id", shared.id).putOpt("nickname", shared.nickname)
                                .put("email", shared.email).put("applianceId", id));
                    }
                }
                return ok(new JSONObject().put("list", list));
            }
            case "appliance/sn/apExists": {
                String sn = need(params, "sn");
                if (!sn.replaceAll("0", "").isEmpty()) {
                    sn = CryptoUtils.decrypt(sn, appKey);
                }
                String randomCode = params.get("randomCode");
                JSONArray list = new JSONArray();
                for (Device device : devices.values()) {
                    if (device.colCode != null && device.online && (device.sn.equals(sn)
                            || (randomCode != null && randomCode.equals(device.randomCode)))) {
                        list.put(new JSONObject().put("sn", CryptoUtils.encrypt(device.sn + "#" + device.colCode, appKey)));
                    }
                }
                return ok(new JSONObject().put("list", list));
            }
            case "iot/secure/getToken": {
                String udpId = need(params, "udpid");
                String[] token = tokens.get(udpId);
                if (token == null) {
                    throw new Fail(ERR_DEVICE_UNKNOWN, "No token for " + udpId);
                }
                return ok(new JSONObject().put("tokenlist", new JSONArray().put(new JSONObject()
                        .put("udpId", udpId).put("token", token[0]).put("key", token[1]))));
            }
            case "device/update/check":
            case "device/update/cur_version": {
                Device device = bound(user, params);
                boolean check = action.equals("device/update/check");
                JSONArray list = new JSONArray();
                for (String[] part : device.firmware) {
                    if (!check || part[2] != null) {
                        list.put(new JSONObject().put("type", part[0]).put("version", part[1])
                                .putOpt("newVersion", check ? part[2] : null).putOpt("rule", check ? part[3] : null));
                    }
                }
                return ok(new JSONObject().put("list", list));
            }
            case "device/update/confirm": {
                Device device = owned(user, params);
                boolean any = false;
                for (String[] part : device.firmware) {
                    if (part[2] != null) {
                        part[1] = part[2];
                        part[2] = null;
                        any = true;
                    }
                }
                if (!any) {
                    throw new Fail(ERR_NO_UPDATE, "No update");
                }
                return ok(null);
            }
            default:
                throw new Fail(ERR_ACTION, "Unknown action " + action);
        }
    }

    /** Sends the decrypted packet to the device and answers its reply encrypted with the session's data key. */
    private Reply transparent(Session session, Map<String, String> params, String appKey) throws Fail, JSONException {
        String dataKey = CryptoUtils.encodeToken(session.accessToken, appKey);
        String applianceId;
        synchronized (this) {
            applianceId = bound(users.get(session.userId), params).id;
            if (!devices.get(applianceId).online) {
                throw new Fail(ERR_DEVICE_OFFLINE, "Device offline");
            }
        }
        String order = CryptoUtils.decrypt(need(params, "order"), dataKey);
        if (order == null) {
            throw new Fail(ERR_PARAM, "Cannot decrypt order");
        }
        DeviceLink link = deviceLink;
        if (link == null) {
            throw new Fail(ERR_DEVICE_OFFLINE, "Device not reachable");
        }
        byte[] reply;
        try {
            reply = link.transmit(applianceId, ByteUtils.decodeBytes(order));
        } catch (IOException e) {
            throw new Fail(ERR_DEVICE_OFFLINE, "Device link failed: " + e.getMessage());
        }
        if (reply == null) {
            throw new Fail(ERR_DEVICE_OFFLINE, "Device did not answer");
        }
        return ok(new JSONObject().put("reply", CryptoUtils.encrypt(ByteUtils.encodeBytes(reply), dataKey)));
    }

    private Device newDevice(String id, String sn) {
        Device device = new Device();
        device.id = id != null ? id : String.valueOf(100000000000L + nextId++);
        device.sn = sn;
        devices.put(device.id, device);
        return device;
    }

    private Device deviceBySn(String sn) {
        for (Device device : devices.values()) {
            if (device.sn != null && device.sn.equals(sn)) {
                return device;
            }
        }
        return null;
    }

    private Device device(Map<String, String> params) throws Fail {
        Device device = devices.get(need(params, "applianceId"));
        if (device == null) {
            throw new Fail(ERR_DEVICE_UNKNOWN, "Device not found");
        }
        return device;
    }

    private Device bound(User user, Map<String, String> params) throws Fail {
        Device device = device(params);
        if (!user.id.equals(device.ownerId) && !device.shared.contains(user.id)) {
            throw new Fail(ERR_NOT_BOUND, "Device not bound to the user");
        }
        return device;
    }

    private Device owned(User user, Map<String, String> params) throws Fail {
        Device device = device(params);
        if (!user.id.equals(device.ownerId)) {
            throw new Fail(ERR_NOT_OWNER, "Not the owner");
        }
        return device;
    }

    /** The user named by the userId param (an id or an e-mail). */
    private String otherUser(Map<String, String> params) throws Fail {
        String id = findUser(need(params, "userId"));
        if (id == null) {
            throw new Fail(ERR_USER_UNKNOWN, "User not found");
        }
        return id;
    }

    private boolean takePending(String deviceId, String from, String to, String kind) {
        for (Iterator<String[]> it = pending.iterator(); it.hasNext(); ) {
            String[] p = it.next();
            if (p[0].equals(deviceId) && p[1].equals(from) && p[2].equals(to) && p[3].equals(kind)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private void dropPending(String deviceId) {
        for (Iterator<String[]> it = pending.iterator(); it.hasNext(); ) {
            if (it.next()[0].equals(deviceId)) {
                it.remove();
            }
        }
    }

    private JSONObject deviceJson(Device device, String appKey) throws JSONException {
        return new JSONObject().put("id", device.id).putOpt("name", device.name).putOpt("type", device.type)
                .put("sn", CryptoUtils.encrypt(device.sn, appKey)).putOpt("modelNumber", device.modelNumber)
                .putOpt("des", device.des).put("onlineStatus", device.online ? "1" : "0")
                .putOpt("userId", device.ownerId).putOpt("wifiVersion", device.wifiVersion);
    }
}
