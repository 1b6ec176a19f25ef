/*
 * Stand-in for the lock vendor's HTTP server, for tests and local runs only (it is not the vendor's
 * server). It keeps accounts, tokens, locks, keys, grants, logs and the rest in memory and answers
 * the endpoints the app calls the way the app's clients read them: JSON bodies with Content-Type
 * exactly "application/json", bodies the client ignores as "text/plain", errors as HTTP 400 with
 * {"error_code": n, "message": "..."}, a missing/unknown/expired token as 401.
 *
 * All paths are served without a prefix on one loopback port: the SDK paths (/oauth/access_token,
 * /user, /lock, ...), /open-api/ble/unix/timestamp, /open-api/client/verify and the app's
 * /lock/temp/grant/by/temp/code, and /ad.png, a small picture to name as an ad's img. Parameters
 * are read from the query string and from a form body for every method.
 *
 * Error codes: 1000 bad or missing parameter, 1001 bad password format, 1002 empty feedback,
 * 1003 bad refresh token, 1010 unknown user, 1011 user exists, 1015 lock not bound,
 * 1016 unknown lock sn, 1017 lock already bound, 1020 lock not found or not yours,
 * 1021 grant not found, 1022 grant not active now, 1023 not a BLE lock, 1030 unknown temp code,
 * 1042 wrong SMS code, 1110 wrong password.
 *
 * In-process: new LockServer().start(0), seed it, point the app's hosts at baseUrl(), stop().
 * Alone: java LockServer.java <port> [seed ...] (see main); each SMS code is printed to stdout.
 */
package com.velnotix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LockServer {
    /** Prefix of the links that /lock/share/pwd/url/{id} hands out; the app opens them by temp code. */
    public static final String SHARE_PREFIX = "https://mp.lockvendor.example/open?data=";
    /** The 3x2 PNG served at /ad.png. */
    public static final byte[] AD_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP438AAQQxwFgBf0gj7joAKVQAAAABJRU5ErkJggg==");
    // The client writes and shows dates as yyyy-MM-dd HH:mm:ss in GMT+8.
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.ofHours(8));
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Account {
        public int id;
        public String zone, phone, password;
    }

    public static class Lock {
        public int id;
        public String sn, name;
        public String bleKey;          // hex; null for a sonic-only lock
        public Account owner;          // null while unbound
        public String lockType = "";   // e.g. "Ulock", "AccessLock"
        public String addTime = "", lastUnlock = "";
        public long unlockTimes;
    }

    /** start, end: epoch seconds; weeks, periodStart, periodEnd: the optional daily filter. */
    public record Grant(long id, Lock lock, Account grantor, Account grantee, long start, long end, String msg,
                        String weeks, String periodStart, String periodEnd, String created) {
    }

    /** issued: the password is a key this server handed out for that lock. */
    public record UnlockLog(int lockId, long unlockAt, String password, long grantId, Account account,
                            boolean issued) {
    }

    /** lockIds empty: a default ad. */
    public record Ad(long id, String img, String url, int version, double score, int[] lockIds) {
    }

    /** key null: the lock's BLE key. */
    public record TempCode(String code, String sn, String key, String from, long expiresAt) {
    }

    public static class Shared {
        public String name = "", password = "", addTime;
    }

    private static class Token {
        final String access = randomHex(16), refresh = randomHex(16);
        final Account account;
        long expiresAt;                // epoch ms

        Token(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    @SuppressWarnings("serial")
    private static class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** Lifetime of new access tokens, in seconds. */
    public volatile long tokenSeconds = 7200;
    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    public final List<Lock> locks = new CopyOnWriteArrayList<>();
    public final List<Grant> grants = new CopyOnWriteArrayList<>();
    public final List<UnlockLog> logs = new CopyOnWriteArrayList<>();
    public final List<Ad> ads = new CopyOnWriteArrayList<>();
    /** Each entry: feedback_content, feedback_contact, app_version, platform. */
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    /** Accepted ad events by event_id, each the parsed JSON object. */
    public final Map<String, Map<String, Object>> adEvents = new ConcurrentHashMap<>();
    public final List<String> qrData = new CopyOnWriteArrayList<>();
    public final Map<String, TempCode> tempCodes = new ConcurrentHashMap<>();
    public final Map<Account, Shared> shlocks = new ConcurrentHashMap<>();

    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private final Map<String, String> validCodes = new HashMap<>();
    private final Map<Integer, Set<String>> issued = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private int nextAccount = 1, nextLock = 1, nextKeyIndex = 1;
    private long nextGrant = 1;
    private HttpServer server;
    private ExecutorService executor;

    // ---- lifecycle

    /** Binds 127.0.0.1:port (0 picks a free port) and starts serving. */
    public LockServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lock-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- seeding and inspection

    public synchronized Account account(String zone, String phone, String password) {
        Account a = new Account();
        a.id = nextAccount++;
        a.zone = zone;
        a.phone = phone;
        a.password = password;
        accounts.add(a);
        return a;
    }

    /** A lock the server knows; owner null leaves it unbound (POST /lock binds it). */
    public synchronized Lock lock(String sn, String name, Account owner, String bleKey) {
        Lock l = new Lock();
        l.id = nextLock++;
        l.sn = sn;
        l.name = name;
        l.owner = owner;
        l.bleKey = bleKey;
        if (owner != null) {
            l.addTime = date(now());
        }
        locks.add(l);
        return l;
    }

    public synchronized Ad ad(long id, String img, String url, int version, double score, int... lockIds) {
        Ad ad = new Ad(id, img, url, version, score, lockIds);
        ads.add(ad);
        return ad;
    }

    /** A code for /lock/temp/grant/by/temp/code, valid for a day; keyHex null uses the lock's BLE key. */
    public TempCode tempCode(String code, String sn, String keyHex, String from) {
        TempCode tc = new TempCode(code, sn, keyHex, from, now() + 86400);
        tempCodes.put(code, tc);
        return tc;
    }

    /** The last SMS code sent to zone + phone, or null. */
    public String lastCode(String zone, String phone) {
        return lastCodes.get(zone + " " + phone);
    }

    /** True when hex is a sound/offline/card key issued for the lock, its BLE key or a grant key of it. */
    public synchronized boolean issuedKey(int lockId, String hex) {
        Lock l = lockById(lockId);
        return issued.getOrDefault(lockId, Set.of()).contains(hex)
                || l != null && l.bleKey != null && (l.bleKey.equals(hex)
                || grants.stream().anyMatch(g -> g.lock() == l && grantKey(l.bleKey, g.end()).equals(hex)));
    }

    /** Makes every access token expired (refresh tokens stay valid). */
    public synchronized void expireTokens() {
        for (Token t : tokens.values()) {
            t.expiresAt = 0;
        }
    }

    // ---- BLE keys and frames

    /**
     * The BLE user key of a grant: 4-byte big-endian period (the grant's end, epoch seconds)
     * followed by the first 8 bytes of HMAC-SHA1(lock key, period).
     */
    public static String grantKey(String lockKeyHex, long period) {
        byte[] p = ByteBuffer.allocate(4).putInt((int) period).array();
        byte[] secret = Arrays.copyOf(hmacSha1(unhex(lockKeyHex), p), 8);
        return hex(p) + hex(secret);
    }

    /**
     * A 20-byte RX_SET_SYS_TIME frame as the phone would build it: opcode 0x08, (len << 4) | flag,
     * 4-byte big-endian seconds (+ the 4-byte period for a user key), then HMAC-SHA1 truncated.
     */
    public static String timeFrame(String keyHex, long seconds) {
        byte[] key = unhex(keyHex);
        boolean admin = key.length == 8;
        byte[] secret = admin ? key : Arrays.copyOfRange(key, 4, key.length);
        ByteBuffer msg = ByteBuffer.allocate(admin ? 6 : 10);
        msg.put((byte) 0x08).put((byte) ((admin ? 4 << 4 : 8 << 4) | (admin ? 0 : 1))).putInt((int) seconds);
        if (!admin) {
            msg.put(key, 0, 4);
        }
        byte[] head = msg.array();
        byte[] frame = Arrays.copyOf(head, 20);
        System.arraycopy(hmacSha1(secret, head), 0, frame, head.length, 20 - head.length);
        return hex(frame);
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        String body;
        byte[] image = null;
        try {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            Object result;
            synchronized (this) {
                result = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), p,
                        ex.getRequestHeaders().getFirst("Authorization"));
            }
            if (result instanceof byte[]) {
                type = "image/png";
                image = (byte[]) result;
                body = "";
            } else if (result instanceof String) {
                type = "text/plain";
                body = (String) result;
            } else {
                body = json(result);
            }
        } catch (Fail f) {
            status = f.status;
            if (status == 400) {
                body = json(map("error_code", f.code, "message", f.getMessage()));
            } else {
                type = "text/plain";
                body = f.getMessage();
            }
        } catch (IllegalArgumentException | ClassCastException | NullPointerException | IndexOutOfBoundsException e) {
            status = 400;
            body = json(map("error_code", 1000, "message", "bad parameter: " + e));
        } catch (RuntimeException e) {
            status = 500;
            type = "text/plain";
            body = "server error: " + e;
        }
        byte[] bytes = image != null ? image : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e);
            String v = e < 0 ? "" : kv.substring(e + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private Object route(String method, String path, Map<String, String> p, String auth) {
        switch (method + " " + path) {
            case "POST /oauth/access_token": return token(p);
            case "POST /v2/send/verify/code": return sendCode(p);
            case "POST /user": return register(p);
            case "GET /user": {
                Account a = user(auth);
                return map("id", a.id, "zone", a.zone, "username", a.phone);
            }
            case "DELETE /user/session": {
                user(auth);
                refreshTokens.remove(tokens.remove(auth.substring(auth.indexOf(' ') + 1)).refresh);
                return "ok";
            }
            case "PUT /user/password": return changePassword(p, auth);
            case "PUT /user/phone/number": return changePhone(user(auth), p);
            case "GET /lock": return lockList(user(auth));
            case "POST /lock": return bindLock(user(auth), p);
            case "PUT /lock": {
                own(user(auth), p.get("lock_id")).name = need(p, "lock_name");
                return "ok";
            }
            case "DELETE /lock": {
                Lock l = own(user(auth), p.get("lock_id"));
                l.owner = null;
                grants.removeIf(g -> g.lock() == l);
                issued.remove(l.id);
                return "ok";
            }
            case "GET /lock/account/info": {
                user(auth);
                return lockInfo(p);
            }
            case "POST /lock/transfer": return transfer(user(auth), p);
            case "POST /lock/unlock_logs": return uploadLogs(user(auth), p);
            case "GET /sklxs/set/admin/card/data": return map("data", newKey(own(user(auth), p.get("lid")).id));
            case "POST /qrcode/data": {
                user(auth);
                qrData.add(need(p, "qrcode_data"));
                return "ok";
            }
            case "GET /grant": return grantList(user(auth));
            case "POST /grant": return newGrant(user(auth), p);
            case "DELETE /grant": {
                Account a = user(auth);
                Grant g = grantById(need(p, "grant_id"));
                failIf(g == null || (g.grantor() != a && g.grantee() != a), 1021, "grant not found");
                grants.remove(g);
                return "ok";
            }
            case "GET /block/grant/password": {
                Account a = user(auth);
                Grant g = grantById(need(p, "gid"));
                failIf(g == null || g.grantee() != a, 1021, "grant not found");
                active(g);
                failIf(g.lock().bleKey == null, 1023, "not a BLE lock");
                return map("data", grantKey(g.lock().bleKey, g.end()));
            }
            case "GET /shlock": {
                Shared s = shlocks.get(user(auth));
                return s == null ? List.of() : List.of(map("name", s.name, "password", s.password, "add_time", s.addTime));
            }
            case "PUT /shlock": {
                Shared s = shlocks.computeIfAbsent(user(auth), a -> new Shared());
                s.addTime = s.addTime == null ? date(now()) : s.addTime;
                s.name = p.getOrDefault("name", s.name);
                s.password = p.getOrDefault("password", s.password);
                return "ok";
            }
            case "DELETE /shlock": {
                shlocks.remove(user(auth));
                return "ok";
            }
            case "GET /lock-advertisement/default-info": return adList(null);
            case "GET /ad.png": return AD_PNG;
            case "POST /lock-advertisement/event": return adEvents(p);
            case "POST /feedback": {
                String content = p.get("feedback_content");
                failIf(content == null || content.isBlank(), 1002, "feedback content is empty");
                Map<String, String> f = new LinkedHashMap<>();
                for (String k : new String[] {"feedback_content", "feedback_contact", "app_version", "platform"}) {
                    f.put(k, p.get(k));
                }
                feedback.add(f);
                return "ok";
            }
            case "GET /open-api/ble/unix/timestamp": return map("data", String.valueOf(now()));
            // Client verification is a licence check: this stand-in always refuses it.
            case "POST /open-api/client/verify": throw new Fail(400, 1100, "client not verified");
            case "GET /lock/temp/grant/by/temp/code": return tempKey(need(p, "code"));
        }
        String[] s = path.split("/");
        if (method.equals("GET") && path.startsWith("/lock/password/") && s.length == 5) {
            Lock l = usable(user(auth), s[3]);
            int amount = Integer.parseInt(s[4]);
            failIf(amount < 1 || amount > 100, 1000, "amount must be 1..100");
            List<Object> keys = new ArrayList<>();
            for (int i = 0; i < amount; i++) {
                keys.add(map("password_t", nextKeyIndex++, "password_str", newKey(l.id), "password_type", "sound"));
            }
            return keys;
        }
        if (method.equals("GET") && path.startsWith("/lock/offline-password/") && s.length == 5) {
            Lock l = usable(user(auth), s[3]);
            return map("password_str", newKey(l.id), "expires_in", Long.parseLong(s[4]));
        }
        if (method.equals("GET") && path.startsWith("/lock/share/pwd/url/") && s.length == 6) {
            Lock l = own(user(auth), s[5]);
            return map("url", SHARE_PREFIX + tempCode(randomHex(8), l.sn, null, l.owner.phone).code());
        }
        if (method.equals("GET") && path.startsWith("/lock-advertisement/info/")) {
            Set<Integer> ids = new HashSet<>();
            for (String id : path.substring("/lock-advertisement/info/".length()).split(",")) {
                if (!id.isEmpty()) {
                    ids.add(Integer.parseInt(id));
                }
            }
            return adList(ids);
        }
        throw new Fail(404, 0, "no such endpoint: " + method + " " + path);
    }

    // ---- auth and users

    private Object token(Map<String, String> p) {
        String grantType = need(p, "grant_type");
        Account a;
        if (grantType.equals("password")) {
            a = find(p.get("zone"), need(p, "username"));
            failIf(a == null, 1010, "unknown user");
            failIf(!a.password.equals(need(p, "password")), 1110, "wrong password");
        } else if (grantType.equals("refresh_token")) {
            Token old = refreshTokens.remove(need(p, "refresh_token"));
            failIf(old == null, 1003, "unknown refresh token");
            tokens.remove(old.access);
            a = old.account;
        } else {
            throw err(1000, "unsupported grant_type");
        }
        Token t = new Token(a, System.currentTimeMillis() + tokenSeconds * 1000);
        tokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return map("access_token", t.access, "token_type", "Bearer", "refresh_token", t.refresh,
                "expires_in", tokenSeconds);
    }

    private Account user(String auth) {
        Token t = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (t == null) {
            throw new Fail(401, 0, "login required");
        }
        if (t.expiresAt <= System.currentTimeMillis()) {
            throw new Fail(401, 0, "token expired");
        }
        return t.account;
    }

    private Object sendCode(Map<String, String> p) {
        String account = need(p, "account");
        int space = account.indexOf(' ');
        failIf(space < 0, 1000, "account must be \"<zone> <phone>\"");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        lastCodes.put(account, code);
        validCodes.put(account, code);
        System.out.println("SMS code for " + account + ": " + code);
        return "ok";
    }

    /** Checks and uses up the code sent to zone + phone. */
    private void useCode(String zone, String phone, String code) {
        String key = zone + " " + phone;
        failIf(code == null || !code.equals(validCodes.get(key)), 1042, "wrong SMS code");
        validCodes.remove(key);
    }

    private static void checkPassword(String password) {
        failIf(password.length() < 6 || password.length() > 32, 1001, "password must be 6..32 characters");
    }

    private Object register(Map<String, String> p) {
        String zone = need(p, "zone"), phone = need(p, "username"), password = need(p, "password");
        checkPassword(password);
        failIf(find(zone, phone) != null, 1011, "user exists");
        useCode(zone, phone, p.get("code"));
        account(zone, phone, password);
        return "ok";
    }

    private Object changePassword(Map<String, String> p, String auth) {
        String password = need(p, "password");
        Account a;
        if (p.containsKey("code")) {
            a = find(p.get("zone"), need(p, "username"));
            failIf(a == null, 1010, "unknown user");
            checkPassword(password);
            useCode(a.zone, a.phone, p.get("code"));
        } else {
            a = user(auth);
            failIf(!a.password.equals(need(p, "old")), 1110, "wrong password");
            checkPassword(password);
        }
        a.password = password;
        return "ok";
    }

    private Object changePhone(Account a, Map<String, String> p) {
        String phone = need(p, "phone");
        failIf(find(a.zone, phone) != null, 1011, "user exists");
        useCode(a.zone, phone, p.get("code"));
        a.phone = phone;
        return "ok";
    }

    private Account find(String zone, String phone) {
        return accounts.stream().filter(a -> a.phone.equals(phone) && (zone == null || a.zone.equals(zone)))
                .findFirst().orElse(null);
    }

    // ---- locks, keys, logs

    private Lock lockById(int id) {
        return locks.stream().filter(l -> l.id == id).findFirst().orElse(null);
    }

    private Lock lockBySn(String sn) {
        return locks.stream().filter(l -> l.sn.equals(sn)).findFirst().orElse(null);
    }

    /** A lock the account owns. */
    private Lock own(Account a, String id) {
        Lock l = lockById(Integer.parseInt(id));
        failIf(l == null || l.owner != a, 1020, "lock not found");
        return l;
    }

    /** A lock the account owns or holds an active grant on. */
    private Lock usable(Account a, String id) {
        Lock l = lockById(Integer.parseInt(id));
        if (l != null && l.owner == a) {
            return l;
        }
        for (Grant g : grants) {
            if (g.lock() == l && g.grantee() == a) {
                active(g);
                return l;
            }
        }
        throw err(1020, "lock not found");
    }

    private void active(Grant g) {
        failIf(now() < g.start() || now() > g.end(), 1022, "grant not active now");
    }

    private String newKey(int lockId) {
        String key = randomHex(8);
        issued.computeIfAbsent(lockId, i -> new HashSet<>()).add(key);
        return key;
    }

    private Object lockList(Account a) {
        Map<Integer, Object> out = new LinkedHashMap<>();
        for (Lock l : locks) {
            if (l.owner == a) {
                out.put(l.id, lockJson(l, "user", l.owner));
            }
        }
        for (Grant g : grants) {
            if (g.grantee() == a && g.lock().owner != a) {
                Map<String, Object> m = lockJson(g.lock(), "grant", g.grantor());
                m.put("ble_sign_key", g.lock().bleKey == null ? "" : grantKey(g.lock().bleKey, g.end()));
                m.put("grant_id", g.id());
                m.put("grant_start_at", date(g.start()));
                m.put("grant_end_at", date(g.end()));
                m.put("grant_total_times", -1);
                m.put("grant_remain_times", -1);
                m.put("grant_msg", g.msg());
                m.put("filters", filters(g));
                out.put(g.lock().id, m);
            }
        }
        return new ArrayList<>(out.values());
    }

    private static Map<String, Object> lockJson(Lock l, String type, Account user) {
        return map("lock_id", l.id, "lock_sn", l.sn, "lock_name", l.name, "type", type, "lock_type", l.lockType,
                "ble_sign_key", l.bleKey == null ? "" : l.bleKey, "add_time", l.addTime,
                "last_unlock_datetime", l.lastUnlock, "unlock_times", l.unlockTimes,
                "user_id", user.id, "user_name", user.phone);
    }

    private Object bindLock(Account a, Map<String, String> p) {
        Lock l = lockBySn(need(p, "sn"));
        failIf(l == null, 1016, "unknown lock");
        failIf(l.owner != null, 1017, "lock already bound");
        l.owner = a;
        l.name = p.getOrDefault("name", l.name);
        l.addTime = date(now());
        return "ok";
    }

    private Object lockInfo(Map<String, String> p) {
        String sn = p.containsKey("sn") ? p.get("sn") : need(p, "qrcode");
        Lock l = lockBySn(sn);
        failIf(l == null, 1016, "unknown lock");
        failIf(l.owner == null, 1015, "lock not bound");
        return map("username", l.owner.phone);
    }

    private Object transfer(Account a, Map<String, String> p) {
        Lock l = own(a, need(p, "lid"));
        Account to = find(need(p, "zone"), need(p, "phone"));
        failIf(to == null, 1010, "unknown user");
        l.owner = to;
        grants.removeIf(g -> g.lock() == l);
        return "ok";
    }

    private Object uploadLogs(Account a, Map<String, String> p) {
        for (Object o : (List<?>) parse(need(p, "unlock_logs"))) {
            Map<?, ?> m = (Map<?, ?>) o;
            int lockId = ((Number) m.get("lock_id")).intValue();
            long at = ((Number) m.get("unlock_at")).longValue();
            String password = String.valueOf(m.get("unlock_password"));
            long grantId = m.get("grant_id") == null ? 0 : ((Number) m.get("grant_id")).longValue();
            // The client resends logs whose upload it did not see succeed.
            if (logs.stream().anyMatch(x -> x.lockId() == lockId && x.unlockAt() == at && x.password().equals(password))) {
                continue;
            }
            logs.add(new UnlockLog(lockId, at, password, grantId, a, issuedKey(lockId, password)));
            Lock l = lockById(lockId);
            if (l != null) {
                l.unlockTimes++;
                l.lastUnlock = date(at);
            }
        }
        return "ok";
    }

    // ---- grants

    private Grant grantById(String id) {
        long gid = Long.parseLong(id);
        return grants.stream().filter(g -> g.id() == gid).findFirst().orElse(null);
    }

    private Object newGrant(Account a, Map<String, String> p) {
        Lock l = own(a, need(p, "lock_id"));
        Account to = find(p.getOrDefault("zone", a.zone), need(p, "grant_username"));
        failIf(to == null, 1010, "unknown user");
        long start = Long.parseLong(need(p, "grant_start")), end = Long.parseLong(need(p, "grant_end"));
        failIf(to == a || end <= start, 1000, to == a ? "cannot grant to yourself" : "grant_end must be after grant_start");
        grants.add(new Grant(nextGrant++, l, a, to, start, end, p.getOrDefault("grant_msg", ""),
                p.get("grant_weeks"), p.get("grant_period_start"), p.get("grant_period_end"), date(now())));
        return "ok";
    }

    private Object grantList(Account a) {
        List<Object> out = new ArrayList<>();
        for (Grant g : grants) {
            if (g.grantor() == a) {
                out.add(map("id", g.id(), "lock_id", g.lock().id, "grant_user_id", g.grantee().id,
                        "grant_user_name", g.grantee().phone, "grant_user_zone", g.grantee().zone, "times", -1,
                        "start_at", date(g.start()), "end_at", date(g.end()), "msg", g.msg(),
                        "created_at", g.created(), "updated_at", g.created(), "filters", filters(g)));
            }
        }
        return out;
    }

    private static List<Object> filters(Grant g) {
        return g.weeks() == null ? List.of()
                : List.of(map("start_at", g.periodStart(), "end_at", g.periodEnd(), "week", g.weeks()));
    }

    // ---- ads, temp codes

    private Object adList(Set<Integer> lockIds) {
        List<Object> out = new ArrayList<>();
        for (Ad ad : ads) {
            boolean match = lockIds == null ? ad.lockIds().length == 0
                    : Arrays.stream(ad.lockIds()).anyMatch(lockIds::contains);
            if (match) {
                Map<String, Object> m = map("id", ad.id(), "img_url", ad.img(), "redirect_url", ad.url(),
                        "version", ad.version(), "score", ad.score());
                if (ad.lockIds().length > 0) {
                    m.put("lock_id", Arrays.stream(ad.lockIds()).boxed().toList());
                }
                out.add(m);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object adEvents(Map<String, String> p) {
        List<Object> accepted = new ArrayList<>();
        for (Object o : (List<?>) parse(need(p, "event_logs"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (m.get("event_id") instanceof String) {
                adEvents.put((String) m.get("event_id"), m);
                accepted.add(m.get("event_id"));
            }
        }
        return accepted;
    }

    private Object tempKey(String code) {
        TempCode tc = tempCodes.get(code);
        failIf(tc == null || tc.expiresAt() <= now(), 1030, "unknown or expired code");
        Lock l = lockBySn(tc.sn());
        String key = tc.key() != null ? tc.key() : l == null ? null : l.bleKey;
        failIf(key == null, 1023, "not a BLE lock");
        return map("type", "temp", "password", key + "|" + timeFrame(key, now()),
                "lock_name", l == null ? tc.sn() : l.name, "lock_sn", tc.sn(), "expires_at", tc.expiresAt(), "from", tc.from());
    }

    // ---- helpers

    private static Fail err(int code, String message) {
        return new Fail(400, code, message);
    }

    private static void failIf(boolean condition, int code, String message) {
        if (condition) {
            throw err(code, message);
        }
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        failIf(v == null, 1000, "missing parameter " + key);
        return v;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String date(long seconds) {
        return DATE.format(Instant.ofEpochSecond(seconds));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    private static byte[] unhex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static byte[] hmacSha1(byte[] key, byte[] msg) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(msg);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tiny JSON writer and reader

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }

    /** Parses JSON into Map / List / String / BigDecimal / Boolean / null. */
    static Object parse(String s) {
        int[] at = {0};
        Object v = value(s, at);
        if (skip(s, at) != s.length()) {
            throw new IllegalArgumentException("trailing text in JSON");
        }
        return v;
    }

    private static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static boolean eat(String s, int[] at, char c) {
        if (skip(s, at) < s.length() && s.charAt(at[0]) == c) {
            at[0]++;
            return true;
        }
        return false;
    }

    private static void expect(String s, int[] at, char c) {
        if (!eat(s, at, c)) {
            throw new IllegalArgumentException("expected '" + c + "' at " + at[0] + " in JSON");
        }
    }

    private static Object value(String s, int[] at) {
        if (eat(s, at, '{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (eat(s, at, '}')) {
                return m;
            }
            do {
                skip(s, at);
                String k = (String) value(s, at);
                expect(s, at, ':');
                m.put(k, value(s, at));
            } while (eat(s, at, ','));
            expect(s, at, '}');
            return m;
        }
        if (eat(s, at, '[')) {
            List<Object> l = new ArrayList<>();
            if (eat(s, at, ']')) {
                return l;
            }
            do {
                l.add(value(s, at));
            } while (eat(s, at, ','));
            expect(s, at, ']');
            return l;
        }
        if (eat(s, at, '"')) {
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(at[0]++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(at[0]++);
                    int k = "btnfr".indexOf(c);
                    c = k >= 0 ? "\b\t\n\f\r".charAt(k)
                            : c == 'u' ? (char) Integer.parseInt(s.substring(at[0], at[0] += 4), 16) : c;
                }
                b.append(c);
            }
            return b.toString();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-.eE0123456789".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        return new BigDecimal(s.substring(start, at[0]));
    }

    // ---- standalone

    /**
     * Reads one seed line:
     * account=zone,phone,password
     * lock=sn,name[,ownerZone,ownerPhone[,bleKeyHex]]   (empty owner fields: unbound)
     * ad=id,imgUrl,redirectUrl,version,score[,lockId...]
     * tempcode=code,sn,from[,keyHex]
     */
    public void seed(String line) {
        int eq = line.indexOf('=');
        String[] f = line.substring(eq + 1).split(",", -1);
        switch (line.substring(0, eq)) {
            case "account":
                account(f[0], f[1], f[2]);
                break;
            case "lock":
                lock(f[0], f[1], f.length > 3 ? find(f[2], f[3]) : null, f.length > 4 && !f[4].isEmpty() ? f[4] : null);
                break;
            case "ad":
                ad(Long.parseLong(f[0]), f[1], f[2], Integer.parseInt(f[3]), Double.parseDouble(f[4]),
                        Arrays.stream(f, 5, f.length).mapToInt(Integer::parseInt).toArray());
                break;
            case "tempcode":
                tempCode(f[0], f[1], f.length > 3 && !f[3].isEmpty() ? f[3] : null, f[2]);
                break;
            default:
                throw new IllegalArgumentException("unknown seed line: " + line);
        }
    }

    /** Usage: LockServer port [seedLine | @seedFile] ... ; port 0 picks a free port. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: LockServer <port> [account=zone,phone,password]"
                    + " [lock=sn,name[,ownerZone,ownerPhone[,bleKeyHex]]] [ad=id,img,url,version,score[,lockId...]]"
                    + " [tempcode=code,sn,from[,keyHex]] [@seedFile]");
            System.exit(2);
        }
        LockServer server = new LockServer();
        for (int i = 1; i < args.length; i++) {
            List<String> lines = args[i].startsWith("@") ? Files.readAllLines(Path.of(args[i].substring(1))) : List.of(args[i]);
            for (String line : lines) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    server.seed(line.trim());
                }
            }
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("Lock server stand-in listening on " + server.baseUrl());
    }
}
