/*
 * Backend stand-in for the Meeting Recorder app: a small local replacement for the real REST backend,
 * NOT the real service. It implements only the calls the app makes (core/network/ApiService.kt, with
 * the field names of core/models), keeps all data in memory (gone when it stops), listens on
 * 127.0.0.1 only and needs nothing but a JDK 17:
 *
 *     java stubs/backend/Backend.java [port]        (default port 8787)
 *
 * What cannot be had here is replaced by plain stand-ins that say so:
 *  - SMS gateway: each code is printed on this console and returned as mockCode;
 *  - image captcha: each code is drawn into a PNG and also printed on this console;
 *  - transcription engine: a confirmed task goes pending -> running -> succeeded in a few seconds
 *    (java -DengineStepMs=N ... spaces its steps N ms apart instead, to watch the cancel window);
 *    audio that is not an MP4 container (no "ftyp" at byte 4) fails and is refunded; the result is a
 *    meeting-notes document built from the task's own data, not from what was said in the recording;
 *  - WeChat Pay: orders get signed pay parameters but are never paid.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;

public class Backend {
    // What GET api/app/config answers (AppConfigData), plus the server-side rules the app only reads.
    static final int POINTS_PER_1000_CHARS = 10, REGISTER_GIFT_POINTS = 1000, MIN_CHARGE_POINTS = 1, ASR_CHARS_PER_SECOND = 4,
            MAX_AUDIO_SIZE_MB = 200, MAX_AUDIO_DURATION_MINUTES = 480, SMS_TTL_SECONDS = 300, SMS_RESEND_SECONDS = 60,
            POLL_INTERVAL_SECONDS = 5, CANCEL_WINDOW_SECONDS = 60, CONFIRM_TTL_SECONDS = 600, CAPTCHA_TTL_SECONDS = 300,
            MAX_ATTEMPTS = 3, PAY_TTL_SECONDS = 900;
    static final List<String> AUDIO_FORMATS = List.of("m4a", "mp3", "wav", "aac", "caf", "amr", "mp4");
    static final long MAX_AUDIO_BYTES = MAX_AUDIO_SIZE_MB * 1024L * 1024L, TOKEN_TTL_SECONDS = 7 * 24 * 3600L;
    static final String[][] PRODUCTS = { // level, name, price in fen, points granted
            {"advanced", "进阶版", "3000", "3000"}, {"premium", "高级版", "6800", "8000"}, {"flagship", "旗舰版", "12800", "18000"}};
    static final String WX_APP_ID = "wx0000standin0000", WX_PARTNER_ID = "1900000000";
    static final long ENGINE_STEP_MS = Long.getLong("engineStepMs", 900);
    static final ZoneId CN = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter NO_FMT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(CN),
            LOCAL_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(CN);

    // In-memory state. Every method touching it is static synchronized (one lock: the Backend class);
    // request bodies are read before such a method is entered, so uploads never hold the lock.
    static final SecureRandom RND = new SecureRandom();
    static final String SIGN_KEY = hex(16);
    static final Map<String, User> usersByPhone = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Captcha> captchas = new HashMap<>();
    static final Map<String, Sms> smsByPhone = new HashMap<>();
    static final Map<String, Task> tasks = new LinkedHashMap<>();      // creation order
    static final Map<String, Task> tasksByRequestId = new HashMap<>(); // "userId:clientRequestId"
    static final List<Ledger> ledger = new ArrayList<>();
    static final Map<String, Order> orders = new HashMap<>();
    static long nextUserId = 10001, nextLedgerId = 1, nextTaskSeq = 1;
    static int port;

    static class User { long id; String phone, nickname, salt, pwHash; int balance, debt; Instant createdAt; }
    record Session(User user, Instant expiresAt) {}
    static class Captcha { String code; Instant expiresAt; boolean used; }
    static class Sms { String code, scene; Instant sentAt, expiresAt; boolean used; }
    static class Ledger { long id, userId; String type, remark, taskNo; int amount, before, after; Instant at; }
    static class Order { String orderNo, level; long userId; int amount; Instant payExpiresAt; }
    static class Task {
        String taskNo, title, status, stage, audioName, audioFormat, audioSha, errorCode, errorMessage, cancelReason;
        long userId, audioSize, durationMs;
        int progress, estimatedChars, reserve, held, attempts = 1, balanceBefore, balanceAfter;
        Integer transcriptChars, chargedPoints, settledPoints, refundedPoints, uncollectedPoints;
        boolean mp4, cancelRequested;
        Instant createdAt, startedAt, finishedAt, confirmedAt, confirmExpiresAt, cancelDeadlineAt, lastMove;
        byte[] md, pdf;
    }

    /** A failure answer: an HTTP status and one of the codes of ErrorCodeTexts. */
    static class ApiError extends RuntimeException {
        final int status; final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }
    static ApiError err(int status, String code, String message) { return new ApiError(status, code, message); }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(Backend::engineTick, 1, 1, TimeUnit.SECONDS);
        log("Backend stand-in listening on http://127.0.0.1:" + port + "/");
        log("(in-memory stand-in, not the real backend; captcha and SMS codes are printed here)");
    }

    static void log(String s) { System.out.println(s); System.out.flush(); }

    // =============================== routing ===============================
    static final Pattern TASK_PATH = Pattern.compile("api/app/tasks/([^/]+)(?:/(confirm|cancel|resubmit|result|files/([^/]+)/download))?");
    static final Pattern ORDER_PATH = Pattern.compile("api/app/pay/orders/([^/]+)");

    static void handle(HttpExchange ex) {
        String rid = "req_" + hex(8);
        try {
            Object data = route(ex);
            if (data != null) sendJson(ex, 200, obj("success", true, "data", data, "requestId", rid));
        } catch (ApiError e) {
            sendJson(ex, e.status, obj("success", false, "error", obj("code", e.code, "message", e.getMessage()), "requestId", rid));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, obj("success", false, "error", obj("code", "INTERNAL_ERROR", "message", e.toString()), "requestId", rid));
        } finally {
            ex.close();
        }
    }

    /** Answers the envelope's data, or null when it already sent a raw answer (Markdown, file bytes). */
    static Object route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (method + " " + path) {
            case "GET api/app/auth/captcha": return captcha();
            case "POST api/app/auth/sms/send": return smsSend(jsonBody(ex));
            case "POST api/app/auth/register": return register(jsonBody(ex));
            case "POST api/app/auth/login/password": return loginPassword(jsonBody(ex));
            case "POST api/app/auth/login/sms": return loginSms(jsonBody(ex));
            case "GET api/app/config": return config();
            default:
        }
        User u = auth(ex, q, path.endsWith("/download")); // everything else needs a token
        switch (method + " " + path) {
            case "GET api/app/me": return me(u, null);
            case "PATCH api/app/me": return me(u, jsonBody(ex));
            case "GET api/app/points/ledger": return ledgerPage(u, q);
            case "GET api/app/membership": return membership();
            case "POST api/app/tasks/estimate": return estimate(u, jsonBody(ex));
            case "POST api/app/tasks": return submit(u, multipart(ex));
            case "GET api/app/tasks": return taskList(u, q);
            case "POST api/app/pay/wechat/orders": return createOrder(u, jsonBody(ex));
            default:
        }
        Matcher t = TASK_PATH.matcher(path), o = ORDER_PATH.matcher(path);
        if (o.matches() && method.equals("GET")) return orderStatus(u, o.group(1));
        if (t.matches()) {
            String taskNo = t.group(1), action = method + " " + (t.group(3) != null ? "download" : Objects.toString(t.group(2), ""));
            switch (action) {
                case "GET ": return detail(u, taskNo, baseUrl(ex));
                case "POST confirm": return confirm(u, taskNo);
                case "POST cancel": return cancel(u, taskNo, jsonBody(ex));
                case "POST resubmit": return resubmit(u, taskNo);
                case "GET result": send(ex, 200, "text/markdown; charset=utf-8", result(u, taskNo), null); return null;
                case "GET download": download(ex, u, taskNo, t.group(3)); return null;
                default:
            }
        }
        throw err(404, "NOT_FOUND", "the stand-in has no " + method + " /" + path);
    }

    // =============================== auth ===============================
    static synchronized User auth(HttpExchange ex, Map<String, String> q, boolean queryTokenAllowed) {
        String h = ex.getRequestHeaders().getFirst("Authorization"), token = null;
        if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) && !h.substring(7).isBlank()) token = h.substring(7).trim();
        if (token == null && queryTokenAllowed) token = q.get("access_token");
        if (token == null || token.isBlank()) throw err(401, "UNAUTHORIZED", "missing bearer token");
        Session s = sessions.get(token);
        if (s == null) throw err(401, "TOKEN_INVALID", "unknown token");
        if (!Instant.now().isBefore(s.expiresAt())) throw err(401, "TOKEN_EXPIRED", "token expired at " + iso(s.expiresAt()));
        return s.user();
    }

    static Map<String, Object> captcha() throws IOException {
        String alphabet = "23456789ABCDEFGHJKMNPQRSTUVWXYZ", id = "cap_" + hex(12);
        Captcha c = new Captcha();
        c.code = RND.ints(4, 0, alphabet.length()).mapToObj(i -> String.valueOf(alphabet.charAt(i))).reduce("", String::concat);
        c.expiresAt = Instant.now().plusSeconds(CAPTCHA_TTL_SECONDS);
        synchronized (Backend.class) { captchas.put(id, c); }
        log("[captcha] " + id + " code=" + c.code);
        String png = Base64.getEncoder().encodeToString(drawCaptcha(c.code));
        return obj("captchaId", id, "image", png, "imageMime", "image/png", "expiresInSeconds", CAPTCHA_TTL_SECONDS);
    }

    static byte[] drawCaptcha(String code) throws IOException {
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(238, 242, 248));
        g.fillRect(0, 0, 120, 40);
        for (int i = 0; i < 6; i++) { // noise lines
            g.setColor(new Color(120 + RND.nextInt(100), 120 + RND.nextInt(100), 120 + RND.nextInt(100)));
            g.drawLine(RND.nextInt(120), RND.nextInt(40), RND.nextInt(120), RND.nextInt(40));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        for (int i = 0; i < code.length(); i++) { // each character shifted, tilted and coloured on its own
            Graphics2D c = (Graphics2D) g.create();
            c.translate(12 + i * 26, 28 + RND.nextInt(5));
            c.rotate((RND.nextDouble() - 0.5) * 0.5);
            c.setColor(new Color(RND.nextInt(90), RND.nextInt(90), 60 + RND.nextInt(110)));
            c.drawString(code.substring(i, i + 1), 0, 0);
            c.dispose();
        }
        for (int i = 0; i < 60; i++) img.setRGB(RND.nextInt(120), RND.nextInt(40), RND.nextInt(0xffffff)); // speckles
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Checks a login's image captcha; any attempt uses it up. */
    static synchronized void checkCaptcha(Object raw) {
        Map<String, Object> cap = raw instanceof Map<?, ?> ? asMap(raw) : null;
        String id = str(cap, "id"), code = str(cap, "code");
        if (id == null || id.isBlank() || code == null || code.isBlank()) throw err(400, "CAPTCHA_REQUIRED", "captcha id and code are required");
        Captcha c = captchas.get(id);
        if (c == null) throw err(400, "CAPTCHA_INVALID", "unknown captcha id");
        if (c.used) throw err(400, "CAPTCHA_USED", "captcha already used");
        c.used = true;
        if (Instant.now().isAfter(c.expiresAt)) throw err(400, "CAPTCHA_EXPIRED", "captcha expired");
        if (!c.code.equalsIgnoreCase(code.trim())) throw err(400, "CAPTCHA_MISMATCH", "captcha code does not match");
    }

    static String phone(Map<String, Object> body) {
        String p = reqStr(body, "phone").trim();
        if (!p.matches("\\d{11}")) throw err(400, "INVALID_PHONE", "phone must be 11 digits");
        return p;
    }

    static synchronized Map<String, Object> smsSend(Map<String, Object> body) {
        String phone = phone(body), scene = reqStr(body, "scene");
        if (!scene.equals("login") && !scene.equals("register")) throw err(400, "INVALID_PARAM", "scene must be login or register");
        Instant now = Instant.now();
        Sms prev = smsByPhone.get(phone);
        if (prev != null && now.isBefore(prev.sentAt.plusSeconds(SMS_RESEND_SECONDS)))
            throw err(429, "SMS_SEND_TOO_FREQUENT", "next code after " + iso(prev.sentAt.plusSeconds(SMS_RESEND_SECONDS)));
        Sms s = new Sms();
        s.code = String.format("%06d", RND.nextInt(1_000_000)); s.scene = scene; s.sentAt = now;
        s.expiresAt = now.plusSeconds(SMS_TTL_SECONDS);
        smsByPhone.put(phone, s);
        log("[sms] phone=" + phone + " scene=" + scene + " code=" + s.code);
        return obj("requestId", "sms_" + hex(8), "expiresInSeconds", SMS_TTL_SECONDS, "canResendAfterSeconds", SMS_RESEND_SECONDS,
                "mockCode", s.code);
    }

    /** Checks, and on success uses up, the SMS code last sent to phone. */
    static synchronized void checkSms(String phone, String scene, String code) {
        Sms s = smsByPhone.get(phone);
        if (s == null || !s.code.equals(code.trim())) throw err(400, "SMS_CODE_MISMATCH", "SMS code does not match");
        if (s.used) throw err(400, "SMS_CODE_USED", "SMS code already used");
        if (Instant.now().isAfter(s.expiresAt)) throw err(400, "SMS_CODE_EXPIRED", "SMS code expired");
        if (!s.scene.equals(scene)) throw err(400, "SMS_CODE_SCENE_MISMATCH", "SMS code was sent for " + s.scene);
        s.used = true;
    }

    static synchronized Map<String, Object> register(Map<String, Object> body) {
        String phone = phone(body), code = reqStr(body, "code"), password = reqStr(body, "password"), nickname = str(body, "nickname");
        if (password.length() < 8 || password.length() > 32 || password.chars().noneMatch(Character::isLetter)
                || password.chars().noneMatch(Character::isDigit))
            throw err(400, "WEAK_PASSWORD", "password needs 8-32 characters with a letter and a digit");
        nickname = nickname == null || nickname.isBlank() ? "用户" + phone.substring(7) : nickname.trim();
        if (nickname.length() > 50) throw err(400, "INVALID_PARAM", "nickname longer than 50 characters");
        if (usersByPhone.containsKey(phone)) throw err(409, "PHONE_ALREADY_REGISTERED", "phone already registered");
        checkSms(phone, "register", code);
        User u = new User();
        u.id = nextUserId++; u.phone = phone; u.nickname = nickname; u.salt = hex(8); u.pwHash = pwHash(u.salt, password);
        u.createdAt = Instant.now();
        usersByPhone.put(phone, u);
        addLedger(u, "register_gift", REGISTER_GIFT_POINTS, "注册赠送积分", null);
        log("[user] registered id=" + u.id + " phone=" + phone);
        return authData(u);
    }

    static String pwHash(String salt, String password) { return sha256Hex((salt + password).getBytes(StandardCharsets.UTF_8)); }

    static synchronized Map<String, Object> loginPassword(Map<String, Object> body) {
        checkCaptcha(body.get("captcha"));
        String phone = reqStr(body, "phone").trim(), password = reqStr(body, "password");
        User u = usersByPhone.get(phone);
        if (u == null || !u.pwHash.equals(pwHash(u.salt, password))) throw err(401, "INVALID_CREDENTIALS", "wrong phone or password");
        return authData(u);
    }

    static synchronized Map<String, Object> loginSms(Map<String, Object> body) {
        checkCaptcha(body.get("captcha"));
        String phone = phone(body);
        checkSms(phone, "login", reqStr(body, "code"));
        User u = usersByPhone.get(phone);
        if (u == null) throw err(401, "INVALID_CREDENTIALS", "no account for this phone, register first");
        return authData(u);
    }

    static synchronized Map<String, Object> authData(User u) {
        String token = hex(24);
        sessions.put(token, new Session(u, Instant.now().plusSeconds(TOKEN_TTL_SECONDS)));
        return obj("token", token, "expiresInSeconds", TOKEN_TTL_SECONDS, "user", userJson(u));
    }

    static synchronized Map<String, Object> userJson(User u) {
        long count = tasks.values().stream().filter(t -> t.userId == u.id).count();
        return obj("id", u.id, "phone", u.phone, "nickname", u.nickname, "avatarUrl", null, "status", "active",
                "pointsBalance", u.balance, "pointsDebt", u.debt, "taskCount", count, "createdAt", iso(u.createdAt));
    }

    // =============================== user, config, points, membership ===============================
    static Map<String, Object> config() {
        return obj("pointsPer1000Chars", POINTS_PER_1000_CHARS, "registerGiftPoints", REGISTER_GIFT_POINTS,
                "minChargePoints", MIN_CHARGE_POINTS, "asrCharsPerSecond", ASR_CHARS_PER_SECOND, "maxAudioSizeMb", MAX_AUDIO_SIZE_MB,
                "maxAudioDurationMinutes", MAX_AUDIO_DURATION_MINUTES, "allowedAudioFormats", AUDIO_FORMATS,
                "smsCodeTtlSeconds", SMS_TTL_SECONDS, "smsCodeResendIntervalSeconds", SMS_RESEND_SECONDS,
                "pollIntervalSeconds", POLL_INTERVAL_SECONDS);
    }

    static synchronized Map<String, Object> me(User u, Map<String, Object> patch) {
        if (patch != null && patch.get("nickname") != null) {
            String n = str(patch, "nickname").trim();
            if (n.isEmpty() || n.length() > 50) throw err(400, "INVALID_PARAM", "nickname must be 1-50 characters");
            u.nickname = n;
        }
        int uncollected = tasks.values().stream().filter(t -> t.userId == u.id && t.uncollectedPoints != null)
                .mapToInt(t -> t.uncollectedPoints).sum();
        return obj("user", userJson(u), "points", obj("balance", u.balance, "debt", u.debt, "uncollectedTotal", uncollected));
    }

    static synchronized Map<String, Object> ledgerPage(User u, Map<String, String> q) {
        int page = intParam(q, "page", 1, 1, 1_000_000), size = intParam(q, "pageSize", 20, 1, 100);
        String type = q.get("type");
        List<Map<String, Object>> all = new ArrayList<>();
        for (int i = ledger.size() - 1; i >= 0; i--) { // newest first
            Ledger l = ledger.get(i);
            if (l.userId != u.id || (type != null && !type.isBlank() && !type.equals(l.type))) continue;
            all.add(obj("id", l.id, "type", l.type, "amount", l.amount, "balanceBefore", l.before, "balanceAfter", l.after,
                    "remark", l.remark, "taskNo", l.taskNo, "createdAt", iso(l.at)));
        }
        return obj("items", slice(all, page, size), "page", page, "pageSize", size, "total", all.size(), "balance", u.balance);
    }

    /** Moves points and writes the ledger row (amount < 0 takes points). */
    static synchronized void addLedger(User u, String type, int amount, String remark, String taskNo) {
        Ledger l = new Ledger();
        l.id = nextLedgerId++; l.userId = u.id; l.type = type; l.amount = amount; l.remark = remark; l.taskNo = taskNo;
        l.before = u.balance; u.balance += amount; l.after = u.balance; l.at = Instant.now();
        ledger.add(l);
    }

    static Map<String, Object> membership() {
        List<Object> products = new ArrayList<>();
        for (String[] p : PRODUCTS)
            products.add(obj("productId", "wechat_" + p[0] + "_30d", "level", p[0], "priceCny", Integer.parseInt(p[2]),
                    "points", Integer.parseInt(p[3]), "name", p[1], "duration", "P30D"));
        // No order is ever paid here, so there is never a VIP entitlement.
        return obj("vip", null, "subscriptionGroup", null, "products", products, "wechat", null, "wechatPayEnabled", true);
    }

    // =============================== tasks ===============================
    static int estimatedChars(long durationMs) { return (int) Math.min(Integer.MAX_VALUE, durationMs / 1000.0 * ASR_CHARS_PER_SECOND); }

    static int pointsFor(int chars) { return (int) Math.max(MIN_CHARGE_POINTS, (chars * (long) POINTS_PER_1000_CHARS + 999) / 1000); }

    static synchronized Map<String, Object> estimate(User u, Map<String, Object> body) {
        long durationMs = longOf(body, "durationMs");
        if (durationMs < 0) throw err(400, "INVALID_PARAM", "durationMs must not be negative");
        int chars = estimatedChars(durationMs), reserve = pointsFor(chars);
        return obj("estimatedChars", chars, "pointsRate", POINTS_PER_1000_CHARS, "minChargePoints", MIN_CHARGE_POINTS,
                "reservePointsEstimate", reserve, "balance", u.balance, "balanceAfterEstimate", u.balance - reserve,
                "cancelWindowSeconds", CANCEL_WINDOW_SECONDS);
    }

    static Map<String, Object> submit(User u, Map<String, Part> parts) {
        Part audio = parts.get("audio");
        if (audio == null || audio.data().length == 0) throw err(400, "EMPTY_AUDIO", "the audio part is missing or empty");
        String requestId = text(parts, "clientRequestId"), duration = text(parts, "durationMs"), title = text(parts, "title");
        if (requestId == null || requestId.isBlank() || duration == null)
            throw err(400, "MISSING_PARAM", "clientRequestId and durationMs are required");
        long durationMs;
        try { durationMs = Long.parseLong(duration.trim()); }
        catch (NumberFormatException e) { throw err(400, "INVALID_PARAM", "durationMs must be an integer"); }
        String sha = sha256Hex(audio.data()), name = Objects.toString(audio.fileName(), "");
        synchronized (Backend.class) { // the upload is read and hashed before the lock is taken
            Task dup = tasksByRequestId.get(u.id + ":" + requestId);
            if (dup != null && !dup.audioSha.equals(sha)) throw err(409, "IDEMPOTENCY_KEY_REUSED", "clientRequestId was used with other audio");
            if (dup != null) return submitData(dup, true);
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            if (!AUDIO_FORMATS.contains(ext)) throw err(415, "UNSUPPORTED_AUDIO_FORMAT", "'" + ext + "' is not one of " + AUDIO_FORMATS);
            if (audio.data().length > MAX_AUDIO_BYTES) throw err(413, "AUDIO_TOO_LARGE", "audio exceeds " + MAX_AUDIO_SIZE_MB + " MB");
            if (durationMs < 60_000) throw err(422, "AUDIO_DURATION_TOO_SHORT", "audio shorter than 60 s");
            if (durationMs > MAX_AUDIO_DURATION_MINUTES * 60_000L)
                throw err(422, "AUDIO_DURATION_TOO_LONG", "audio over " + MAX_AUDIO_DURATION_MINUTES + " min");
            Instant now = Instant.now();
            Task t = new Task();
            t.estimatedChars = estimatedChars(durationMs); t.reserve = pointsFor(t.estimatedChars);
            if (u.balance < t.reserve) throw err(402, "INSUFFICIENT_POINTS", "balance " + u.balance + " is below the reserve " + t.reserve);
            t.taskNo = "T" + NO_FMT.format(now) + String.format("%04d", nextTaskSeq++ % 10000);
            t.userId = u.id; t.audioSha = sha; t.audioName = name; t.audioFormat = ext; t.audioSize = audio.data().length;
            t.durationMs = durationMs; t.createdAt = now;
            t.title = title == null || title.isBlank() ? "会议录音 " + LOCAL_FMT.format(now).substring(0, 16) : title.trim();
            t.mp4 = audio.data().length >= 8 && new String(audio.data(), 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
            if ("two_phase".equals(text(parts, "confirmMode"))) { // points are taken only by confirm
                t.status = "awaiting_confirm"; t.confirmExpiresAt = now.plusSeconds(CONFIRM_TTL_SECONDS);
                t.balanceBefore = u.balance; t.balanceAfter = u.balance - t.reserve;
            } else reserve(t, u, now);
            tasks.put(t.taskNo, t);
            tasksByRequestId.put(u.id + ":" + requestId, t);
            log("[task] " + t.taskNo + " submitted: " + t.status + ", " + t.audioSize + " bytes, mp4=" + t.mp4);
            return submitData(t, false);
        }
    }

    static synchronized Map<String, Object> submitData(Task t, boolean duplicated) {
        return obj("duplicated", duplicated, "task", taskJson(t),
                "points", obj("balanceBefore", t.balanceBefore, "reservePoints", t.reserve, "balanceAfter", t.balanceAfter),
                "pointsEstimate", obj("estimatedChars", t.estimatedChars, "pointsRate", POINTS_PER_1000_CHARS,
                        "minChargePoints", MIN_CHARGE_POINTS, "reservePointsEstimate", t.reserve),
                "cancelWindowSeconds", CANCEL_WINDOW_SECONDS);
    }

    /** Takes the reserve and queues the task for the engine; the cancel window starts now. */
    static synchronized void reserve(Task t, User u, Instant now) {
        if (u.balance < t.reserve) throw err(402, "INSUFFICIENT_POINTS", "balance " + u.balance + " is below the reserve " + t.reserve);
        t.balanceBefore = u.balance;
        addLedger(u, "submit_reserve", -t.reserve, "转写任务预扣积分", t.taskNo);
        t.balanceAfter = u.balance; t.held = t.reserve; t.status = "pending";
        t.confirmedAt = now; t.cancelDeadlineAt = now.plusSeconds(CANCEL_WINDOW_SECONDS); t.lastMove = now;
    }

    static synchronized Task owned(User u, String taskNo, String notOwnerCode) {
        Task t = tasks.get(taskNo);
        if (t == null) throw err(404, "TASK_NOT_FOUND", "no task " + taskNo);
        if (t.userId != u.id) throw err(403, notOwnerCode, "the task belongs to another user");
        return t;
    }

    static boolean active(Task t) { return t.status.equals("pending") || t.status.equals("running"); }

    static boolean withinWindow(Task t, Instant now) {
        return active(t) && !t.cancelRequested && t.cancelDeadlineAt != null && now.isBefore(t.cancelDeadlineAt);
    }

    /** One shape serves TaskBrief, TaskSummary and TaskDetail; the app ignores the keys a model lacks. */
    static synchronized Map<String, Object> taskJson(Task t) {
        boolean done = t.status.equals("succeeded");
        return obj("taskNo", t.taskNo, "title", t.title, "status", t.status, "progress", t.progress, "stage", t.stage,
                "audioOriginalName", t.audioName, "audioFormat", t.audioFormat, "audioSizeBytes", t.audioSize,
                "audioDurationMs", t.durationMs, "estimatedChars", t.estimatedChars, "transcriptChars", t.transcriptChars,
                "transcriptChannel", done ? "stand-in" : null, "reservePoints", t.reserve, "settledPoints", t.settledPoints,
                "chargedPoints", t.chargedPoints, "refundedPoints", t.refundedPoints, "uncollectedPoints", t.uncollectedPoints,
                "attempts", t.attempts, "maxAttempts", MAX_ATTEMPTS, "errorCode", t.errorCode, "errorMessage", t.errorMessage,
                "hasMarkdown", done, "hasPdf", done, "createdAt", iso(t.createdAt), "startedAt", iso(t.startedAt),
                "finishedAt", iso(t.finishedAt), "confirmedAt", iso(t.confirmedAt), "confirmExpiresAt", iso(t.confirmExpiresAt),
                "cancelDeadlineAt", iso(t.cancelDeadlineAt), "withinCancelWindow", withinWindow(t, Instant.now()),
                "cancelWindowSeconds", CANCEL_WINDOW_SECONDS, "cancelRequested", t.cancelRequested, "cancelReason", t.cancelReason);
    }

    static synchronized Map<String, Object> taskList(User u, Map<String, String> q) {
        int page = intParam(q, "page", 1, 1, 1_000_000), size = intParam(q, "pageSize", 20, 1, 100);
        String status = q.get("status");
        List<Task> list = new ArrayList<>(tasks.values());
        Collections.reverse(list); // newest first
        List<Map<String, Object>> all = new ArrayList<>();
        for (Task t : list)
            if (t.userId == u.id && (status == null || status.isBlank() || status.equals(t.status))) all.add(taskJson(t));
        return obj("items", slice(all, page, size), "page", page, "pageSize", size, "total", all.size());
    }

    static synchronized Map<String, Object> detail(User u, String taskNo, String base) {
        Task t = owned(u, taskNo, "NOT_TASK_OWNER");
        List<Object> files = new ArrayList<>();
        if (t.status.equals("succeeded")) {
            String url = base + "api/app/tasks/" + t.taskNo;
            files.add(obj("kind", "md", "fileName", fileName(t, "md"), "mimeType", "text/markdown", "sizeBytes", t.md.length,
                    "sha256", sha256Hex(t.md), "previewUrl", url + "/result", "downloadUrl", url + "/files/md/download"));
            files.add(obj("kind", "pdf", "fileName", fileName(t, "pdf"), "mimeType", "application/pdf", "sizeBytes", t.pdf.length,
                    "sha256", sha256Hex(t.pdf), "previewUrl", null, "downloadUrl", url + "/files/pdf/download"));
        }
        return obj("task", taskJson(t), "files", files);
    }

    static synchronized Map<String, Object> confirm(User u, String taskNo) {
        Instant now = Instant.now();
        Task t = owned(u, taskNo, "NOT_TASK_OWNER");
        expireConfirm(t, now);
        if ("CONFIRM_EXPIRED".equals(t.errorCode)) throw err(410, "CONFIRM_EXPIRED", "confirmation expired at " + iso(t.confirmExpiresAt));
        if (!t.status.equals("awaiting_confirm")) throw err(409, "TASK_STATE_CONFLICT", "task is " + t.status + ", not awaiting_confirm");
        reserve(t, u, now);
        log("[task] " + t.taskNo + " confirmed, reserved " + t.reserve);
        return obj("taskNo", t.taskNo, "status", t.status,
                "points", obj("balanceBefore", t.balanceBefore, "reservePoints", t.reserve, "balanceAfter", t.balanceAfter),
                "confirmedAt", iso(t.confirmedAt), "cancelDeadlineAt", iso(t.cancelDeadlineAt), "cancelWindowSeconds", CANCEL_WINDOW_SECONDS);
    }

    /** An unconfirmed task past confirmExpiresAt ends cancelled, nothing charged. */
    static synchronized void expireConfirm(Task t, Instant now) {
        if (!t.status.equals("awaiting_confirm") || !now.isAfter(t.confirmExpiresAt)) return;
        t.status = "cancelled"; t.finishedAt = now;
        t.errorCode = "CONFIRM_EXPIRED"; t.errorMessage = "超时未确认，任务已取消（未扣积分）";
    }

    static synchronized Map<String, Object> cancel(User u, String taskNo, Map<String, Object> body) {
        Instant now = Instant.now();
        Task t = owned(u, taskNo, "NOT_TASK_OWNER");
        expireConfirm(t, now);
        boolean inWindow = withinWindow(t, now), requested = false;
        int refunded = 0;
        if (t.status.equals("awaiting_confirm")) { t.status = "cancelled"; t.finishedAt = now; }
        else if (inWindow) { refunded = t.held; refundAndStop(t, "cancelled", "取消窗口内取消，全额退回预扣积分", now); }
        else if (active(t)) requested = t.cancelRequested = true; // the engine stops and refunds at its next step
        else throw err(409, "TASK_STATE_CONFLICT", "task is already " + t.status);
        t.cancelReason = str(body, "reason");
        return obj("taskNo", t.taskNo, "status", t.status, "refundedPoints", refunded, "balanceAfter", u.balance,
                "cancelRequested", requested, "cancelWindowSeconds", CANCEL_WINDOW_SECONDS, "withinWindow", inWindow);
    }

    /** Ends a task, giving back the points it still holds. */
    static synchronized void refundAndStop(Task t, String status, String remark, Instant now) {
        if (t.held > 0) {
            addLedger(userById(t.userId), "task_refund", t.held, remark, t.taskNo);
            t.refundedPoints = (t.refundedPoints == null ? 0 : t.refundedPoints) + t.held;
            t.held = 0;
        }
        t.status = status; t.stage = null; t.finishedAt = now;
        log("[task] " + t.taskNo + " " + status);
    }

    static synchronized Map<String, Object> resubmit(User u, String taskNo) {
        Task t = owned(u, taskNo, "TASK_FORBIDDEN");
        if (!t.status.equals("failed") || t.attempts >= MAX_ATTEMPTS)
            throw err(409, "TASK_STATE_CONFLICT", "status " + t.status + ", attempt " + t.attempts + " of " + MAX_ATTEMPTS);
        t.attempts++; t.status = "pending"; t.progress = 0; t.stage = null; t.errorCode = null; t.errorMessage = null;
        t.startedAt = null; t.finishedAt = null; t.lastMove = Instant.now();
        log("[task] " + t.taskNo + " resubmitted, attempt " + t.attempts);
        return obj("taskNo", t.taskNo, "status", t.status, "maxAttempts", MAX_ATTEMPTS);
    }

    static synchronized byte[] result(User u, String taskNo) {
        Task t = owned(u, taskNo, "NOT_TASK_OWNER");
        if (t.status.equals("failed") || t.status.equals("cancelled")) throw err(409, "TASK_NOT_SUCCEEDED", "task " + t.status);
        if (!t.status.equals("succeeded")) throw err(409, "TASK_RESULT_NOT_READY", "task is " + t.status);
        return t.md;
    }

    static void download(HttpExchange ex, User u, String taskNo, String kind) {
        byte[] bytes; String name;
        synchronized (Backend.class) {
            Task t = owned(u, taskNo, "NOT_TASK_OWNER");
            bytes = !t.status.equals("succeeded") ? null : kind.equals("md") ? t.md : kind.equals("pdf") ? t.pdf : null;
            if (bytes == null) throw err(404, "FILE_NOT_FOUND", "no " + kind + " file for task " + taskNo);
            name = fileName(t, kind);
        }
        String ascii = name.replaceAll("[^\\x20-\\x7e]|\"", "_");
        send(ex, 200, kind.equals("md") ? "text/markdown; charset=utf-8" : "application/pdf", bytes, "attachment; filename=\""
                + ascii + "\"; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
    }

    static String fileName(Task t, String kind) { return t.title.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + kind; }

    static synchronized User userById(long id) {
        return usersByPhone.values().stream().filter(x -> x.id == id).findFirst().orElseThrow();
    }

    // =============================== transcription engine stand-in ===============================
    /** Every second: moves each pending/running task one step, at most one step a second. */
    static synchronized void engineTick() {
        try {
            Instant now = Instant.now();
            captchas.values().removeIf(c -> now.isAfter(c.expiresAt.plusSeconds(3600)));
            for (Task t : tasks.values()) {
                expireConfirm(t, now);
                if (!active(t) || now.isBefore(t.lastMove.plusMillis(ENGINE_STEP_MS))) continue;
                t.lastMove = now;
                if (t.cancelRequested) refundAndStop(t, "cancelled", "取消已生效，退回预扣积分", now);
                else if (t.status.equals("pending")) { t.status = "running"; t.startedAt = now; t.progress = 10; t.stage = "解码音频"; }
                else if (t.progress < 40 && !t.mp4) {
                    t.errorCode = "AUDIO_DECODE_FAILED"; t.errorMessage = "音频不是 MP4 容器（第 4 字节处没有 ftyp），无法解码";
                    refundAndStop(t, "failed", "任务失败，退回预扣积分", now);
                } else if (t.progress < 40) { t.progress = 40; t.stage = "语音转写"; }
                else if (t.progress < 75) { t.progress = 75; t.stage = "生成会议纪要"; }
                else succeed(t, now);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Settles and writes the result. No speech is recognised here, so the transcript length is the
     * estimate scaled to 85-110 % by the audio's SHA-256: the same audio always gives the same count,
     * and both settle directions occur. A charge the balance cannot cover becomes debt.
     */
    static synchronized void succeed(Task t, Instant now) {
        User u = userById(t.userId);
        t.transcriptChars = (int) ((long) t.estimatedChars * (85 + Integer.parseInt(t.audioSha.substring(0, 2), 16) % 26) / 100);
        int charged = pointsFor(t.transcriptChars), diff = t.held - charged, uncollected = 0;
        String remark = "结算：预扣 " + t.held + "，实扣 " + charged;
        if (diff > 0) {
            addLedger(u, "settle_refund", diff, remark, t.taskNo);
            t.refundedPoints = (t.refundedPoints == null ? 0 : t.refundedPoints) + diff;
        } else if (diff < 0) {
            int take = Math.min(-diff, Math.max(0, u.balance));
            if (take > 0) addLedger(u, "settle_add", -take, remark, t.taskNo);
            uncollected = -diff - take;
            u.debt += uncollected;
        }
        t.held = 0; t.chargedPoints = charged; t.settledPoints = charged - uncollected; t.uncollectedPoints = uncollected;
        t.status = "succeeded"; t.progress = 100; t.stage = null; t.finishedAt = now;
        t.md = markdown(t).getBytes(StandardCharsets.UTF_8);
        t.pdf = pdf(t);
        log("[task] " + t.taskNo + " succeeded: " + t.transcriptChars + " chars, charged " + charged + " points");
    }

    static String spoken(long ms) { // as the app's DurationFormatter.spoken
        long s = ms / 1000, h = s / 3600, m = s % 3600 / 60;
        return h > 0 ? h + "小时" + m + "分" + s % 60 + "秒" : m > 0 ? m + "分" + s % 60 + "秒" : s % 60 + "秒";
    }

    static String size(long b) { return b >= 1 << 20 ? String.format("%.1f MB", b / 1048576.0) : String.format("%.1f KB", b / 1024.0); }

    static String markdown(Task t) {
        return "# " + t.title + "\n\n"
                + "> 本纪要由后端替身生成：此环境没有转写引擎，内容只根据任务自身的数据写成，不含录音中的实际发言。\n\n"
                + "## 会议信息\n\n"
                + "- 任务号：" + t.taskNo + "\n"
                + "- 会议时间：" + LOCAL_FMT.format(t.createdAt) + "（北京时间）\n"
                + "- 录音时长：" + spoken(t.durationMs) + "\n"
                + "- 录音文件：" + t.audioName + "（" + t.audioFormat.toUpperCase(Locale.ROOT) + "，" + size(t.audioSize) + "）\n"
                + "- 转写字数：" + t.transcriptChars + " 字\n"
                + "- 实际扣分：" + t.chargedPoints + " 积分（预扣 " + t.reserve + " 积分）\n\n"
                + "## 会议纪要\n\n"
                + "本次会议录音共 " + spoken(t.durationMs) + "，转写约 " + t.transcriptChars + " 字，于 "
                + LOCAL_FMT.format(t.finishedAt) + " 处理完成。\n\n"
                + "## 待办事项\n\n"
                + "- [ ] 核对本纪要（替身生成，非真实转写）\n";
    }

    /** A one-page PDF of the same facts; its built-in Helvetica has no CJK glyphs, so only ASCII goes in. */
    static byte[] pdf(Task t) {
        String title = t.title.replaceAll("[^\\x20-\\x7e]", "").trim().replaceAll("\\s+", " ");
        List<String> lines = List.of("Meeting notes: " + (title.isEmpty() ? t.taskNo : title), "",
                "Task: " + t.taskNo, "Time: " + LOCAL_FMT.format(t.createdAt) + " (UTC+8)",
                "Duration: " + t.durationMs / 60_000 + " min " + t.durationMs / 1000 % 60 + " s",
                "Audio: " + t.audioFormat.toUpperCase(Locale.ROOT) + ", " + size(t.audioSize), "Characters: " + t.transcriptChars,
                "Charged points: " + t.chargedPoints + " (reserved " + t.reserve + ")", "",
                "Generated by the backend stand-in: there is no transcription engine here,",
                "so these notes hold only the task's own data.");
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 56 780 Td\n");
        for (String l : lines) text.append('(').append(l.replaceAll("([\\\\()])", "\\\\$1")).append(") Tj T*\n");
        text.append("ET\n");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "endstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n").append(xref)
                .append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // =============================== WeChat Pay stand-in ===============================
    static synchronized Map<String, Object> createOrder(User u, Map<String, Object> body) {
        String level = reqStr(body, "level");
        String[] product = Arrays.stream(PRODUCTS).filter(p -> p[0].equals(level)).findFirst()
                .orElseThrow(() -> err(400, "INVALID_PARAM", "unknown level: " + level));
        Instant now = Instant.now();
        Order o = new Order();
        o.orderNo = "WX" + NO_FMT.format(now) + hex(4).toUpperCase(Locale.ROOT);
        o.level = level; o.userId = u.id; o.amount = Integer.parseInt(product[2]); o.payExpiresAt = now.plusSeconds(PAY_TTL_SECONDS);
        orders.put(o.orderNo, o);
        String prepayId = "wx" + hex(14), nonce = hex(16), ts = String.valueOf(now.getEpochSecond());
        // WeChat Pay's v2 APP signature is computed over this same key-sorted string with the key
        // last, using MD5 or HMAC-SHA256. This stub applies plain SHA-256 instead, with SIGN_KEY
        // drawn at random each run, so its sign matches nothing WeChat would compute.
        String signed = "appid=" + WX_APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + WX_PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + ts + "&key=" + SIGN_KEY;
        log("[pay] order " + o.orderNo + " level=" + level + " amount=" + o.amount + " fen (the stand-in never marks it paid)");
        return obj("orderNo", o.orderNo, "level", o.level, "amount", o.amount, "status", "pending", "vipExpiresAt", null,
                "payExpiresAt", iso(o.payExpiresAt), "payParams", obj("appId", WX_APP_ID, "partnerId", WX_PARTNER_ID,
                        "prepayId", prepayId, "packageValue", "Sign=WXPay", "nonceStr", nonce, "timeStamp", ts,
                        "sign", sha256Hex(signed.getBytes(StandardCharsets.UTF_8)).toUpperCase(Locale.ROOT)));
    }

    static synchronized Map<String, Object> orderStatus(User u, String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) throw err(404, "PAY_ORDER_NOT_FOUND", "no order " + orderNo);
        if (o.userId != u.id) throw err(403, "PAY_ORDER_FORBIDDEN", "the order belongs to another user");
        return obj("orderNo", o.orderNo, "level", o.level, "amount", o.amount,
                "status", Instant.now().isBefore(o.payExpiresAt) ? "pending" : "closed", "transactionId", null, "paidAt", null,
                "membershipExpiresAt", null, "pointsGranted", 0, "pointsBalance", u.balance, "membership", null);
    }

    // =============================== HTTP and data helpers ===============================
    static void sendJson(HttpExchange ex, int status, Object body) {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body, String disposition) {
        try {
            ex.getRequestBody().transferTo(OutputStream.nullOutputStream()); // drain what was not read
            ex.getResponseHeaders().set("Content-Type", type);
            if (disposition != null) ex.getResponseHeaders().set("Content-Disposition", disposition);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            log("[http] could not answer: " + e);
        }
    }

    static String baseUrl(HttpExchange ex) { // as the client reached us, e.g. http://10.0.2.2:8787/ from an emulator
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port : host) + "/";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static int intParam(Map<String, String> q, String key, int def, int min, int max) {
        String v = q.get(key);
        if (v == null || v.isBlank()) return def;
        try { return Math.max(min, Math.min(max, Integer.parseInt(v.trim()))); }
        catch (NumberFormatException e) { throw err(400, "INVALID_PARAM", key + " must be an integer"); }
    }

    static <T> List<T> slice(List<T> all, int page, int size) {
        long from = (long) (page - 1) * size;
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readNBytes(1 << 20), StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) return new LinkedHashMap<>(); // confirm and resubmit post no body
        Object v;
        try { v = Json.parse(s); } catch (RuntimeException e) { throw err(400, "INVALID_PARAM", "malformed JSON: " + e.getMessage()); }
        if (!(v instanceof Map)) throw err(400, "INVALID_PARAM", "the JSON body must be an object");
        return asMap(v);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) { return (Map<String, Object>) o; }

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v != null && !(v instanceof String)) throw err(400, "INVALID_PARAM", key + " must be a string");
        return (String) v;
    }

    static String reqStr(Map<String, Object> m, String key) {
        String v = str(m, key);
        if (v == null || v.isEmpty()) throw err(400, "MISSING_PARAM", key + " is required");
        return v;
    }

    static long longOf(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v == null) throw err(400, "MISSING_PARAM", key + " is required");
        if (!(v instanceof Long)) throw err(400, "INVALID_PARAM", key + " must be an integer");
        return (Long) v;
    }

    record Part(String fileName, byte[] data) {}

    /** Parses multipart/form-data by its boundary; the audio part keeps its file name. */
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find())
            throw err(400, "INVALID_PARAM", "expected multipart/form-data");
        byte[] body = ex.getRequestBody().readNBytes((int) MAX_AUDIO_BYTES + (1 << 20) + 1);
        if (body.length > MAX_AUDIO_BYTES + (1 << 20)) throw err(413, "AUDIO_TOO_LARGE", "upload exceeds " + MAX_AUDIO_SIZE_MB + " MB");
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2; // the first delimiter has no CRLF before it
        while (pos >= -2 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int head = pos + delim.length + 2, headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String headers = new String(body, head, headEnd - head, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, Arrays.copyOfRange(body, headEnd + 4, next)));
            pos = next;
        }
        return parts;
    }

    static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : new String(p.data(), StandardCharsets.UTF_8);
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String iso(Instant i) { return i == null ? null : i.truncatedTo(ChronoUnit.SECONDS).toString(); }

    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }

    static String sha256Hex(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** An ordered JSON object from alternating keys and values; null values are kept and written as null. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A minimal JSON reader (objects, arrays, strings, numbers, literals) and writer. */
    static class Json {
        static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
        final String s;
        int i;
        Json(String s) { this.s = s; }
        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.bad();
            return v;
        }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        boolean eat(char c) {
            ws();
            boolean hit = i < s.length() && s.charAt(i) == c;
            if (hit) i++;
            return hit;
        }
        RuntimeException bad() { return new IllegalArgumentException("unexpected input at offset " + i); }
        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    if (!eat(':')) throw bad();
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw bad();
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw bad();
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String lit : List.of("true", "false", "null"))
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw bad();
            i = m.end();
            return m.group(1) == null && m.group(2) == null ? (Object) Long.parseLong(m.group()) : (Object) Double.parseDouble(m.group());
        }
        String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw bad();
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(i++);
                if ("ntrbf".indexOf(c) >= 0) c = "\n\t\r\b\f".charAt("ntrbf".indexOf(c));
                else if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
            }
            return b.toString();
        }
        static String write(Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) return String.valueOf(v);
            if (v instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
            if (v instanceof Collection<?> c) return c.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            StringBuilder b = new StringBuilder("\"");
            for (char c : v.toString().toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
    }
}
