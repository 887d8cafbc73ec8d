/*
 * The stand-in's endpoints (see StoreServer): each answer is computed from the request, the data
 * file and the state earlier requests left.
 */
package storestub;

import static storestub.StoreServer.csv;
import static storestub.StoreServer.error;
import static storestub.StoreServer.html;
import static storestub.StoreServer.id;
import static storestub.StoreServer.newId;
import static storestub.StoreServer.ok;
import static storestub.StoreServer.price;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches each request by host and path prefix to a handler that builds its answer from the
 * data file and the server's shared maps. Accounts, countries, ownership and acknowledgements are
 * kept only in memory, so state set by one request is seen by later ones.
 */
final class Routes {

    private final StoreServer s;

    Routes(StoreServer server) {
        s = server;
    }

    StoreServer.Response route(StoreServer.Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("/__stub/")) return admin(r, p.substring("/__stub/".length()));
        if (r.host.equals("vrext.youku.com")) return Extras.youku(s, r);
        if (r.host.equals("www.youtube.com")) return Extras.youtube(s, r);
        if (r.host.equals("log-collector.example")) return Extras.bi(s, r);
        if (r.host.equals("assets.store.example")) return Extras.picture(p);
        if (p.startsWith("/api/account/v1/signin")) return signIn(r);
        if (p.startsWith("/account/realname")) return html("<html><body>Real-name registration</body></html>");
        if (p.startsWith("/api/profile/v1/me")) return profile(r);
        if (p.startsWith("/api/country/v1/")) return country(r, p.substring("/api/country/v1/".length()));
        if (p.startsWith("/api/oauth/v1/verify")) return verifyToken(r);
        if (p.startsWith("/api/oauth/v1/realname")) return realNameVerified(r);
        if (p.startsWith("/api/cms/v3/mobiles/pkg")) return Extras.whitelist(s);
        if (p.startsWith("/api/cms/v3/")) return cms(r, p.substring("/api/cms/v3/".length()));
        if (p.startsWith("/api/i18n/v1/")) return i18n(p.substring("/api/i18n/v1/".length()));
        if (p.startsWith("/api/payment/v1/")) return Billing.payment(s, r, p.substring("/api/payment/v1/".length()));
        if (p.startsWith("/api/partialpay/v1/purchase")) return Billing.purchase(s, r, false);
        if (p.startsWith("/api/wallet/v1/")) return Billing.wallet(s, r, p.substring("/api/wallet/v1/".length()));
        if (p.startsWith("/api/prepaid/v1/redeem")) return Billing.redeem(s, r);
        if (p.startsWith("/pay/page/")) return Billing.paymentPage(p.substring("/pay/page/".length()));
        if (p.startsWith("/api/vrpns/v1/")) return vrpns(r, p.substring("/api/vrpns/v1/".length()));
        if (p.startsWith("/api/update/v1/")) return update(r);
        if (p.startsWith("/api/file/v1/apps/")) return fileUrls(r, p.substring("/api/file/v1/apps/".length()));
        // The download is a short text naming the path, served with the package content type,
        // rather than a real package.
        if (p.startsWith("/download/")) return new StoreServer.Response(200, "APK " + p, "application/vnd.android.package-archive");
        if (p.startsWith("/api/userapps/v1/apps")) return userApps(r);
        if (p.startsWith("/api/market/v1/prices")) return marketPrices(r);
        if (p.startsWith("/api/promotion/v1/banners")) return ok(results(s.data.getAsJsonArray("banners")));
        if (p.startsWith("/api/promotion/v1/collections")) return collections(r);
        if (p.startsWith("/api/profiletag/v1/tags")) return profileTags(r);
        if (p.startsWith("/api/vrsocial/")) return Social.route(s, r, p.substring("/api/vrsocial/".length()));
        if (p.startsWith("/api/subscription/v1/")) return Billing.subscription(s, r, p.substring("/api/subscription/v1/".length()));
        if (p.startsWith("/api/mobile-clients/v1/currentversion")) return clientVersion();
        if (p.startsWith("/sso/mobile")) return Extras.ssoPage(s);
        if (p.startsWith("/api/dmvr/v1/profile-tag")) return Extras.drmTag(s, r);
        if (p.startsWith("/api/drm/v1/u/license")) return Extras.drmLicense(s, r);
        if (p.startsWith("/api/iap/v1/")) return Billing.iap(s, r, p.substring("/api/iap/v1/".length()));
        if (p.startsWith("/api/ironhide/v1/token")) return Extras.statsToken(s, r);
        if (p.startsWith("/api/vrleaderboard/v1/apps/")) return Extras.leaderboard(s, r, p.substring("/api/vrleaderboard/v1/apps/".length()));
        if (p.startsWith("/api/optimusprime/v1/")) return Extras.stats(s, r, p.substring("/api/optimusprime/v1/".length()));
        if (p.contains("/SS/api/user-identity/v1/user-id")) return Extras.publicUserId(s, r);
        if (p.contains("api/real-name-service/v1/")) return Extras.realName(s, r, p.substring(p.indexOf("v1/") + 3));
        return error(404, 404, "No such endpoint: " + r.method + " " + p);
    }

    /** What a test or a run asks of the stand-in itself: what it received, and its offered client version. */
    private StoreServer.Response admin(StoreServer.Request r, String what) {
        JsonArray out = new JsonArray();
        switch (what) {
            case "requests":
                for (String request : s.getRequests()) out.add(request);
                return ok(out);
            case "bi-logs":
                for (String line : s.getBiLogs()) out.add(line);
                return ok(out);
            case "client":
                s.data.add("client", r.json());
                return ok(s.data.getAsJsonObject("client"));
            case "retry-after":
                s.data.add("retryAfterSeconds", r.json().get("seconds"));
                return ok(new JsonObject());
            default:
                return error(404, 404, "No such stand-in call");
        }
    }

    // ------------------------------------------------------------------ account

    /** Signs a known user in (or a new one up) and hands out a token. */
    private StoreServer.Response signIn(StoreServer.Request r) {
        // No password or other credential is checked. Any known e-mail signs in, and an unknown
        // one is created when signUp is true; a real account service demands credentials.
        JsonObject body = r.json();
        String email = body.has("email") ? body.get("email").getAsString() : "";
        JsonObject user = s.users.get(email);
        if (user == null) {
            if (!body.has("signUp") || !body.get("signUp").getAsBoolean() || email.isEmpty()) {
                return error(401, 401, "Unknown account: " + email);
            }
            user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("id", newId("u"));
            user.addProperty("firstName", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
            user.addProperty("lastName", "");
            s.users.put(email, user);
        }
        String token = newId("tok") + newId("");
        s.tokens.put(token, email);
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.addProperty("accountId", id(user));
        return ok(out);
    }

    private StoreServer.Response profile(StoreServer.Request r) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 200, "Invalid AuthKey");
        JsonObject out = new JsonObject();
        out.addProperty("id", id(user));
        out.addProperty("firstName", user.get("firstName").getAsString());
        out.addProperty("lastName", user.get("lastName").getAsString());
        out.addProperty("accountEmail", user.get("email").getAsString());
        out.addProperty("contactEmailAddress", user.get("email").getAsString());
        out.addProperty("countryCode", s.userCountry.getOrDefault(id(user), ""));
        out.addProperty("accountProvider", "email");
        out.addProperty("isVerified", true);
        out.addProperty("languageCode", "en");
        JsonObject picture = new JsonObject();
        picture.addProperty("imageHref", "https://assets.store.example/avatar/" + id(user) + ".png");
        out.add("profilePicture", picture);
        return ok(out);
    }

    private StoreServer.Response verifyToken(StoreServer.Request r) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid token");
        JsonObject out = new JsonObject();
        out.addProperty("account_id", id(user));
        // The client id and the one-hour lifetime are fixed values. They are not read from the
        // token being verified.
        out.addProperty("client_id", "com.htc.vpc");
        out.addProperty("expires_in", 3600);
        JsonArray scope = new JsonArray();
        scope.add("email");
        out.add("scope", scope);
        out.addProperty("emailAddress", user.get("email").getAsString());
        return ok(out);
    }

    private StoreServer.Response realNameVerified(StoreServer.Request r) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid token");
        boolean verified = false;
        for (JsonObject reg : s.realNames.values()) {
            verified |= reg.has("verified") && id(user).equals(reg.get("accountId").getAsString());
        }
        JsonObject out = new JsonObject();
        out.addProperty("isVerified", verified);
        return ok(out);
    }

    /** The settings of a country: its currency, and this server as every service's base. */
    JsonObject countrySettings(String code) {
        JsonObject currency = s.data.getAsJsonObject("countries").getAsJsonObject(code);
        if (currency == null) return null;
        JsonObject out = new JsonObject();
        out.addProperty("c", code.toLowerCase(Locale.ENGLISH));
        out.add("currency", currency);
        for (String service : new String[] {"drm", "file", "fulfillment", "installs", "policy", "update", "userapps",
                "payment", "offer", "subscription", "prepaid", "quickpay", "partialpay", "wallet", "cms", "parse",
                "social", "gamification", "market"}) {
            // All the listed services share this one server's base address, so every follow-up
            // call comes back here.
            out.addProperty(service, s.base());
        }
        return out;
    }

    private StoreServer.Response country(StoreServer.Request r, String rest) {
        if (rest.equals("list")) {
            JsonArray list = new JsonArray();
            for (String code : s.data.getAsJsonObject("countries").keySet()) list.add(code);
            JsonObject out = new JsonObject();
            out.add("cl", list);
            return ok(out);
        }
        if (rest.startsWith("countries/")) {
            JsonObject settings = countrySettings(rest.substring("countries/".length()).toUpperCase(Locale.ENGLISH));
            return settings == null ? error(404, 404, "Unknown country") : ok(settings);
        }
        if (rest.equals("users") && r.method.equals("POST")) {
            JsonObject user = s.user(r);
            if (user == null) return error(401, 401, "Invalid AuthKey");
            String code = r.json().has("country") ? r.json().get("country").getAsString().toUpperCase(Locale.ENGLISH) : "";
            if (countrySettings(code) == null) return error(400, 400, "Unknown country " + code);
            s.userCountry.put(id(user), code);
            return ok(new JsonObject());
        }
        if (rest.startsWith("users/")) {
            String code = s.userCountry.get(rest.substring("users/".length()));
            return code == null ? error(404, 404, "No country registered") : ok(countrySettings(code));
        }
        return error(404, 404, "No such country call");
    }

    // ------------------------------------------------------------------ CMS

    /** An app as the CMS describes it. */
    JsonObject cmsApp(JsonObject app) {
        JsonObject out = new JsonObject();
        String product = app.get("product").getAsString();
        out.addProperty("id", app.get("id").getAsString());
        JsonArray title = new JsonArray();
        title.add(app.get("title").getAsString());
        out.add("title", title);
        for (String key : new String[] {"package_name", "version_code", "version_name", "is_game", "single_player",
                "author", "play_area", "content_rating", "release_time", "publish_date", "genres", "categories",
                "target_device", "permissions", "runtime", "control_capability", "release_note", "media"}) {
            if (app.has(key)) out.add(key, app.get(key));
        }
        out.addProperty("prod_meta_id", "META-" + product);
        out.addProperty("is_free", price(app).signum() == 0);
        JsonObject thumb = new JsonObject();
        thumb.addProperty("url", "https://assets.store.example/" + product.toLowerCase(Locale.ENGLISH) + "-thumb.jpg");
        thumb.addProperty("width", 320);
        thumb.addProperty("height", 180);
        JsonObject thumbnails = new JsonObject();
        for (String size : new String[] {"small", "medium", "large", "square"}) {
            JsonArray list = new JsonArray();
            list.add(thumb);
            thumbnails.add(size, list);
        }
        out.add("thumbnails", thumbnails);
        JsonObject requires = new JsonObject();
        requires.add("os", strings("Android"));
        requires.add("osbits", strings("64"));
        out.add("system_requires", requires);
        out.add("contacts", strings("support@" + app.get("author").getAsJsonObject().get("id").getAsString() + ".example"));
        JsonArray docs = new JsonArray();
        JsonObject privacy = new JsonObject();
        privacy.addProperty("key", "privacy");
        privacy.addProperty("url", "https://www.store.example/apps/" + app.get("id").getAsString() + "/privacy");
        docs.add(privacy);
        out.add("extra_docs", docs);
        return out;
    }

    static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String v : values) array.add(v);
        return array;
    }

    /** A product (content) of one app. */
    JsonObject content(JsonObject app) {
        JsonObject out = new JsonObject();
        String product = app.get("product").getAsString();
        out.addProperty("id", product);
        out.addProperty("type", app.get("type").getAsInt());
        out.add("title", strings(app.get("title").getAsString()));
        out.add("desc", strings(app.get("desc").getAsString()));
        out.add("offer_id", strings("OFFER-" + product));
        out.add("app_ids", strings(app.get("id").getAsString()));
        JsonArray apps = new JsonArray();
        apps.add(cmsApp(app));
        out.add("apps", apps);
        return out;
    }

    private static boolean intersects(JsonObject app, String key, List<String> wanted) {
        if (wanted.isEmpty()) return true;
        if (!app.has(key)) return false;
        for (JsonElement e : app.getAsJsonArray(key)) {
            if (wanted.contains(e.getAsString())) return true;
        }
        return false;
    }

    /** Whether the app passes the query's filters. */
    private boolean matches(JsonObject app, StoreServer.Request r, int type) {
        if (app.get("type").getAsInt() != type) return false;
        String keyword = r.q("keyword");
        if (keyword != null && !keyword.isEmpty()) {
            String title = app.get("title").getAsString().toLowerCase(Locale.ENGLISH);
            boolean any = false;
            for (String word : keyword.toLowerCase(Locale.ENGLISH).split("\\s+")) {
                any |= !word.isEmpty() && title.contains(word);
            }
            if (!any) return false;
        }
        if (!intersects(app, "genres", csv(r.q("genre")))) return false;
        if (!intersects(app, "play_area", csv(r.q("play_area")))) return false;
        if (!intersects(app, "target_device", csv(r.q("target_device")))) return false;
        if (!intersects(app, "runtime", csv(r.q("runtime")))) return false;
        List<String> newCategory = csv(r.q("new_category"));
        if (!newCategory.isEmpty() && !newCategory.contains(app.get("new_category").getAsString())) return false;
        if (r.q("category") != null && !r.q("category").equals(app.get("categories").getAsString())) return false;
        if (r.q("is_free") != null && Boolean.parseBoolean(r.q("is_free")) != (price(app).signum() == 0)) return false;
        if (r.q("single_player") != null && Boolean.parseBoolean(r.q("single_player")) != app.get("single_player").getAsBoolean()) return false;
        if ("0".equals(r.q("subscription_only")) && app.has("subscription_only") && app.get("subscription_only").getAsBoolean()) return false;
        return true;
    }

    private JsonObject contentsOf(List<JsonObject> apps) {
        JsonArray contents = new JsonArray();
        for (JsonObject app : apps) contents.add(content(app));
        JsonObject out = new JsonObject();
        out.add("contents", contents);
        out.addProperty("total", apps.size());
        return out;
    }

    private StoreServer.Response cms(StoreServer.Request r, String rest) {
        boolean mobile = rest.startsWith("mobile");
        int type = mobile ? 1 : 0;
        if (rest.equals("plan")) return plan(r);
        if (r.method.equals("POST")) {
            JsonObject body = r.json();
            List<JsonObject> found = new ArrayList<>();
            if (body.has("app_ids")) {
                for (JsonElement e : body.getAsJsonArray("app_ids")) {
                    JsonObject app = s.appById(e.getAsString());
                    if (app != null && matches(app, filterOnly(r), type)) found.add(app);
                }
            } else if (body.has("product_ids")) {
                for (JsonElement e : body.getAsJsonArray("product_ids")) {
                    JsonObject app = s.appByProduct(e.getAsString());
                    if (app != null && matches(app, filterOnly(r), type)) found.add(app);
                }
            }
            return ok(contentsOf(found));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.apps()) {
            if (matches(e.getAsJsonObject(), r, type)) found.add(e.getAsJsonObject());
        }
        int from = r.q("from") == null ? 0 : Integer.parseInt(r.q("from"));
        int size = r.q("size") == null ? 20 : Integer.parseInt(r.q("size"));
        List<JsonObject> page = found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()));
        JsonObject out = contentsOf(page);
        out.addProperty("total", found.size());
        return ok(out);
    }

    /** Only the filters that apply to a lookup by ids (subscription_only). */
    private static StoreServer.Request filterOnly(StoreServer.Request r) {
        Map<String, String> keep = new LinkedHashMap<>();
        if (r.q("subscription_only") != null) keep.put("subscription_only", r.q("subscription_only"));
        r.query.keySet().retainAll(keep.keySet());
        return r;
    }

    private StoreServer.Response plan(StoreServer.Request r) {
        String planId = r.q("planid");
        for (JsonElement e : s.data.getAsJsonArray("plans")) {
            JsonObject plan = e.getAsJsonObject();
            if (!plan.get("plan_id").getAsString().equals(planId)) continue;
            JsonObject out = new JsonObject();
            JsonObject head = new JsonObject();
            for (String key : new String[] {"plan_id", "type", "title", "url", "price"}) head.add(key, plan.get(key));
            head.addProperty("offer_id", "OFFER-" + planId);
            head.addProperty("prod_meta_id", "META-" + planId);
            out.add("plan", head);
            if (plan.get("type").getAsString().equals("bundle")) {
                JsonArray vr = new JsonArray();
                JsonArray mvr = new JsonArray();
                for (JsonElement p : plan.getAsJsonArray("products")) {
                    JsonObject app = s.appByProduct(p.getAsString());
                    (app.get("type").getAsInt() == 0 ? vr : mvr).add(content(app));
                }
                JsonObject contents = new JsonObject();
                contents.add("vr", vr);
                contents.add("mvr", mvr);
                out.add("contents", contents);
            } else {
                out.add("product_ids", plan.getAsJsonArray("products"));
                JsonArray contents = new JsonArray();
                for (JsonElement p : plan.getAsJsonArray("products")) contents.add(content(s.appByProduct(p.getAsString())));
                out.add("contents", contents);
            }
            return ok(out);
        }
        return error(404, 404, "No plan " + planId);
    }

    private StoreServer.Response i18n(String rest) {
        String kind = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        JsonArray list = s.data.getAsJsonObject("i18n").getAsJsonArray(kind);
        return list == null ? error(404, 404, "No list " + kind) : ok(list);
    }

    private static JsonObject results(JsonArray results) {
        JsonObject out = new JsonObject();
        out.add("results", results);
        return out;
    }

    private StoreServer.Response collections(StoreServer.Request r) {
        JsonArray results = new JsonArray();
        for (Map.Entry<String, JsonElement> c : s.data.getAsJsonObject("collections").entrySet()) {
            if (r.q("key") != null && !r.q("key").equals(c.getKey())) continue;
            JsonObject collection = new JsonObject();
            collection.addProperty("key", c.getKey());
            collection.add("appList", c.getValue());
            results.add(collection);
        }
        return ok(results(results));
    }

    private StoreServer.Response profileTags(StoreServer.Request r) {
        if (s.user(r) == null) return error(401, 401, "Invalid AuthKey");
        JsonObject out = new JsonObject();
        out.add("ectags", s.data.get("ectags"));
        return ok(out);
    }

    // ------------------------------------------------------------------ market, user apps, update, files

    private StoreServer.Response marketPrices(StoreServer.Request r) {
        JsonArray prices = new JsonArray();
        for (String meta : csv(r.q("productMetaIds"))) {
            String product = meta.startsWith("META-") ? meta.substring(5) : meta;
            BigDecimal amount = Billing.priceOf(s, product);
            if (amount == null) continue;
            JsonObject smart = new JsonObject();
            smart.addProperty("price", amount);
            smart.addProperty("originPrice", amount);
            // The amount alone: the app puts the country's currency symbol in front.
            smart.addProperty("priceForDisplay", amount.toPlainString());
            smart.addProperty("originPriceForDisplay", amount.toPlainString());
            JsonObject origin = new JsonObject();
            origin.addProperty("id", "OFFER-" + product);
            JsonObject entry = new JsonObject();
            entry.addProperty("productMetaId", meta);
            entry.add("smartPrice", smart);
            entry.add("origin", origin);
            entry.add("promotion", new JsonObject());
            prices.add(entry);
        }
        JsonObject out = new JsonObject();
        out.add("productPrices", prices);
        return ok(out);
    }

    /** The user's apps, a page at a time (page_limit, page_token = offset). */
    private StoreServer.Response userApps(StoreServer.Request r) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        List<JsonObject> items = new ArrayList<>();
        for (Map.Entry<String, Long> own : s.owned.getOrDefault(id(user), Map.of()).entrySet()) {
            JsonObject app = s.appByProduct(own.getKey());
            String appId = app == null ? own.getKey() : app.get("id").getAsString();
            if (r.q("app_id") != null && !r.q("app_id").equals(appId)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("appId", appId);
            item.addProperty("expireDate", own.getValue());
            items.add(item);
        }
        int limit = r.q("page_limit") == null ? 100 : Integer.parseInt(r.q("page_limit"));
        int from = r.q("page_token") == null || r.q("page_token").isEmpty() ? 0 : Integer.parseInt(r.q("page_token"));
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + limit); i++) page.add(items.get(i));
        JsonObject out = new JsonObject();
        out.add("appItems", page);
        out.addProperty("pageToken", from + limit < items.size() ? String.valueOf(from + limit) : "");
        return ok(out);
    }

    /** The files of the newest version of each asked app the user owns. */
    private StoreServer.Response update(StoreServer.Request r) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        JsonArray infos = new JsonArray();
        JsonObject body = r.json();
        if (body.has("appVersions")) {
            for (JsonElement e : body.getAsJsonArray("appVersions")) {
                String appId = e.getAsJsonObject().get("appId").getAsString();
                int versionId = e.getAsJsonObject().get("versionId").getAsInt();
                JsonObject app = s.appById(appId);
                if (app == null || !s.owned.getOrDefault(id(user), Map.of()).containsKey(app.get("product").getAsString())) continue;
                if (app.get("version_code").getAsInt() <= versionId) continue;
                JsonObject info = new JsonObject();
                info.addProperty("appId", appId);
                // The files URL points back to this server's file endpoint. That endpoint returns
                // a single download path, and only for apps the user owns.
                info.addProperty("filesUrl", s.base() + "/api/file/v1/apps/" + appId);
                info.addProperty("action", "update");
                info.addProperty("versionId", app.get("version_code").getAsInt());
                info.addProperty("latestAddedTime", app.get("release_time").getAsLong());
                infos.add(info);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("checkedTime", System.currentTimeMillis());
        out.add("updateInfos", infos);
        return ok(out);
    }

    private StoreServer.Response fileUrls(StoreServer.Request r, String appId) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        JsonObject app = s.appById(appId);
        if (app == null || !s.owned.getOrDefault(id(user), Map.of()).containsKey(app.get("product").getAsString())) {
            return error(403, 403, "Not owned");
        }
        JsonObject path = new JsonObject();
        // Exactly one download URL is returned, pointing at this server's download route, which
        // serves the placeholder text above.
        path.addProperty("httpDownloadURL", s.base() + "/download/" + appId + ".apk");
        JsonArray paths = new JsonArray();
        paths.add(path);
        JsonObject out = new JsonObject();
        out.add("paths", paths);
        return ok(out);
    }

    // ------------------------------------------------------------------ notifications, self-update

    private StoreServer.Response vrpns(StoreServer.Request r, String rest) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        List<String> acked = s.acks.computeIfAbsent(id(user), k -> new CopyOnWriteArrayList<>());
        if (rest.startsWith("msgack")) {
            JsonObject body = r.json();
            if (body.has("msgIds")) {
                for (JsonElement e : body.getAsJsonArray("msgIds")) acked.add(e.getAsString());
            }
            return ok(new JsonObject());
        }
        JsonArray messages = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("messages")) {
            if (!acked.contains(e.getAsJsonObject().get("id").getAsString())) messages.add(e);
        }
        JsonObject out = new JsonObject();
        out.add("messages", messages);
        StoreServer.Response response = ok(out);
        JsonElement retryAfter = s.data.get("retryAfterSeconds");
        if (!retryAfter.isJsonNull()) response.headers.put("Retry-After", retryAfter.getAsString());
        return response;
    }

    private StoreServer.Response clientVersion() {
        JsonObject out = new JsonObject();
        out.add("global", s.data.getAsJsonObject("client"));
        return ok(out);
    }
}
