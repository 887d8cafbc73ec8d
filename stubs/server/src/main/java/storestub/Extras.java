/*
 * The stand-in's other services (see StoreServer): the BI collector, the launcher's whitelist,
 * Youku and YouTube, the SSO page, the licence (DRM) service, which always refuses, the SDK's stats
 * and leaderboard service with its RSA/AES key exchange, the public user id, and real-name
 * registration.
 */
package storestub;

import static storestub.StoreServer.error;
import static storestub.StoreServer.html;
import static storestub.StoreServer.id;
import static storestub.StoreServer.newId;
import static storestub.StoreServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the side services from the data file and in-memory maps, not from real records.
 * Pictures, licences, the published dates of videos and the real-name codes are all made up, as
 * the comments below show.
 */
final class Extras {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** A real-name code expires this long after registration. */
    private static final long REAL_NAME_TTL = 600_000;

    private Extras() {
    }

    // ------------------------------------------------------------------ BI collector

    static StoreServer.Response bi(StoreServer s, StoreServer.Request r) {
        if (r.path.startsWith("/api/vrbi/v1/init/")) {
            JsonObject config = new JsonObject();
            config.addProperty("compress", true);
            JsonObject urls = new JsonObject();
            for (String env : r.text().split("[,\\s]+")) {
                if (!env.isEmpty()) urls.addProperty(env, "https://log-collector.example/api/vrbi/v1/log/");
            }
            config.add("url", urls);
            config.addProperty("expire_time", 86400);
            config.addProperty("version", 25);
            config.add("dev_app_id", new JsonArray());
            config.addProperty("package_size", 65536);
            config.addProperty("package_line", 500);
            config.addProperty("screen_off_only", false);
            config.addProperty("wifi_only", false);
            config.addProperty("disable_alarm", false);
            return ok(config);
        }
        if (r.path.startsWith("/api/vrbi/v1/log/")) {
            for (String line : StoreServer.gunzip(r.body).split("\n")) {
                if (!line.trim().isEmpty()) s.biLogs.add(line);
            }
            return ok(new JsonObject());
        }
        return error(404, 404, "No such collector call");
    }

    // ------------------------------------------------------------------ pictures, launcher, videos, SSO

    /** A picture of the store's assets: a small PNG in a colour of its own name. */
    static StoreServer.Response picture(String path) {
        // Each asset gets a plain 16×9 PNG in one colour rather than the real picture. The colour
        // is the low 24 bits of the path's hash, so a given path always gets the same colour.
        int rgb = path.hashCode() & 0xFFFFFF;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 9; y++) image.setRGB(x, y, rgb);
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (java.io.IOException e) {
            return error(500, 500, "No picture");
        }
        return new StoreServer.Response(200, png.toByteArray(), "image/png");
    }

    static StoreServer.Response whitelist(StoreServer s) {
        JsonObject entry = new JsonObject();
        entry.add("pkgs", s.data.get("whitelist"));
        JsonArray contents = new JsonArray();
        contents.add(entry);
        JsonObject out = new JsonObject();
        out.add("contents", contents);
        return ok(out);
    }

    private static JsonObject video(JsonObject v) {
        JsonObject out = new JsonObject();
        out.add("id", v.get("id"));
        out.add("title", v.get("title"));
        // The intro and the publication date are invented. The date is derived from the data
        // file's daysAgo and set at noon, not taken from any real video record.
        out.addProperty("intro", v.get("title").getAsString() + " in 360 degrees");
        out.add("thumb", v.get("thumbnail"));
        JsonObject user = new JsonObject();
        user.addProperty("name", "Youku VR");
        out.add("user", user);
        out.addProperty("dimensionType", "360");
        out.addProperty("published", java.time.LocalDate.ofEpochDay(publishDay(v)) + " 12:00:00");
        return out;
    }

    /** The day (since the epoch, UTC) a video was published: its days before today. */
    private static long publishDay(JsonObject v) {
        return System.currentTimeMillis() / DAY_MS - v.get("daysAgo").getAsLong();
    }

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    static StoreServer.Response youku(StoreServer s, StoreServer.Request r) {
        JsonArray videos = s.data.getAsJsonArray("videos");
        JsonObject out = new JsonObject();
        if (r.path.endsWith("/findPanoramicVideos")) {
            int count = r.q("count") == null ? 20 : Integer.parseInt(r.q("count"));
            long day = r.q("date") == null ? System.currentTimeMillis() / DAY_MS : Long.parseLong(r.q("date")) / DAY_MS;
            JsonArray data = new JsonArray();
            for (JsonElement v : videos) {
                if (data.size() < count && publishDay(v.getAsJsonObject()) == day) data.add(video(v.getAsJsonObject()));
            }
            out.add("data", data);
            return ok(out);
        }
        if (r.path.endsWith("/getLockers")) {
            JsonArray lockers = new JsonArray();
            java.util.Set<String> seen = new java.util.LinkedHashSet<>();
            for (JsonElement v : videos) seen.add(v.getAsJsonObject().get("locker").getAsString());
            for (String locker : seen) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", locker);
                entry.addProperty("name", locker.substring(0, 1).toUpperCase(Locale.ENGLISH) + locker.substring(1));
                lockers.add(entry);
            }
            out.add("data", lockers);
            return ok(out);
        }
        if (r.path.endsWith("/getLockerContents")) {
            int page = r.q("pn") == null ? 1 : Integer.parseInt(r.q("pn"));
            int size = r.q("pl") == null ? 20 : Integer.parseInt(r.q("pl"));
            JsonArray all = new JsonArray();
            for (JsonElement v : videos) {
                if (v.getAsJsonObject().get("locker").getAsString().equals(r.q("lockerID"))) all.add(video(v.getAsJsonObject()));
            }
            JsonArray contents = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) contents.add(all.get(i));
            JsonObject data = new JsonObject();
            data.add("contents", contents);
            data.addProperty("total", all.size());
            out.add("data", data);
            return ok(out);
        }
        return error(404, 404, "No such Youku call");
    }

    /** Search results as links to /watch?v=ID, and each video's stream map. */
    static StoreServer.Response youtube(StoreServer s, StoreServer.Request r) {
        if (r.path.equals("/results")) {
            String query = r.q("search_query") == null ? "" : r.q("search_query").toLowerCase(Locale.ENGLISH);
            int page = r.q("page") == null ? 0 : Integer.parseInt(r.q("page"));
            StringBuilder body = new StringBuilder("<html><body>");
            if (page == 0) {
                for (JsonElement v : s.data.getAsJsonArray("videos")) {
                    JsonObject video = v.getAsJsonObject();
                    if (query.isEmpty() || video.get("title").getAsString().toLowerCase(Locale.ENGLISH).contains(query)) {
                        body.append("<a href=\"/watch?v=").append(video.get("id").getAsString()).append("\" class=\"v\">")
                                .append(video.get("title").getAsString()).append("</a>\n");
                    }
                }
            }
            return html(body.append("</body></html>").toString());
        }
        if (r.path.equals("/get_video_info")) {
            String id = r.q("video_id");
            if (!knownVideo(s, id)) {
                return new StoreServer.Response(200, "status=fail&errorcode=100&reason=" + enc("This video is unavailable"),
                        "application/x-www-form-urlencoded");
            }
            String stream = "type=" + enc("video/mp4; codecs=\"avc1\"") + "&quality=hd720&itag=22&sig=s" + id
                    + "&url=" + enc("https://www.youtube.com/videoplayback/" + id + ".mp4?id=" + id);
            return new StoreServer.Response(200, "status=ok&video_id=" + id + "&url_encoded_fmt_stream_map=" + enc(stream),
                    "application/x-www-form-urlencoded");
        }
        return error(404, 404, "No such YouTube call");
    }

    private static boolean knownVideo(StoreServer s, String id) {
        for (JsonElement v : s.data.getAsJsonArray("videos")) {
            if (v.getAsJsonObject().get("id").getAsString().equals(id)) return true;
        }
        return false;
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * The sign-in page: it asks the app's bridge for its settings, signs the typed address in at
     * this server's sign-in endpoint and reports that account's id and token through the bridge.
     */
    static StoreServer.Response ssoPage(StoreServer s) {
        return html("<html><head><script>"
                + "function signIn(){var info=JSON.parse(VPCSSO.getInitInfo());var state=document.getElementById('state');"
                + "var x=new XMLHttpRequest();x.open('POST','/api/account/v1/signin');"
                + "x.onload=function(){var a=JSON.parse(x.responseText);"
                + "if(x.status!=200){state.textContent=a.message;return;}"
                + "state.textContent='Signed in for '+info.scope;VPCSSO.informUUIDandTOKEN(a.accountId,a.token);};"
                + "x.send(JSON.stringify({email:document.getElementById('email').value}));}"
                + "</script></head><body><input id=\"email\" type=\"email\" placeholder=\"E-mail\"/>"
                + "<button type=\"button\" onclick=\"signIn()\">Sign in</button><p id=\"state\"></p></body></html>");
    }

    // ------------------------------------------------------------------ licence (always refuses)

    static StoreServer.Response drmTag(StoreServer s, StoreServer.Request r) {
        if (s.user(r) == null) return error(401, "401.1", "Invalid AuthKey");
        JsonObject body = r.json();
        JsonObject out = new JsonObject();
        out.addProperty("tag", (body.has("platform") ? body.get("platform").getAsString() : "") + "-"
                + (body.has("osBits") ? body.get("osBits").getAsString() : ""));
        return ok(out);
    }

    static StoreServer.Response drmLicense(StoreServer s, StoreServer.Request r) {
        if (s.user(r) == null) return error(401, "401.1", "Invalid AuthKey");
        JsonObject body = r.json();
        String appId = body.has("appId") ? body.get("appId").getAsString() : "";
        if (s.appById(appId) == null) return error(403, "400.201", "Unknown app " + appId);
        return error(403, "400.100", "No licence of " + appId + " for this user");
    }

    // ------------------------------------------------------------------ stats and leaderboards

    private static PublicKey publicKeyFromXml(String xml) throws Exception {
        Matcher modulus = Pattern.compile("<Modulus>(.*?)</Modulus>").matcher(xml);
        Matcher exponent = Pattern.compile("<Exponent>(.*?)</Exponent>").matcher(xml);
        if (!modulus.find() || !exponent.find()) throw new IllegalArgumentException("No RSA key");
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getDecoder().decode(modulus.group(1))),
                new BigInteger(1, Base64.getDecoder().decode(exponent.group(1)))));
    }

    /**
     * A session: the AES key, Base64-encoded, is encrypted with the client's RSA key; the IV is the
     * first 16 bytes of that Base64 text.
     */
    static StoreServer.Response statsToken(StoreServer s, StoreServer.Request r) throws Exception {
        if (s.user(r) == null) return error(401, 401, "Invalid AuthKey");
        String xml = r.header("x-htc-public-key");
        if (xml == null) return error(400, 400, "No public key");
        byte[] aes = new byte[16];
        RANDOM.nextBytes(aes);
        byte[] keyText = Base64.getEncoder().encodeToString(aes).getBytes(StandardCharsets.UTF_8);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKeyFromXml(xml));
        String token = newId("st");
        s.sessionKeys.put(token, aes);
        s.sessionKeys.put(token + "#iv", Arrays.copyOf(keyText, 16));
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.addProperty("key", Base64.getEncoder().encodeToString(rsa.doFinal(keyText)));
        out.addProperty("expire", System.currentTimeMillis() / 1000 + 3600);
        return ok(out);
    }

    private static String decrypt(StoreServer s, String token, String data) throws Exception {
        byte[] key = s.sessionKeys.get(token);
        if (key == null) throw new IllegalArgumentException("Unknown session");
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(s.sessionKeys.get(token + "#iv")));
        return new String(aes.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    static StoreServer.Response leaderboard(StoreServer s, StoreServer.Request r, String rest) throws Exception {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        String app = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        if (r.method.equals("POST")) {
            String token = r.header("Token");
            JsonObject plain;
            try {
                plain = JsonParser.parseString(decrypt(s, token, r.json().get("scores").getAsString())).getAsJsonObject();
            } catch (Exception e) {
                return error(403, 403, "Invalid session token");
            }
            for (JsonElement e : plain.getAsJsonArray("scores")) {
                JsonObject score = e.getAsJsonObject();
                Map<String, Long> board = s.leaderboards.computeIfAbsent(app + "/" + score.get("name").getAsString(),
                        k -> new ConcurrentHashMap<>());
                board.merge(id(user), Long.parseLong(score.get("value").getAsString()), Math::max);
            }
            return ok(new JsonObject());
        }
        Map<String, Long> board = s.leaderboards.getOrDefault(app + "/" + r.q("name"), Map.of());
        List<Map.Entry<String, Long>> ranked = new java.util.ArrayList<>(board.entrySet());
        ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        int start = r.q("range_start") == null ? 0 : Integer.parseInt(r.q("range_start"));
        int end = r.q("range_end") == null ? ranked.size() : Integer.parseInt(r.q("range_end"));
        JsonArray list = new JsonArray();
        for (int i = start; i < Math.min(ranked.size(), end + 1); i++) {
            JsonObject entry = new JsonObject();
            entry.addProperty("rank", i + 1);
            entry.addProperty("userId", ranked.get(i).getKey());
            entry.addProperty("value", ranked.get(i).getValue());
            list.add(entry);
        }
        JsonObject out = new JsonObject();
        out.add("ranking", list);
        out.addProperty("size", ranked.size());
        return ok(out);
    }

    /** stat/{app} and achievement/{app}: the user's stored JSON, or {} at first. */
    static StoreServer.Response stats(StoreServer s, StoreServer.Request r, String rest) throws Exception {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        String key = id(user) + "/" + rest;
        if (r.method.equals("POST")) {
            String plain;
            try {
                plain = decrypt(s, r.header("x-htc-op-token"), r.json().get("data").getAsString());
                JsonParser.parseString(plain).getAsJsonObject();
            } catch (Exception e) {
                return error(403, 403, "Invalid session token or data");
            }
            s.stats.put(key, plain);
            return ok(new JsonObject());
        }
        return new StoreServer.Response(200, s.stats.getOrDefault(key, "{}"), "application/json");
    }

    static StoreServer.Response publicUserId(StoreServer s, StoreServer.Request r) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        JsonObject out = new JsonObject();
        out.addProperty("userId", "pub-" + id(user));
        return ok(out);
    }

    // ------------------------------------------------------------------ real-name registration

    private static StoreServer.Response realNameError(int status, int code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        return StoreServer.json(status, out);
    }

    /**
     * registration: a mainland phone number (11 digits, 1 first) gets a token; the "SMS" code it
     * would receive is the number's last six digits. verify: the token's code within ten minutes.
     */
    static StoreServer.Response realName(StoreServer s, StoreServer.Request r, String call) {
        JsonObject user = s.user(r);
        if (user == null) return realNameError(401, 401, "Invalid AuthKey");
        JsonObject body = r.json();
        if (call.startsWith("registration")) {
            String phone = body.has("phoneNumber") ? body.get("phoneNumber").getAsString() : "";
            if (!"86".equals(body.has("countryDialInCode") ? body.get("countryDialInCode").getAsString() : "")
                    || !phone.matches("1\\d{10}")) {
                return realNameError(451, 1000, "Phone number is not in China format");
            }
            String token = newId("rn");
            JsonObject registration = new JsonObject();
            // No SMS is sent, unlike a real registration service, which texts the code to the
            // phone. The code is simply the number's last six digits, so 12345678901 gives 678901.
            registration.addProperty("code", phone.substring(5));
            registration.addProperty("accountId", id(user));
            registration.addProperty("expires", System.currentTimeMillis() + REAL_NAME_TTL);
            s.realNames.put(token, registration);
            JsonObject out = new JsonObject();
            out.addProperty("token", token);
            out.addProperty("expiresIn", String.valueOf(REAL_NAME_TTL / 1000));
            return ok(out);
        }
        if (call.startsWith("verify")) {
            String token = body.has("token") ? body.get("token").getAsString() : "";
            JsonObject registration = s.realNames.get(token);
            if (registration == null) return realNameError(401, 9985, "Token cannot be decoded");
            if (registration.get("expires").getAsLong() < System.currentTimeMillis()) {
                return realNameError(401, 9986, "Token was expired");
            }
            if (!registration.get("code").getAsString().equals(body.has("code") ? body.get("code").getAsString() : "")) {
                return realNameError(400, 4006, "Verification code does not match");
            }
            registration.addProperty("verified", true);
            JsonObject out = new JsonObject();
            out.addProperty("code", 0);
            out.addProperty("msg", "verified");
            out.add("accountId", registration.get("accountId"));
            out.addProperty("verifyTime", String.valueOf(System.currentTimeMillis()));
            return ok(out);
        }
        return realNameError(404, 404, "No such real-name call");
    }
}
