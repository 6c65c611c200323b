/*
 * Stand-in for the app's backend, which cannot be reached here: the REST API under /v3/, the static
 * data files it points to, the QR images and the membership page (generate_card). It is not part of
 * the app. Accounts, customers, tokens, points, SMS codes, mails and QR codes live in memory; the
 * business data (business, branch, tabs, card, campaign, campaign_reward, reward, area, area_branch,
 * beacon, beacon_notification, stamper, payment in the app's own wire format, plus per-customer
 * "notification" and "stamp_notification" rows, an optional "app_version" {min, latest} and an
 * optional "stamp_card_id") comes from the JSON document handed to the constructor.
 * Errors the app shows are HTTP 200 with a non-zero response_code; a bad or expired bearer token is
 * HTTP 401; download_dynamic for a customer the token does not own is HTTP 400 "Invalid customer.".
 */
package stub.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class StandInBackend {
    static final String[] LITE = {"business", "campaign", "campaign_reward", "card", "branch", "tabs"};
    static final String[] MASTER = {"business", "campaign", "reward", "card", "branch", "area", "beacon", "stamper",
            "area_branch", "campaign_reward", "tabs", "payment", "beacon_notification"};

    static class Cus { int id, card; long joined; String type, status = "ACTIVE"; String memberNo = ""; }
    static class Account {
        Cus main; String username, password, fbId = "", pushToken = "";
        JSONObject profile = new JSONObject();
        List<Cus> rows = new ArrayList<>();
        Set<String> phones = new HashSet<>(), seqNos = new HashSet<>();
        Set<Integer> sharedWith = new HashSet<>();
        Map<String, int[]> campaigns = new LinkedHashMap<>(); // "cus:cmp" -> {cusc_id, points, first, last, visits}
        Map<String, int[]> rewards = new LinkedHashMap<>();   // "cus:cmp:rwd" -> {ccr_id, counter}
    }
    static class Tok { final Account a; final long exp; Tok(Account a, long exp) { this.a = a; this.exp = exp; } }
    static class Code { Account a; String text, action; long exp; JSONObject req; boolean used; }
    static class Fail extends RuntimeException {
        final int status, code;
        Fail(int status, int code, String msg) { super(msg); this.status = status; this.code = code; }
    }

    private final JSONObject data;
    private final long dataTime;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Tok> tokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, Code> smsCodes = new HashMap<>(), qrCodes = new HashMap<>();
    private final Map<String, String> mails = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, Fail> refusals = new HashMap<>();
    private HttpServer server;
    private String lastQr;
    private String root;
    private int nextId = 1000;
    private long clockOffset, tokenLifetime = 3600, refreshLifetime = 30L * 86400, codeLifetime = 300;
    boolean echo;

    /** @param dataJson the business data document described at the top of this file */
    public StandInBackend(String dataJson) throws Exception {
        data = new JSONObject(dataJson);
        dataTime = now();
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public synchronized StandInBackend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return this;
    }

    public StandInBackend start() throws IOException { return start(0); }

    public void stop() { if (server != null) server.stop(0); }

    /** Replaces the app's API base URL (ends with "/"). */
    public String baseUrl() { return root + "v3/"; }

    /** Replaces the app's membership page URL. */
    public String membershipUrl() { return root + "generate_card"; }

    /** The last code "sent" to this phone number, or null. */
    public synchronized String smsCode(String phone) { Code c = smsCodes.get(phone); return c == null ? null : c.text; }

    /** The last mail "sent" to this address (forgot_password), or null. */
    public synchronized String mail(String email) { return mails.get(email.toLowerCase()); }

    public synchronized List<JSONObject> feedback() { return new ArrayList<>(feedback); }

    /** The text of the last QR code qr_generate made (what the merchant's scanner would read), or null. */
    public synchronized String lastQr() { return lastQr; }

    /** Refuses every request whose path starts with this prefix (e.g. "/v3/feedback", "/files/qr/") with this HTTP
     *  status, response_code 99 and the message, until called again with a null message: a refusal that the business
     *  data cannot cause. */
    public synchronized void refuse(String pathPrefix, int status, String message) {
        if (message == null) refusals.remove(pathPrefix);
        else refusals.put(pathPrefix, new Fail(status, 99, message));
    }

    /** Moves the server's clock, e.g. past a token's or code's expiry. */
    public synchronized void advanceClock(long seconds) { clockOffset += seconds; }

    public synchronized void setTokenLifetimes(long accessSeconds, long refreshSeconds) {
        tokenLifetime = accessSeconds;
        refreshLifetime = refreshSeconds;
    }

    /** The merchant's scanner: applies a QR code from qr_generate once (POINT adds a stamp, REDEEM spends points). */
    public synchronized boolean scanQr(String code) throws Exception {
        Code q = qrCodes.get(code);
        if (q == null || q.used || q.exp < now() || accounts.get(q.a.main.id) != q.a) return false;
        JSONObject cmp = find("campaign", "cmp_id", q.req.optInt("cmp_id"));
        if ("POINT".equals(q.action)) stamp(q.a, cmp, (int) now(), json(cmp, "cmp_condition").optDouble("point", 0));
        else if (!redeem(q.a, cmp, q.req.optInt("rwd_id"))) return false;
        return q.used = true;
    }

    long now() { return System.currentTimeMillis() / 1000 + clockOffset; }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            Map<String, String> f = form(ex);
            synchronized (this) {
                for (String prefix : refusals.keySet()) if (path.startsWith(prefix)) throw refusals.get(prefix);
                if (path.startsWith("/v3/")) {
                    body = bytes(api(path.substring(4), f, ex.getRequestHeaders()).toString());
                } else if (path.startsWith("/files/")) {
                    String name = path.substring(7);
                    type = name.endsWith(".png") ? "image/png" : name.endsWith(".gz") ? "application/octet-stream" : type;
                    body = file(name);
                } else if (path.equals("/generate_card")) {
                    type = "text/html; charset=utf-8";
                    body = bytes(membershipPage(f));
                } else throw new Fail(404, 404, "Not found.");
            }
        } catch (Fail e) {
            status = e.status;
            body = bytes(error(e.code, e.getMessage()));
        } catch (Exception e) {
            status = 500;
            body = bytes(error(500, String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JSONObject api(String p, Map<String, String> f, Headers h) throws Exception {
        switch (p) {
            case "authentication": basic(h); return authenticate(f);
            case "forgot_password": basic(h); return forgotPassword(f.getOrDefault("email", ""));
            case "download_static": return downloadStatic(h);
            case "token": return refresh(h, f);
            case "qr_scan": basic(h); return scanQr(f.getOrDefault("code", "")) ? ok(new JSONObject()) : failure(18, "Invalid QR code.");
        }
        Account a = bearer(h);
        switch (p) {
            case "login": return login(a, f);
            case "sms": return sms(a, f);
            case "download_dynamic": return downloadDynamic(a, f);
            case "upload_dynamic": return upload(a, f);
            case "feedback":
                feedback.add(new JSONObject(f));
                return ok(new JSONObject());
            case "update_notification":
                a.pushToken = f.getOrDefault("token", "");
                return ok(new JSONObject());
            case "upload_device_data":
                int bus = Integer.parseInt(f.getOrDefault("bus_id", "0"));
                if (find("business", "bus_id", bus) == null) throw new Fail(200, 7, "Unknown business.");
                a.sharedWith.add(bus);
                return ok(new JSONObject());
            case "delete_account":
                ownId(a, f.get("id"));
                for (Cus c : a.rows) c.status = "TERMINATED";
                return ok(new JSONObject());
            case "qr_generate": return qrGenerate(a, f);
            case "redeem": // RedeemActivity: a reward approved with one of the business's stampers (hwe_serial) spends its points
                JSONObject rc = find("campaign", "cmp_id", Integer.parseInt(f.getOrDefault("cmp_id", "0")));
                if (rc == null || filter("stamper", s -> s.optInt("stb_bus_id") == rc.optInt("cmp_bus_id") && s.optString("stp_serial").equals(f.get("hwe_serial"))).length() == 0) throw new Fail(200, 22, "Unknown stamper.");
                return redeem(a, rc, Integer.parseInt(f.getOrDefault("rwd_id", "0"))) ? ok(new JSONObject()) : failure(23, "Not enough points.");
            case "membership": return membershipLogout(a, f);
        }
        throw new Fail(404, 404, "Not found.");
    }

    // ---- accounts and tokens ----

    private JSONObject authenticate(Map<String, String> f) throws Exception {
        String user = f.getOrDefault("username", "").trim(), pw = f.getOrDefault("password", "");
        String type = f.getOrDefault("type", "STAMP"), fb = f.getOrDefault("fb_id", "");
        Account a;
        if (!fb.isEmpty()) {
            a = findAccount(x -> fb.equals(x.fbId));
            if (a == null) { a = create("FACEBOOK", user, ""); a.fbId = fb; }
        } else if ("TEMP".equals(type)) {
            a = create("TEMP", "", "");
            a.username = "guest" + a.main.id; // the app names the guest's Android account after cus_username (NotNowActivity)
        } else if ("1".equals(f.get("is_sign_in"))) {
            a = user.isEmpty() ? null : findAccount(x -> x.username.equalsIgnoreCase(user));
            if (a == null || !a.password.equals(hash(pw))) throw new Fail(200, 2, "Invalid email or password.");
        } else {
            if (!user.contains("@") || pw.isEmpty()) throw new Fail(200, 3, "An email and a password are required.");
            if (findAccount(x -> x.username.equalsIgnoreCase(user)) != null) throw new Fail(200, 4, "This email is already registered.");
            a = create(type, user, hash(pw));
        }
        if (f.containsKey("tmp_id")) merge(accounts.get(Integer.parseInt(f.get("tmp_id"))), a);
        JSONObject d = new JSONObject().put("customer", row(a, a.main).put("cus_password", a.password).put("cus_fb_id", a.fbId));
        return ok(issue(a, d));
    }

    private Account create(String type, String username, String password) throws Exception {
        Account a = new Account();
        a.main = newRow(a, data.optInt("stamp_card_id"), type);
        a.username = username;
        a.password = password;
        for (String k : new String[]{"firstname", "lastname", "birthday", "telephone", "gender"}) a.profile.put(k, "");
        a.profile.put("age", 0);
        accounts.put(a.main.id, a);
        return a;
    }

    private Cus newRow(Account a, int card, String type) {
        Cus c = new Cus();
        c.id = nextId++;
        c.card = card;
        c.joined = now();
        c.type = type;
        a.rows.add(c);
        return c;
    }

    /** Moves a guest's cards, points and rewards into the account that signed in, then drops the guest. */
    private void merge(Account tmp, Account a) throws Exception {
        if (tmp == null || tmp == a || !"TEMP".equals(tmp.main.type)) return;
        Map<Integer, Integer> ids = new HashMap<>();
        for (Cus r : tmp.rows) {
            Cus t = r == tmp.main ? a.main : rowForCard(a, r.card, false);
            if (t == null) { a.rows.add(r); t = r; }
            ids.put(r.id, t.id);
        }
        for (Map.Entry<String, int[]> e : tmp.campaigns.entrySet()) {
            String[] k = e.getKey().split(":");
            int[] v = e.getValue(), t = a.campaigns.get(ids.get(Integer.parseInt(k[0])) + ":" + k[1]);
            if (t == null) a.campaigns.put(ids.get(Integer.parseInt(k[0])) + ":" + k[1], v);
            else { t[1] += v[1]; t[2] = Math.min(t[2], v[2]); t[3] = Math.max(t[3], v[3]); t[4] += v[4]; }
        }
        for (Map.Entry<String, int[]> e : tmp.rewards.entrySet()) {
            String k = e.getKey(), nk = ids.get(Integer.parseInt(k.substring(0, k.indexOf(':')))) + k.substring(k.indexOf(':'));
            int[] t = a.rewards.get(nk);
            if (t == null) a.rewards.put(nk, e.getValue()); else t[1] += e.getValue()[1];
        }
        a.seqNos.addAll(tmp.seqNos);
        accounts.remove(tmp.main.id);
    }

    private JSONObject issue(Account a, JSONObject d) throws Exception {
        String tok = randomId(), ref = randomId();
        tokens.put(tok, new Tok(a, now() + tokenLifetime));
        refreshTokens.put(ref, new Tok(a, now() + refreshLifetime));
        return d.put("token", new JSONObject().put("tok_id", tok).put("tok_expired_date", now() + tokenLifetime))
                .put("refresh_token", new JSONObject().put("tokr_id", ref).put("tokr_expired_date", now() + refreshLifetime));
    }

    private JSONObject refresh(Headers h, Map<String, String> f) throws Exception {
        String ref = bearerValue(h);
        Tok t = refreshTokens.get(ref);
        if (t == null || accounts.get(t.a.main.id) != t.a) throw new Fail(200, 10, "Invalid refresh token.");
        if (t.exp < now()) throw new Fail(200, 11, "Refresh token expired.");
        ownId(t.a, f.get("id"));
        refreshTokens.remove(ref);
        tokens.values().removeIf(x -> x.a == t.a);
        return ok(issue(t.a, new JSONObject()));
    }

    private void basic(Headers h) {
        String v = h.getFirst("Authorization");
        if (v == null || !v.startsWith("Basic ")) throw new Fail(401, 401, "Unauthorized.");
    }

    private String bearerValue(Headers h) {
        String v = h.getFirst("Authorization");
        if (v == null || !v.startsWith("Bearer ")) throw new Fail(401, 401, "Invalid token.");
        return v.substring(7).trim();
    }

    private Account bearer(Headers h) {
        Tok t = tokens.get(bearerValue(h));
        if (t == null || accounts.get(t.a.main.id) != t.a) throw new Fail(401, 401, "Invalid token.");
        if (t.exp < now()) throw new Fail(401, 401, "Token expired.");
        return t.a;
    }

    private void ownId(Account a, String id) {
        if (id == null || !id.equals(String.valueOf(a.main.id))) throw new Fail(200, 12, "Invalid customer.");
    }

    private JSONObject login(Account a, Map<String, String> f) throws Exception {
        String pw = f.getOrDefault("password", "");
        if (!a.username.equalsIgnoreCase(f.getOrDefault("username", "").trim()) || !(a.password.equals(pw) || a.password.equals(hash(pw))))
            throw new Fail(200, 2, "Invalid email or password.");
        String phone = f.getOrDefault("telephone", ""), gender = f.getOrDefault("gender", ""), fb = f.getOrDefault("fb_id", "");
        if (!phone.isEmpty() && !a.phones.contains(phone)) throw new Fail(200, 9, "This phone number is not verified.");
        if (!phone.isEmpty()) a.profile.put("telephone", phone);
        if (!gender.isEmpty()) a.profile.put("gender", gender);
        int age = Integer.parseInt(f.getOrDefault("age", "0"));
        if (age > 0) a.profile.put("age", age);
        if (!fb.isEmpty() && a.fbId.isEmpty()) a.fbId = fb;
        return ok(new JSONObject().put("customer", rows(a)));
    }

    private JSONObject forgotPassword(String email) throws Exception {
        Account a = email.isEmpty() ? null : findAccount(x -> x.username.equalsIgnoreCase(email) && !x.password.isEmpty());
        if (a == null) throw new Fail(200, 6, "This email is not registered.");
        String pw = randomId().substring(0, 8);
        a.password = hash(pw);
        mails.put(email.toLowerCase(), "Your new password: " + pw);
        if (echo) System.out.println("mail to " + email + ": " + mails.get(email.toLowerCase()));
        return ok(new JSONObject());
    }

    private JSONObject sms(Account a, Map<String, String> f) throws Exception {
        String phone = f.getOrDefault("phone_number", "");
        if (!phone.matches("\\+?[0-9]{6,15}")) throw new Fail(200, 5, "Invalid phone number.");
        if ("get_code".equals(f.get("request"))) {
            Code c = new Code();
            c.a = a;
            c.text = String.format("%04d", random.nextInt(10000));
            c.exp = now() + codeLifetime;
            smsCodes.put(phone, c);
            if (echo) System.out.println("sms to " + phone + ": " + c.text);
            return ok(new JSONObject());
        }
        Code c = smsCodes.get(phone);
        if (c == null || c.a != a || c.used) throw new Fail(200, 13, "No code was sent to this number.");
        if (c.exp < now()) throw new Fail(200, 14, "The code has expired.");
        if (!c.text.equals(f.get("code"))) throw new Fail(200, 15, "Invalid code.");
        c.used = true;
        a.phones.add(phone);
        return ok(new JSONObject());
    }

    // ---- static data ----

    private JSONObject downloadStatic(Headers h) throws Exception {
        JSONObject ver = data.optJSONObject("app_version");
        String dv = h.getFirst("Device-Version"), status = "LATEST";
        if (ver != null && dv != null) {
            if (compareVersions(dv, ver.optString("min", "0")) < 0) status = "FORCE_UPDATE";
            else if (compareVersions(dv, ver.optString("latest", "0")) < 0) status = "RECOMMENDED_UPDATE";
        }
        JSONObject paths = new JSONObject();
        for (String k : new String[]{"campaign", "card", "reward", "business", "feed", "category", "html", "payment"})
            paths.put(k + "_path", root + "files/img/" + k + "/");
        JSONObject details = new JSONObject();
        for (JSONObject b : list("business")) details.put(b.optString("bus_id"), root + "files/detail/" + b.optInt("bus_id") + ".json");
        JSONObject db = new JSONObject().put("data_time", dataTime).put("master_lite_path", root + "files/lite.json")
                .put("master_new_path", root + "files/master.json.gz").put("detail_paths_v2", details);
        return ok(new JSONObject().put("data_paths", paths).put("db_data_paths", db))
                .put("app_version", new JSONObject().put("version", new JSONObject().put("avs_status", status)
                        .put("avs_version", ver == null ? "" : ver.optString("latest"))));
    }

    private byte[] file(String name) throws Exception {
        if (name.equals("lite.json")) return bytes(sections(LITE).toString());
        if (name.equals("master.json.gz")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(bytes(sections(MASTER).toString())); }
            return out.toByteArray();
        }
        if (name.matches("detail/[0-9]+\\.json")) {
            int bus = Integer.parseInt(name.replaceAll("\\D", ""));
            JSONObject b = find("business", "bus_id", bus);
            if (b == null) throw new Fail(404, 404, "Not found.");
            Set<Integer> cmps = new HashSet<>(), cards = new HashSet<>();
            JSONArray campaigns = filter("campaign", o -> o.optInt("cmp_bus_id") == bus);
            for (int i = 0; i < campaigns.length(); i++) {
                cmps.add(campaigns.getJSONObject(i).optInt("cmp_id"));
                cards.add(campaigns.getJSONObject(i).optInt("cmp_crd_id"));
            }
            return bytes(new JSONObject().put("business", b).put("campaign", campaigns)
                    .put("campaign_reward", filter("campaign_reward", o -> cmps.contains(o.optInt("cmpr_cmp_id"))))
                    .put("card", filter("card", o -> cards.contains(o.optInt("crd_id")))).toString());
        }
        if (name.startsWith("qr/") && name.endsWith(".png")) {
            Code q = qrCodes.get(name.substring(3, name.length() - 4));
            if (q == null) throw new Fail(404, 404, "Not found.");
            if (q.exp < now()) throw new Fail(410, 410, "This QR code has expired.");
            BitMatrix m = new QRCodeWriter().encode(q.text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            return png(img);
        }
        if (name.startsWith("img/")) { // placeholder art: one solid square, its colour taken from the name
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = (name.hashCode() & 0x7F7F7F) + 0x404040;
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
            return png(img);
        }
        throw new Fail(404, 404, "Not found.");
    }

    private JSONObject sections(String[] names) throws Exception {
        JSONObject o = new JSONObject();
        for (String n : names) if (data.has(n)) o.put(n, data.get(n));
        return o;
    }

    // ---- per-customer data ----

    private JSONObject downloadDynamic(Account a, Map<String, String> f) throws Exception {
        if (!String.valueOf(a.main.id).equals(f.get("id"))) throw new Fail(400, 400, "Invalid customer.");
        JSONArray cc = new JSONArray(), ccr = new JSONArray();
        Set<Integer> cards = new HashSet<>(), cmps = new HashSet<>();
        for (Cus c : a.rows) cards.add(c.card);
        for (Map.Entry<String, int[]> e : a.campaigns.entrySet()) {
            String[] k = e.getKey().split(":");
            int[] v = e.getValue();
            cmps.add(Integer.parseInt(k[1]));
            String summary = new JSONObject().put("first_visited_date", v[2]).put("last_visited_date", v[3]).put("total_visits", v[4]).toString();
            cc.put(new JSONObject().put("cusc_id", v[0]).put("cusc_cus_id", Integer.parseInt(k[0])).put("cusc_cmp_id", Integer.parseInt(k[1]))
                    .put("cusc_points", v[1]).put("cusc_status", "ACTIVE").put("cusc_data", new JSONObject().put("summary", summary).toString()));
        }
        for (Map.Entry<String, int[]> e : a.rewards.entrySet()) {
            String[] k = e.getKey().split(":");
            ccr.put(new JSONObject().put("ccr_id", e.getValue()[0]).put("ccr_cus_id", Integer.parseInt(k[0])).put("ccr_cmp_id", Integer.parseInt(k[1]))
                    .put("ccr_rwd_id", Integer.parseInt(k[2])).put("ccr_counter", e.getValue()[1]).put("ccr_status", "ACTIVE"));
        }
        return ok(new JSONObject().put("customer", rows(a)).put("customer_campaign", cc).put("customer_campaign_reward", ccr)
                .put("notification", filter("notification", o -> o.optInt("noti_crd_id") == 0 || cards.contains(o.optInt("noti_crd_id"))))
                .put("stamp_notification", filter("stamp_notification", o -> "ALL_CAMPAIGN".equals(o.optString("target")) || cmps.contains(o.optInt("campaign_id")))));
    }

    /** Applies offline stamps: each new trn_seq_no on an active campaign, stamped by one of its business's stampers, adds its points. */
    private JSONObject upload(Account a, Map<String, String> f) throws Exception {
        if (!"upload".equals(f.get("type"))) throw new Fail(200, 16, "Unknown upload type.");
        JSONArray in;
        try { in = new JSONArray(f.getOrDefault("data", "")); } catch (Exception e) { throw new Fail(200, 17, "Invalid data."); }
        JSONArray rejected = new JSONArray();
        int accepted = 0;
        for (int i = 0; i < in.length(); i++) {
            JSONObject t = in.optJSONObject(i);
            if (t == null) continue;
            String seq = t.optString("trn_seq_no");
            if (a.seqNos.contains(seq)) continue;
            JSONObject cmp = find("campaign", "cmp_id", t.optInt("trn_cmp_id"));
            int cus = t.optInt("trn_cus_id");
            boolean ownRow = cus <= 0 || a.rows.stream().anyMatch(c -> c.id == cus);
            if (seq.isEmpty() || cmp == null || !"ACTIVE".equals(cmp.optString("cmp_status")) || !ownRow
                    || filter("stamper", s -> s.optInt("stb_bus_id") == cmp.optInt("cmp_bus_id") && "ACTIVE".equals(s.optString("stb_status"))
                    && s.optString("stp_serial").equals(t.optString("trn_serial"))).length() == 0) {
                rejected.put(seq);
                continue;
            }
            a.seqNos.add(seq);
            long when = t.optLong("trn_created_date", now());
            stamp(a, cmp, (int) (when > 100000000000L ? when / 1000 : when), t.optDouble("trn_value", 0));
            accepted++;
        }
        return ok(new JSONObject().put("accepted", accepted).put("rejected", rejected));
    }

    /** Points in stored units (10^decimal_point a point): one point for every cmp_condition.point of trn_value, one without a money rule. */
    private void stamp(Account a, JSONObject cmp, int when, double value) throws Exception {
        int[] v = campaignEntry(a, cmp);
        JSONObject cond = json(cmp, "cmp_condition");
        int unit = (int) Math.pow(10, cond.optInt("decimal_point", 0)), money = cond.optInt("point", 0);
        v[1] += money <= 0 ? unit : (int) (value * unit / money);
        v[2] = v[2] == 0 ? when : Math.min(v[2], when);
        v[3] = Math.max(v[3], when);
        v[4]++;
    }

    private boolean redeem(Account a, JSONObject cmp, int rwd) throws Exception {
        JSONObject cr = cmp == null ? null : first(filter("campaign_reward", o -> o.optInt("cmpr_cmp_id") == cmp.optInt("cmp_id") && o.optInt("cmpr_rwd_id") == rwd));
        if (cr == null) return false;
        int[] v = campaignEntry(a, cmp);
        int cost = json(cr, "cmpr_condition").optInt("points"), limit = json(cr, "cmpr_num").optInt("total");
        String key = rowForCard(a, cmp.optInt("cmp_crd_id"), true).id + ":" + cmp.optInt("cmp_id") + ":" + rwd;
        int[] used = a.rewards.get(key); // {ccr_id, counter}; a limit of 0 is none
        if (v[1] < cost || limit > 0 && used != null && used[1] >= limit) return false;
        v[1] -= cost;
        a.rewards.computeIfAbsent(key, k -> new int[]{nextId++, 0})[1]++;
        return true;
    }

    private int[] campaignEntry(Account a, JSONObject cmp) throws Exception {
        Cus c = rowForCard(a, cmp.optInt("cmp_crd_id"), true);
        return a.campaigns.computeIfAbsent(c.id + ":" + cmp.optInt("cmp_id"), k -> new int[]{nextId++, 0, 0, 0, 0});
    }

    /** The account's customer row for a card; the account joins the card when it has none and create is set. */
    private Cus rowForCard(Account a, int card, boolean create) throws Exception {
        for (Cus c : a.rows) if (c.card == card) return c;
        if (!create) return null;
        JSONObject crd = find("card", "crd_id", card);
        return newRow(a, card, crd == null ? "CARD" : crd.optString("crd_type", "CARD"));
    }

    private JSONArray rows(Account a) throws Exception {
        JSONArray out = new JSONArray();
        for (Cus c : a.rows) out.put(row(a, c));
        return out;
    }

    private JSONObject row(Account a, Cus c) throws Exception {
        int points = 0;
        for (Map.Entry<String, int[]> e : a.campaigns.entrySet()) if (e.getKey().startsWith(c.id + ":")) points += e.getValue()[1];
        JSONObject d = new JSONObject(a.profile.toString());
        if (!c.memberNo.isEmpty()) d.put("member_no", c.memberNo);
        JSONObject crd = find("card", "crd_id", c.card); // a card with a period (days) expires that long after it was joined
        long period = crd == null ? 0 : crd.optLong("crd_period");
        return new JSONObject().put("cus_id", c.id).put("cus_crd_id", c.card).put("cus_username", a.username).put("cus_type", c.type)
                .put("cus_status", c.status).put("cus_points", points).put("cus_expired_date", period > 0 ? c.joined + period * 86400 : 0).put("cus_data", d.toString());
    }

    // ---- QR codes and the membership page ----

    private JSONObject qrGenerate(Account a, Map<String, String> f) throws Exception {
        String action = f.getOrDefault("action", "");
        if (!action.equals("POINT") && !action.equals("REDEEM")) throw new Fail(200, 19, "Unknown action.");
        JSONObject req;
        try { req = new JSONObject(f.getOrDefault("data", "")); } catch (Exception e) { throw new Fail(200, 17, "Invalid data."); }
        JSONObject cmp = find("campaign", "cmp_id", req.optInt("cmp_id"));
        if (cmp == null || !"ACTIVE".equals(cmp.optString("cmp_status"))) throw new Fail(200, 20, "Unknown campaign.");
        if (action.equals("REDEEM") && first(filter("campaign_reward", o -> o.optInt("cmpr_cmp_id") == cmp.optInt("cmp_id")
                && o.optInt("cmpr_rwd_id") == req.optInt("rwd_id"))) == null) throw new Fail(200, 21, "Unknown reward.");
        Code q = new Code();
        q.a = a;
        q.action = action;
        q.req = req;
        q.text = randomId();
        q.exp = now() + codeLifetime;
        qrCodes.put(q.text, q);
        lastQr = q.text;
        return ok(new JSONObject().put("qr_url", root + "files/qr/" + q.text + ".png").put("qr_expired_time", q.exp).put("qr_code", q.text));
    }

    /** MemberShipLogoutActivity: action "logout", data {crd_id, cus_id} of a linked card row, which turns INACTIVE and unlinked. */
    private JSONObject membershipLogout(Account a, Map<String, String> f) throws Exception {
        if (!"logout".equals(f.get("action"))) throw new Fail(200, 19, "Unknown action.");
        JSONObject d;
        try { d = new JSONObject(f.getOrDefault("data", "")); } catch (Exception e) { throw new Fail(200, 17, "Invalid data."); }
        Cus c = a.rows.stream().filter(x -> x != a.main && x.id == d.optInt("cus_id") && x.card == d.optInt("crd_id")).findFirst().orElse(null);
        if (c == null || c.memberNo.isEmpty()) throw new Fail(200, 12, "Invalid customer.");
        c.status = "INACTIVE";
        c.memberNo = "";
        return ok(new JSONObject());
    }

    /** First visit shows a member-number form; its submission links the card and answers with stamp://membership/#{"status":…}. */
    private String membershipPage(Map<String, String> f) throws Exception {
        Tok t = tokens.get(f.getOrDefault("token", ""));
        String status;
        int card = Integer.parseInt(f.getOrDefault("crd_id", "0").replaceAll("\\D", "0"));
        if (t == null || t.exp < now() || accounts.get(t.a.main.id) != t.a) status = "Your session has expired. Please sign in again.";
        else if (find("card", "crd_id", card) == null) status = "This card is not available.";
        else if (!f.containsKey("member_no") || f.get("member_no").trim().isEmpty()) {
            return "<html><body><form method='post' action='generate_card'><input type='hidden' name='crd_id' value='" + card
                    + "'><input type='hidden' name='token' value='" + f.get("token").replace("'", "")
                    + "'><input name='member_no' placeholder='Member number'><button type='submit'>Sign in</button></form></body></html>";
        } else {
            String no = f.get("member_no").trim();
            Account other = findAccount(x -> x != t.a && x.rows.stream().anyMatch(c -> c.card == card && no.equals(c.memberNo)));
            if (other != null) status = "This member number is already linked to another account.";
            else {
                Cus row = rowForCard(t.a, card, true);
                row.memberNo = no;
                row.status = "ACTIVE"; // again, after a membership logout
                status = "success";
            }
        }
        String url = "stamp://membership/#" + URLEncoder.encode(new JSONObject().put("status", status).toString(), "UTF-8");
        return "<html><body><script>location.href='" + url + "';</script><a href='" + url + "'>Continue</a></body></html>";
    }

    // ---- helpers ----

    private JSONObject ok(JSONObject d) throws Exception { return answer(0, "Success.").put("data", d); }

    private JSONObject failure(int code, String msg) throws Exception { throw new Fail(200, code, msg); }

    private JSONObject answer(int code, String msg) throws Exception { return new JSONObject(error(code, msg)); }

    private String error(int code, String msg) {
        return "{\"timestamp\":" + now() + ",\"response_code\":" + code + ",\"response_message\":" + JSONObject.quote(msg) + "}";
    }

    private List<JSONObject> list(String section) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = data.optJSONArray(section);
        for (int i = 0; arr != null && i < arr.length(); i++) if (arr.optJSONObject(i) != null) out.add(arr.optJSONObject(i));
        return out;
    }

    private JSONArray filter(String section, Predicate<JSONObject> p) {
        JSONArray out = new JSONArray();
        for (JSONObject o : list(section)) if (p.test(o)) out.put(o);
        return out;
    }

    private JSONObject find(String section, String key, int id) { return first(filter(section, o -> o.optInt(key) == id)); }

    private static JSONObject first(JSONArray a) { return a.optJSONObject(0); }

    private Account findAccount(Predicate<Account> p) {
        for (Account a : accounts.values()) if (p.test(a)) return a;
        return null;
    }

    /** A field that may hold a JSON object or JSON text. */
    private static JSONObject json(JSONObject o, String key) {
        Object v = o.opt(key);
        if (v instanceof JSONObject) return (JSONObject) v;
        try { return new JSONObject(String.valueOf(v)); } catch (Exception e) { return new JSONObject(); }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private String randomId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String hash(String pw) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes("stand-in:" + pw))) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String all = (q == null ? "" : q) + "&" + body;
            Map<String, String> f = new HashMap<>();
            for (String kv : all.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                f.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
            return f;
        }
    }

    /** Runs on its own: java stub.backend.StandInBackend DATA.json [PORT]; SMS codes and mails are printed. */
    public static void main(String[] args) throws Exception {
        StandInBackend b = new StandInBackend(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        b.echo = true;
        b.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("API base URL: " + b.baseUrl() + "\nMembership page: " + b.membershipUrl());
    }
}
