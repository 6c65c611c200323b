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

    static class CustomerRow { int id, card; long joined; String type, status = "ACTIVE"; String memberNo = ""; }
    static class Account {
        CustomerRow mainRow; String username, password, fbId = "", pushToken = "";
        JSONObject profile = new JSONObject();
        List<CustomerRow> rows = new ArrayList<>();
        Set<String> phones = new HashSet<>(), seqNos = new HashSet<>();
        Set<Integer> sharedWith = new HashSet<>();
        Map<String, int[]> campaigns = new LinkedHashMap<>(); // "cus:cmp" -> {cusc_id, points, first, last, visits}
        Map<String, int[]> rewards = new LinkedHashMap<>();   // "cus:cmp:rwd" -> {ccr_id, counter}
    }
    static class Token { final Account account; final long expiresAt; Token(Account account, long expiresAt) { this.account = account; this.expiresAt = expiresAt; } }
    static class Code { Account account; String text, action; long expiresAt; JSONObject request; boolean used; }
    static class Fail extends RuntimeException {
        final int status, code;
        Fail(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    private final JSONObject data;
    private final long dataTime;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, Code> smsCodes = new HashMap<>(), qrCodes = new HashMap<>();
    private final Map<String, String> mails = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, Fail> refusals = new HashMap<>();
    private HttpServer server;
    private String lastQr;
    private String rootUrl;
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
        rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return this;
    }

    public StandInBackend start() throws IOException { return start(0); }

    public void stop() { if (server != null) server.stop(0); }

    /** Replaces the app's API base URL (ends with "/"). */
    public String baseUrl() { return rootUrl + "v3/"; }

    /** Replaces the app's membership page URL. */
    public String membershipUrl() { return rootUrl + "generate_card"; }

    /** The last code "sent" to this phone number, or null. */
    public synchronized String smsCode(String phone) { Code code = smsCodes.get(phone); return code == null ? null : code.text; }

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
        Code qrCode = qrCodes.get(code);
        if (qrCode == null || qrCode.used || qrCode.expiresAt < now() || accounts.get(qrCode.account.mainRow.id) != qrCode.account) return false;
        JSONObject campaign = find("campaign", "cmp_id", qrCode.request.optInt("cmp_id"));
        if ("POINT".equals(qrCode.action)) stamp(qrCode.account, campaign, (int) now(), json(campaign, "cmp_condition").optDouble("point", 0));
        else if (!redeem(qrCode.account, campaign, qrCode.request.optInt("rwd_id"))) return false;
        return qrCode.used = true;
    }

    long now() { return System.currentTimeMillis() / 1000 + clockOffset; }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            Map<String, String> form = form(ex);
            synchronized (this) {
                for (String prefix : refusals.keySet()) if (path.startsWith(prefix)) throw refusals.get(prefix);
                if (path.startsWith("/v3/")) {
                    body = bytes(api(path.substring(4), form, ex.getRequestHeaders()).toString());
                } else if (path.startsWith("/files/")) {
                    String name = path.substring(7);
                    type = name.endsWith(".png") ? "image/png" : name.endsWith(".gz") ? "application/octet-stream" : type;
                    body = file(name);
                } else if (path.equals("/generate_card")) {
                    type = "text/html; charset=utf-8";
                    body = bytes(membershipPage(form));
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

    private JSONObject api(String path, Map<String, String> form, Headers headers) throws Exception {
        switch (path) {
            case "authentication": basic(headers); return authenticate(form);
            case "forgot_password": basic(headers); return forgotPassword(form.getOrDefault("email", ""));
            case "download_static": return downloadStatic(headers);
            case "token": return refresh(headers, form);
            case "qr_scan": basic(headers); return scanQr(form.getOrDefault("code", "")) ? ok(new JSONObject()) : failure(18, "Invalid QR code.");
        }
        Account account = bearer(headers);
        switch (path) {
            case "login": return login(account, form);
            case "sms": return sms(account, form);
            case "download_dynamic": return downloadDynamic(account, form);
            case "upload_dynamic": return upload(account, form);
            case "feedback":
                feedback.add(new JSONObject(form));
                return ok(new JSONObject());
            case "update_notification":
                account.pushToken = form.getOrDefault("token", "");
                return ok(new JSONObject());
            case "upload_device_data":
                int businessId = Integer.parseInt(form.getOrDefault("bus_id", "0"));
                if (find("business", "bus_id", businessId) == null) throw new Fail(200, 7, "Unknown business.");
                account.sharedWith.add(businessId);
                return ok(new JSONObject());
            case "delete_account":
                ownId(account, form.get("id"));
                for (CustomerRow row : account.rows) row.status = "TERMINATED";
                return ok(new JSONObject());
            case "qr_generate": return qrGenerate(account, form);
            case "redeem": // RedeemActivity: a reward approved with one of the business's stampers (hwe_serial) spends its points
                JSONObject campaign = find("campaign", "cmp_id", Integer.parseInt(form.getOrDefault("cmp_id", "0")));
                if (campaign == null || filter("stamper", stamper -> stamper.optInt("stb_bus_id") == campaign.optInt("cmp_bus_id") && stamper.optString("stp_serial").equals(form.get("hwe_serial"))).length() == 0) throw new Fail(200, 22, "Unknown stamper.");
                return redeem(account, campaign, Integer.parseInt(form.getOrDefault("rwd_id", "0"))) ? ok(new JSONObject()) : failure(23, "Not enough points.");
            case "membership": return membershipLogout(account, form);
        }
        throw new Fail(404, 404, "Not found.");
    }

    // ---- accounts and tokens ----

    private JSONObject authenticate(Map<String, String> form) throws Exception {
        String username = form.getOrDefault("username", "").trim(), password = form.getOrDefault("password", "");
        String type = form.getOrDefault("type", "STAMP"), fbId = form.getOrDefault("fb_id", "");
        Account account;
        if (!fbId.isEmpty()) {
            account = findAccount(candidate -> fbId.equals(candidate.fbId));
            if (account == null) { account = create("FACEBOOK", username, ""); account.fbId = fbId; }
        } else if ("TEMP".equals(type)) {
            account = create("TEMP", "", "");
            account.username = "guest" + account.mainRow.id; // the app names the guest's Android account after cus_username (NotNowActivity)
        } else if ("1".equals(form.get("is_sign_in"))) {
            account = username.isEmpty() ? null : findAccount(candidate -> candidate.username.equalsIgnoreCase(username));
            if (account == null || !account.password.equals(hash(password))) throw new Fail(200, 2, "Invalid email or password.");
        } else {
            if (!username.contains("@") || password.isEmpty()) throw new Fail(200, 3, "An email and a password are required.");
            if (findAccount(candidate -> candidate.username.equalsIgnoreCase(username)) != null) throw new Fail(200, 4, "This email is already registered.");
            account = create(type, username, hash(password));
        }
        if (form.containsKey("tmp_id")) merge(accounts.get(Integer.parseInt(form.get("tmp_id"))), account);
        JSONObject payload = new JSONObject().put("customer", row(account, account.mainRow).put("cus_password", account.password).put("cus_fb_id", account.fbId));
        return ok(issue(account, payload));
    }

    private Account create(String type, String username, String password) throws Exception {
        Account account = new Account();
        account.mainRow = newRow(account, data.optInt("stamp_card_id"), type);
        account.username = username;
        account.password = password;
        for (String field : new String[]{"firstname", "lastname", "birthday", "telephone", "gender"}) account.profile.put(field, "");
        account.profile.put("age", 0);
        accounts.put(account.mainRow.id, account);
        return account;
    }

    private CustomerRow newRow(Account account, int card, String type) {
        CustomerRow row = new CustomerRow();
        row.id = nextId++;
        row.card = card;
        row.joined = now();
        row.type = type;
        account.rows.add(row);
        return row;
    }

    /** Moves a guest's cards, points and rewards into the account that signed in, then drops the guest. */
    private void merge(Account guest, Account account) throws Exception {
        if (guest == null || guest == account || !"TEMP".equals(guest.mainRow.type)) return;
        Map<Integer, Integer> newIds = new HashMap<>();
        for (CustomerRow guestRow : guest.rows) {
            CustomerRow target = guestRow == guest.mainRow ? account.mainRow : rowForCard(account, guestRow.card, false);
            if (target == null) { account.rows.add(guestRow); target = guestRow; }
            newIds.put(guestRow.id, target.id);
        }
        for (Map.Entry<String, int[]> entry : guest.campaigns.entrySet()) {
            String[] keyParts = entry.getKey().split(":");
            int[] guestStats = entry.getValue(), stats = account.campaigns.get(newIds.get(Integer.parseInt(keyParts[0])) + ":" + keyParts[1]);
            if (stats == null) account.campaigns.put(newIds.get(Integer.parseInt(keyParts[0])) + ":" + keyParts[1], guestStats);
            else { stats[1] += guestStats[1]; stats[2] = Math.min(stats[2], guestStats[2]); stats[3] = Math.max(stats[3], guestStats[3]); stats[4] += guestStats[4]; }
        }
        for (Map.Entry<String, int[]> entry : guest.rewards.entrySet()) {
            String key = entry.getKey(), newKey = newIds.get(Integer.parseInt(key.substring(0, key.indexOf(':')))) + key.substring(key.indexOf(':'));
            int[] existing = account.rewards.get(newKey);
            if (existing == null) account.rewards.put(newKey, entry.getValue()); else existing[1] += entry.getValue()[1];
        }
        account.seqNos.addAll(guest.seqNos);
        accounts.remove(guest.mainRow.id);
    }

    private JSONObject issue(Account account, JSONObject payload) throws Exception {
        String accessToken = randomId(), refreshToken = randomId();
        tokens.put(accessToken, new Token(account, now() + tokenLifetime));
        refreshTokens.put(refreshToken, new Token(account, now() + refreshLifetime));
        return payload.put("token", new JSONObject().put("tok_id", accessToken).put("tok_expired_date", now() + tokenLifetime))
                .put("refresh_token", new JSONObject().put("tokr_id", refreshToken).put("tokr_expired_date", now() + refreshLifetime));
    }

    private JSONObject refresh(Headers headers, Map<String, String> form) throws Exception {
        String refreshToken = bearerValue(headers);
        Token token = refreshTokens.get(refreshToken);
        if (token == null || accounts.get(token.account.mainRow.id) != token.account) throw new Fail(200, 10, "Invalid refresh token.");
        if (token.expiresAt < now()) throw new Fail(200, 11, "Refresh token expired.");
        ownId(token.account, form.get("id"));
        refreshTokens.remove(refreshToken);
        tokens.values().removeIf(other -> other.account == token.account);
        return ok(issue(token.account, new JSONObject()));
    }

    private void basic(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) throw new Fail(401, 401, "Unauthorized.");
    }

    private String bearerValue(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) throw new Fail(401, 401, "Invalid token.");
        return authorization.substring(7).trim();
    }

    private Account bearer(Headers headers) {
        Token token = tokens.get(bearerValue(headers));
        if (token == null || accounts.get(token.account.mainRow.id) != token.account) throw new Fail(401, 401, "Invalid token.");
        if (token.expiresAt < now()) throw new Fail(401, 401, "Token expired.");
        return token.account;
    }

    private void ownId(Account account, String id) {
        if (id == null || !id.equals(String.valueOf(account.mainRow.id))) throw new Fail(200, 12, "Invalid customer.");
    }

    private JSONObject login(Account account, Map<String, String> form) throws Exception {
        String password = form.getOrDefault("password", "");
        if (!account.username.equalsIgnoreCase(form.getOrDefault("username", "").trim()) || !(account.password.equals(password) || account.password.equals(hash(password))))
            throw new Fail(200, 2, "Invalid email or password.");
        String phone = form.getOrDefault("telephone", ""), gender = form.getOrDefault("gender", ""), fbId = form.getOrDefault("fb_id", "");
        if (!phone.isEmpty() && !account.phones.contains(phone)) throw new Fail(200, 9, "This phone number is not verified.");
        if (!phone.isEmpty()) account.profile.put("telephone", phone);
        if (!gender.isEmpty()) account.profile.put("gender", gender);
        int age = Integer.parseInt(form.getOrDefault("age", "0"));
        if (age > 0) account.profile.put("age", age);
        if (!fbId.isEmpty() && account.fbId.isEmpty()) account.fbId = fbId;
        return ok(new JSONObject().put("customer", rows(account)));
    }

    private JSONObject forgotPassword(String email) throws Exception {
        Account account = email.isEmpty() ? null : findAccount(candidate -> candidate.username.equalsIgnoreCase(email) && !candidate.password.isEmpty());
        if (account == null) throw new Fail(200, 6, "This email is not registered.");
        String password = randomId().substring(0, 8);
        account.password = hash(password);
        mails.put(email.toLowerCase(), "Your new password: " + password);
        if (echo) System.out.println("mail to " + email + ": " + mails.get(email.toLowerCase()));
        return ok(new JSONObject());
    }

    private JSONObject sms(Account account, Map<String, String> form) throws Exception {
        String phone = form.getOrDefault("phone_number", "");
        if (!phone.matches("\\+?[0-9]{6,15}")) throw new Fail(200, 5, "Invalid phone number.");
        if ("get_code".equals(form.get("request"))) {
            Code code = new Code();
            code.account = account;
            code.text = String.format("%04d", random.nextInt(10000));
            code.expiresAt = now() + codeLifetime;
            smsCodes.put(phone, code);
            if (echo) System.out.println("sms to " + phone + ": " + code.text);
            return ok(new JSONObject());
        }
        Code code = smsCodes.get(phone);
        if (code == null || code.account != account || code.used) throw new Fail(200, 13, "No code was sent to this number.");
        if (code.expiresAt < now()) throw new Fail(200, 14, "The code has expired.");
        if (!code.text.equals(form.get("code"))) throw new Fail(200, 15, "Invalid code.");
        code.used = true;
        account.phones.add(phone);
        return ok(new JSONObject());
    }

    // ---- static data ----

    private JSONObject downloadStatic(Headers headers) throws Exception {
        JSONObject version = data.optJSONObject("app_version");
        String deviceVersion = headers.getFirst("Device-Version"), status = "LATEST";
        if (version != null && deviceVersion != null) {
            if (compareVersions(deviceVersion, version.optString("min", "0")) < 0) status = "FORCE_UPDATE";
            else if (compareVersions(deviceVersion, version.optString("latest", "0")) < 0) status = "RECOMMENDED_UPDATE";
        }
        JSONObject paths = new JSONObject();
        for (String kind : new String[]{"campaign", "card", "reward", "business", "feed", "category", "html", "payment"})
            paths.put(kind + "_path", rootUrl + "files/img/" + kind + "/");
        JSONObject details = new JSONObject();
        for (JSONObject business : list("business")) details.put(business.optString("bus_id"), rootUrl + "files/detail/" + business.optInt("bus_id") + ".json");
        JSONObject dbPaths = new JSONObject().put("data_time", dataTime).put("master_lite_path", rootUrl + "files/lite.json")
                .put("master_new_path", rootUrl + "files/master.json.gz").put("detail_paths_v2", details);
        return ok(new JSONObject().put("data_paths", paths).put("db_data_paths", dbPaths))
                .put("app_version", new JSONObject().put("version", new JSONObject().put("avs_status", status)
                        .put("avs_version", version == null ? "" : version.optString("latest"))));
    }

    private byte[] file(String name) throws Exception {
        if (name.equals("lite.json")) return bytes(sections(LITE).toString());
        if (name.equals("master.json.gz")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) { gzip.write(bytes(sections(MASTER).toString())); }
            return out.toByteArray();
        }
        if (name.matches("detail/[0-9]+\\.json")) {
            int businessId = Integer.parseInt(name.replaceAll("\\D", ""));
            JSONObject business = find("business", "bus_id", businessId);
            if (business == null) throw new Fail(404, 404, "Not found.");
            Set<Integer> campaignIds = new HashSet<>(), cardIds = new HashSet<>();
            JSONArray campaigns = filter("campaign", campaign -> campaign.optInt("cmp_bus_id") == businessId);
            for (int i = 0; i < campaigns.length(); i++) {
                campaignIds.add(campaigns.getJSONObject(i).optInt("cmp_id"));
                cardIds.add(campaigns.getJSONObject(i).optInt("cmp_crd_id"));
            }
            return bytes(new JSONObject().put("business", business).put("campaign", campaigns)
                    .put("campaign_reward", filter("campaign_reward", campaignReward -> campaignIds.contains(campaignReward.optInt("cmpr_cmp_id"))))
                    .put("card", filter("card", card -> cardIds.contains(card.optInt("crd_id")))).toString());
        }
        if (name.startsWith("qr/") && name.endsWith(".png")) {
            Code qrCode = qrCodes.get(name.substring(3, name.length() - 4));
            if (qrCode == null) throw new Fail(404, 404, "Not found.");
            if (qrCode.expiresAt < now()) throw new Fail(410, 410, "This QR code has expired.");
            BitMatrix matrix = new QRCodeWriter().encode(qrCode.text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++)
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            return png(image);
        }
        if (name.startsWith("img/")) { // placeholder art: one solid square, its colour taken from the name
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = (name.hashCode() & 0x7F7F7F) + 0x404040;
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
            return png(image);
        }
        throw new Fail(404, 404, "Not found.");
    }

    private JSONObject sections(String[] names) throws Exception {
        JSONObject out = new JSONObject();
        for (String name : names) if (data.has(name)) out.put(name, data.get(name));
        return out;
    }

    // ---- per-customer data ----

    private JSONObject downloadDynamic(Account account, Map<String, String> form) throws Exception {
        if (!String.valueOf(account.mainRow.id).equals(form.get("id"))) throw new Fail(400, 400, "Invalid customer.");
        JSONArray customerCampaigns = new JSONArray(), customerRewards = new JSONArray();
        Set<Integer> cardIds = new HashSet<>(), campaignIds = new HashSet<>();
        for (CustomerRow row : account.rows) cardIds.add(row.card);
        for (Map.Entry<String, int[]> entry : account.campaigns.entrySet()) {
            String[] keyParts = entry.getKey().split(":");
            int[] stats = entry.getValue();
            campaignIds.add(Integer.parseInt(keyParts[1]));
            String summary = new JSONObject().put("first_visited_date", stats[2]).put("last_visited_date", stats[3]).put("total_visits", stats[4]).toString();
            customerCampaigns.put(new JSONObject().put("cusc_id", stats[0]).put("cusc_cus_id", Integer.parseInt(keyParts[0])).put("cusc_cmp_id", Integer.parseInt(keyParts[1]))
                    .put("cusc_points", stats[1]).put("cusc_status", "ACTIVE").put("cusc_data", new JSONObject().put("summary", summary).toString()));
        }
        for (Map.Entry<String, int[]> entry : account.rewards.entrySet()) {
            String[] keyParts = entry.getKey().split(":");
            customerRewards.put(new JSONObject().put("ccr_id", entry.getValue()[0]).put("ccr_cus_id", Integer.parseInt(keyParts[0])).put("ccr_cmp_id", Integer.parseInt(keyParts[1]))
                    .put("ccr_rwd_id", Integer.parseInt(keyParts[2])).put("ccr_counter", entry.getValue()[1]).put("ccr_status", "ACTIVE"));
        }
        return ok(new JSONObject().put("customer", rows(account)).put("customer_campaign", customerCampaigns).put("customer_campaign_reward", customerRewards)
                .put("notification", filter("notification", notification -> notification.optInt("noti_crd_id") == 0 || cardIds.contains(notification.optInt("noti_crd_id"))))
                .put("stamp_notification", filter("stamp_notification", stampNotification -> "ALL_CAMPAIGN".equals(stampNotification.optString("target")) || campaignIds.contains(stampNotification.optInt("campaign_id")))));
    }

    /** Applies offline stamps: each new trn_seq_no on an active campaign, stamped by one of its business's stampers, adds its points. */
    private JSONObject upload(Account account, Map<String, String> form) throws Exception {
        if (!"upload".equals(form.get("type"))) throw new Fail(200, 16, "Unknown upload type.");
        JSONArray transactions;
        try { transactions = new JSONArray(form.getOrDefault("data", "")); } catch (Exception e) { throw new Fail(200, 17, "Invalid data."); }
        JSONArray rejected = new JSONArray();
        int accepted = 0;
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject transaction = transactions.optJSONObject(i);
            if (transaction == null) continue;
            String seqNo = transaction.optString("trn_seq_no");
            if (account.seqNos.contains(seqNo)) continue;
            JSONObject campaign = find("campaign", "cmp_id", transaction.optInt("trn_cmp_id"));
            int customerId = transaction.optInt("trn_cus_id");
            boolean ownRow = customerId <= 0 || account.rows.stream().anyMatch(row -> row.id == customerId);
            if (seqNo.isEmpty() || campaign == null || !"ACTIVE".equals(campaign.optString("cmp_status")) || !ownRow
                    || filter("stamper", stamper -> stamper.optInt("stb_bus_id") == campaign.optInt("cmp_bus_id") && "ACTIVE".equals(stamper.optString("stb_status"))
                    && stamper.optString("stp_serial").equals(transaction.optString("trn_serial"))).length() == 0) {
                rejected.put(seqNo);
                continue;
            }
            account.seqNos.add(seqNo);
            long when = transaction.optLong("trn_created_date", now());
            stamp(account, campaign, (int) (when > 100000000000L ? when / 1000 : when), transaction.optDouble("trn_value", 0));
            accepted++;
        }
        return ok(new JSONObject().put("accepted", accepted).put("rejected", rejected));
    }

    /** Points in stored units (10^decimal_point a point): one point for every cmp_condition.point of trn_value, one without a money rule. */
    private void stamp(Account account, JSONObject campaign, int when, double value) throws Exception {
        int[] stats = campaignEntry(account, campaign);
        JSONObject condition = json(campaign, "cmp_condition");
        int unit = (int) Math.pow(10, condition.optInt("decimal_point", 0)), money = condition.optInt("point", 0);
        stats[1] += money <= 0 ? unit : (int) (value * unit / money);
        stats[2] = stats[2] == 0 ? when : Math.min(stats[2], when);
        stats[3] = Math.max(stats[3], when);
        stats[4]++;
    }

    private boolean redeem(Account account, JSONObject campaign, int rewardId) throws Exception {
        JSONObject campaignReward = campaign == null ? null : first(filter("campaign_reward", candidate -> candidate.optInt("cmpr_cmp_id") == campaign.optInt("cmp_id") && candidate.optInt("cmpr_rwd_id") == rewardId));
        if (campaignReward == null) return false;
        int[] stats = campaignEntry(account, campaign);
        int cost = json(campaignReward, "cmpr_condition").optInt("points"), limit = json(campaignReward, "cmpr_num").optInt("total");
        String key = rowForCard(account, campaign.optInt("cmp_crd_id"), true).id + ":" + campaign.optInt("cmp_id") + ":" + rewardId;
        int[] used = account.rewards.get(key); // {ccr_id, counter}; a limit of 0 is none
        if (stats[1] < cost || limit > 0 && used != null && used[1] >= limit) return false;
        stats[1] -= cost;
        account.rewards.computeIfAbsent(key, absentKey -> new int[]{nextId++, 0})[1]++;
        return true;
    }

    private int[] campaignEntry(Account account, JSONObject campaign) throws Exception {
        CustomerRow row = rowForCard(account, campaign.optInt("cmp_crd_id"), true);
        return account.campaigns.computeIfAbsent(row.id + ":" + campaign.optInt("cmp_id"), absentKey -> new int[]{nextId++, 0, 0, 0, 0});
    }

    /** The account's customer row for a card; the account joins the card when it has none and create is set. */
    private CustomerRow rowForCard(Account account, int card, boolean create) throws Exception {
        for (CustomerRow row : account.rows) if (row.card == card) return row;
        if (!create) return null;
        JSONObject cardRecord = find("card", "crd_id", card);
        return newRow(account, card, cardRecord == null ? "CARD" : cardRecord.optString("crd_type", "CARD"));
    }

    private JSONArray rows(Account account) throws Exception {
        JSONArray out = new JSONArray();
        for (CustomerRow row : account.rows) out.put(row(account, row));
        return out;
    }

    private JSONObject row(Account account, CustomerRow row) throws Exception {
        int points = 0;
        for (Map.Entry<String, int[]> entry : account.campaigns.entrySet()) if (entry.getKey().startsWith(row.id + ":")) points += entry.getValue()[1];
        JSONObject customerData = new JSONObject(account.profile.toString());
        if (!row.memberNo.isEmpty()) customerData.put("member_no", row.memberNo);
        JSONObject cardRecord = find("card", "crd_id", row.card); // a card with a period (days) expires that long after it was joined
        long period = cardRecord == null ? 0 : cardRecord.optLong("crd_period");
        return new JSONObject().put("cus_id", row.id).put("cus_crd_id", row.card).put("cus_username", account.username).put("cus_type", row.type)
                .put("cus_status", row.status).put("cus_points", points).put("cus_expired_date", period > 0 ? row.joined + period * 86400 : 0).put("cus_data", customerData.toString());
    }

    // ---- QR codes and the membership page ----

    private JSONObject qrGenerate(Account account, Map<String, String> form) throws Exception {
        String action = form.getOrDefault("action", "");
        if (!action.equals("POINT") && !action.equals("REDEEM")) throw new Fail(200, 19, "Unknown action.");
        JSONObject request;
        try { request = new JSONObject(form.getOrDefault("data", "")); } catch (Exception e) { throw new Fail(200, 17, "Invalid data."); }
        JSONObject campaign = find("campaign", "cmp_id", request.optInt("cmp_id"));
        if (campaign == null || !"ACTIVE".equals(campaign.optString("cmp_status"))) throw new Fail(200, 20, "Unknown campaign.");
        if (action.equals("REDEEM") && first(filter("campaign_reward", campaignReward -> campaignReward.optInt("cmpr_cmp_id") == campaign.optInt("cmp_id")
                && campaignReward.optInt("cmpr_rwd_id") == request.optInt("rwd_id"))) == null) throw new Fail(200, 21, "Unknown reward.");
        Code qrCode = new Code();
        qrCode.account = account;
        qrCode.action = action;
        qrCode.request = request;
        qrCode.text = randomId();
        qrCode.expiresAt = now() + codeLifetime;
        qrCodes.put(qrCode.text, qrCode);
        lastQr = qrCode.text;
        return ok(new JSONObject().put("qr_url", rootUrl + "files/qr/" + qrCode.text + ".png").put("qr_expired_time", qrCode.expiresAt).put("qr_code", qrCode.text));
    }

    /** MemberShipLogoutActivity: action "logout", data {crd_id, cus_id} of a linked card row, which turns INACTIVE and unlinked. */
    private JSONObject membershipLogout(Account account, Map<String, String> form) throws Exception {
        if (!"logout".equals(form.get("action"))) throw new Fail(200, 19, "Unknown action.");
        JSONObject request;
        try { request = new JSONObject(form.getOrDefault("data", "")); } catch (Exception e) { throw new Fail(200, 17, "Invalid data."); }
        CustomerRow row = account.rows.stream().filter(candidate -> candidate != account.mainRow && candidate.id == request.optInt("cus_id") && candidate.card == request.optInt("crd_id")).findFirst().orElse(null);
        if (row == null || row.memberNo.isEmpty()) throw new Fail(200, 12, "Invalid customer.");
        row.status = "INACTIVE";
        row.memberNo = "";
        return ok(new JSONObject());
    }

    /** First visit shows a member-number form; its submission links the card and answers with stamp://membership/#{"status":…}. */
    private String membershipPage(Map<String, String> form) throws Exception {
        Token token = tokens.get(form.getOrDefault("token", ""));
        String status;
        int card = Integer.parseInt(form.getOrDefault("crd_id", "0").replaceAll("\\D", "0"));
        if (token == null || token.expiresAt < now() || accounts.get(token.account.mainRow.id) != token.account) status = "Your session has expired. Please sign in again.";
        else if (find("card", "crd_id", card) == null) status = "This card is not available.";
        else if (!form.containsKey("member_no") || form.get("member_no").trim().isEmpty()) {
            return "<html><body><form method='post' action='generate_card'><input type='hidden' name='crd_id' value='" + card
                    + "'><input type='hidden' name='token' value='" + form.get("token").replace("'", "")
                    + "'><input name='member_no' placeholder='Member number'><button type='submit'>Sign in</button></form></body></html>";
        } else {
            String memberNo = form.get("member_no").trim();
            Account other = findAccount(candidate -> candidate != token.account && candidate.rows.stream().anyMatch(row -> row.card == card && memberNo.equals(row.memberNo)));
            if (other != null) status = "This member number is already linked to another account.";
            else {
                CustomerRow row = rowForCard(token.account, card, true);
                row.memberNo = memberNo;
                row.status = "ACTIVE"; // again, after a membership logout
                status = "success";
            }
        }
        String url = "stamp://membership/#" + URLEncoder.encode(new JSONObject().put("status", status).toString(), "UTF-8");
        return "<html><body><script>location.href='" + url + "';</script><a href='" + url + "'>Continue</a></body></html>";
    }

    // ---- helpers ----

    private JSONObject ok(JSONObject payload) throws Exception { return answer(0, "Success.").put("data", payload); }

    private JSONObject failure(int code, String message) throws Exception { throw new Fail(200, code, message); }

    private JSONObject answer(int code, String message) throws Exception { return new JSONObject(error(code, message)); }

    private String error(int code, String message) {
        return "{\"timestamp\":" + now() + ",\"response_code\":" + code + ",\"response_message\":" + JSONObject.quote(message) + "}";
    }

    private List<JSONObject> list(String section) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = data.optJSONArray(section);
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }

    private JSONArray filter(String section, Predicate<JSONObject> predicate) {
        JSONArray out = new JSONArray();
        for (JSONObject item : list(section)) if (predicate.test(item)) out.put(item);
        return out;
    }

    private JSONObject find(String section, String key, int id) { return first(filter(section, item -> item.optInt(key) == id)); }

    private static JSONObject first(JSONArray array) { return array.optJSONObject(0); }

    private Account findAccount(Predicate<Account> predicate) {
        for (Account account : accounts.values()) if (predicate.test(account)) return account;
        return null;
    }

    /** A field that may hold a JSON object or JSON text. */
    private static JSONObject json(JSONObject object, String key) {
        Object value = object.opt(key);
        if (value instanceof JSONObject) return (JSONObject) value;
        try { return new JSONObject(String.valueOf(value)); } catch (Exception e) { return new JSONObject(); }
    }

    static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\D+"), rightParts = right.split("\\D+");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            long leftNumber = i < leftParts.length && !leftParts[i].isEmpty() ? Long.parseLong(leftParts[i]) : 0, rightNumber = i < rightParts.length && !rightParts[i].isEmpty() ? Long.parseLong(rightParts[i]) : 0;
            if (leftNumber != rightNumber) return Long.compare(leftNumber, rightNumber);
        }
        return 0;
    }

    private String randomId() {
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte octet : raw) hex.append(String.format("%02x", octet));
        return hex.toString();
    }

    static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte octet : MessageDigest.getInstance("SHA-256").digest(bytes("stand-in:" + password))) hex.append(String.format("%02x", octet));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String all = (query == null ? "" : query) + "&" + body;
            Map<String, String> form = new HashMap<>();
            for (String pair : all.split("&")) {
                if (pair.isEmpty()) continue;
                int equalsAt = pair.indexOf('=');
                form.put(URLDecoder.decode(equalsAt < 0 ? pair : pair.substring(0, equalsAt), "UTF-8"), equalsAt < 0 ? "" : URLDecoder.decode(pair.substring(equalsAt + 1), "UTF-8"));
            }
            return form;
        }
    }

    /** Runs on its own: java stub.backend.StandInBackend DATA.json [PORT]; SMS codes and mails are printed. */
    public static void main(String[] args) throws Exception {
        StandInBackend backend = new StandInBackend(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        backend.echo = true;
        backend.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("API base URL: " + backend.baseUrl() + "\nMembership page: " + backend.membershipUrl());
    }
}
