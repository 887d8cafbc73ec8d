/*
 * The stand-in's payment, wallet, prepaid, subscription and in-app purchase endpoints (see
 * StoreServer). Billing answers unpaid: free products are taken, paid ones get a payment page that
 * never completes, the wallet holds nothing, prepaid serials are refused, no paid subscription
 * starts.
 */
package storestub;

import static storestub.StoreServer.error;
import static storestub.StoreServer.id;
import static storestub.StoreServer.newId;
import static storestub.StoreServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class Billing {

    private static final int PIN_TRIES = 3;
    private static final String FREE_URL = "HTCVIVELOVE";

    private Billing() {
    }

    /** The price of a product, bundle plan, subscription plan or point package, or null. */
    static BigDecimal priceOf(StoreServer s, String product) {
        if (product == null) return null;
        if (product.startsWith("OFFER-")) product = product.substring(6);
        JsonObject app = s.appByProduct(product);
        if (app == null) app = s.appById(product);
        if (app != null) return StoreServer.price(app);
        for (JsonElement e : s.data.getAsJsonArray("plans")) {
            if (e.getAsJsonObject().get("plan_id").getAsString().equals(product)) {
                return new BigDecimal(e.getAsJsonObject().get("price").getAsString());
            }
        }
        for (JsonElement e : s.data.getAsJsonArray("subscriptions")) {
            if (e.getAsJsonObject().get("planId").getAsString().equals(product)) {
                return new BigDecimal(e.getAsJsonObject().getAsJsonArray("prices").get(0).getAsJsonObject().get("price").getAsString());
            }
        }
        for (JsonElement e : s.data.getAsJsonObject("wallet").getAsJsonArray("plans")) {
            if (e.getAsJsonObject().get("oid").getAsString().equals(product)) {
                return new BigDecimal(e.getAsJsonObject().get("price").getAsString());
            }
        }
        return null;
    }

    static JsonObject currencyOf(StoreServer s, String country) {
        JsonObject countries = s.data.getAsJsonObject("countries");
        JsonObject currency = country == null ? null : countries.getAsJsonObject(country.toUpperCase(Locale.ENGLISH));
        return currency != null ? currency : countries.getAsJsonObject("US");
    }

    private static JsonObject userCurrency(StoreServer s, JsonObject user) {
        return currencyOf(s, s.userCountry.get(id(user)));
    }

    /** The products a purchase of this id gives: the plan's products, or the product itself. */
    private static List<String> productsOf(StoreServer s, String product) {
        List<String> products = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("plans")) {
            JsonObject plan = e.getAsJsonObject();
            if (plan.get("plan_id").getAsString().equals(product)) {
                for (JsonElement p : plan.getAsJsonArray("products")) products.add(p.getAsString());
            }
        }
        if (products.isEmpty() && s.appByProduct(product) != null) products.add(product);
        return products;
    }

    /**
     * null when the PIN is right or none is set, else why, starting with the payment service's code
     * (a wrong PIN counts a try; no tries left locks).
     */
    private static String pinRefused(StoreServer s, JsonObject user, String pin) {
        String set = s.pins.get(id(user));
        if (set == null) return null;
        // With no count stored, a user has three tries. Three wrong PINs count down through 2, 1
        // and 0 tries left, and the next call answers locked even with the right PIN. A right PIN
        // before the lock puts the count back to three.
        int tries = s.pinTries.getOrDefault(id(user), PIN_TRIES);
        if (tries <= 0) return "40023 PIN is locked";
        if (!set.equals(pin)) {
            s.pinTries.put(id(user), tries - 1);
            return "40022 Wrong PIN, " + (tries - 1) + " tries left";
        }
        s.pinTries.put(id(user), PIN_TRIES);
        return null;
    }

    // ------------------------------------------------------------------ payment

    static StoreServer.Response payment(StoreServer s, StoreServer.Request r, String rest) {
        if (rest.startsWith("offers")) return offers(s, r);
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        switch (rest) {
            case "pin/info": {
                JsonObject out = new JsonObject();
                out.addProperty("isSet", s.pins.containsKey(id(user)));
                int tries = s.pinTries.getOrDefault(id(user), PIN_TRIES);
                out.addProperty("Locked", tries <= 0);
                out.addProperty("retryLeft", tries);
                return ok(out);
            }
            case "pin/isset": {
                JsonObject out = new JsonObject();
                out.addProperty("isSet", s.pins.containsKey(id(user)));
                return ok(out);
            }
            case "pin/set": {
                JsonObject body = r.json();
                String pin = body.has("pinCode") ? body.get("pinCode").getAsString() : "";
                if (!pin.matches("\\d{4}")) return error(400, 40021, "A PIN is four digits");
                s.pins.put(id(user), pin);
                s.pinTries.put(id(user), PIN_TRIES);
                JsonObject out = new JsonObject();
                out.addProperty("message", "PIN saved");
                return ok(out);
            }
            case "purchase":
                return purchase(s, r, false);
            case "transactions":
                return transactions(s, user);
            case "oneclick": {
                // One-click payment is offered (guarded by the PIN); the payment itself still never completes.
                JsonObject out = new JsonObject();
                out.addProperty("isSupport", true);
                return ok(out);
            }
            default:
                return error(404, 404, "No such payment call");
        }
    }

    private static StoreServer.Response offers(StoreServer s, StoreServer.Request r) {
        String offerId = r.q("offerId");
        BigDecimal amount = priceOf(s, offerId);
        if (amount == null) return error(404, 404, "No offer " + offerId);
        String product = offerId.startsWith("OFFER-") ? offerId.substring(6) : offerId;
        JsonObject currency = currencyOf(s, r.q("countryCode"));
        JsonObject price = new JsonObject();
        // The price id joins the product and the currency name; for example, an offer OFFER-abc
        // with a zero price gets the id abc-free.
        price.addProperty("id", product + (amount.signum() == 0 ? "-free" : "-" + currency.get("name").getAsString()));
        price.addProperty("price", amount);
        price.addProperty("priceOriginal", amount);
        price.addProperty("currency", currency.get("name").getAsString());
        price.addProperty("type", "onetime");
        price.addProperty("isDefault", true);
        JsonArray prices = new JsonArray();
        prices.add(price);
        JsonObject offer = new JsonObject();
        offer.addProperty("id", offerId);
        offer.add("prices", prices);
        JsonArray out = new JsonArray();
        out.add(offer);
        return ok(out);
    }

    /**
     * A purchase: free takes the products; paid needs the PIN, then the wallet (empty) refuses and
     * the card gets a payment page that never reports payment.
     */
    static StoreServer.Response purchase(StoreServer s, StoreServer.Request r, boolean wallet) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        JsonObject body = r.json();
        String product = body.has("productId") ? body.get("productId").getAsString() : "";
        BigDecimal amount = priceOf(s, product);
        if (amount == null) return error(404, 404, "No product " + product);
        JsonObject out = new JsonObject();
        if (amount.signum() == 0) {
            // Nothing paid grants only what is free on its own.
            for (String p : productsOf(s, product)) {
                // A zero-priced plan is granted only when each of its products is free on its own.
                // Otherwise the whole purchase is refused before anything is owned or recorded.
                if (priceOf(s, p).signum() != 0) return error(400, 40010, "Product " + p + " is not free");
            }
            Map<String, Long> mine = s.owned.computeIfAbsent(id(user), k -> new ConcurrentHashMap<>());
            for (String p : productsOf(s, product)) mine.put(p, 0L);
            record(s, user, product, amount);
            out.addProperty("purchaseURL", FREE_URL);
            return ok(out);
        }
        String refused = pinRefused(s, user, body.has("pinCode") ? body.get("pinCode").getAsString() : "");
        // The first five characters of the refusal are its numeric code, for example 40022 for a
        // wrong PIN, and they become the error code of the reply.
        if (refused != null) return error(400, Integer.valueOf(refused.substring(0, 5)), refused);
        boolean byWallet = wallet || "1".equals(body.has("paymentMethod") ? body.get("paymentMethod").getAsString() : "");
        // paymentMethod 1, or any call arriving through the wallet endpoint, pays by points. Here
        // it is always refused with a fixed zero balance, and no pending purchase is kept.
        if (byWallet) return error(402, 40030, "Not enough points: the wallet holds 0");
        String purchaseId = newId("pay");
        JsonObject pending = new JsonObject();
        pending.addProperty("product", product);
        pending.addProperty("user", id(user));
        s.purchases.put(purchaseId, pending);
        out.addProperty("purchaseURL", s.base() + "/pay/page/" + purchaseId);
        return ok(out);
    }

    private static final Map<String, List<JsonObject>> TRANSACTIONS = new ConcurrentHashMap<>();

    private static void record(StoreServer s, JsonObject user, String product, BigDecimal amount) {
        JsonObject item = new JsonObject();
        item.addProperty("inGameId", product);
        item.addProperty("amountTotal", amount);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("transactionTime", System.currentTimeMillis());
        transaction.add("items", items);
        TRANSACTIONS.computeIfAbsent(s.hashCode() + id(user), k -> new CopyOnWriteArrayList<>()).add(transaction);
    }

    private static StoreServer.Response transactions(StoreServer s, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonObject t : TRANSACTIONS.getOrDefault(s.hashCode() + id(user), List.of())) out.add(t);
        return ok(out);
    }

    /** The card page: it takes card details and never reports payment. */
    static StoreServer.Response paymentPage(String purchaseId) {
        return StoreServer.html("<html><body><h1>Payment</h1><p>Purchase " + purchaseId
                + "</p><form><input name=\"card\" placeholder=\"Card number\"/><button type=\"button\""
                + " onclick=\"document.getElementById('state').textContent='Payment declined'\">Pay</button></form>"
                + "<p id=\"state\">Waiting for payment</p></body></html>");
    }

    // ------------------------------------------------------------------ wallet and prepaid

    static StoreServer.Response wallet(StoreServer s, StoreServer.Request r, String rest) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, 401, "Invalid AuthKey");
        JsonObject wallet = s.data.getAsJsonObject("wallet");
        switch (rest) {
            case "balance": {
                JsonObject out = new JsonObject();
                out.addProperty("balance", 0);
                out.addProperty("currency", userCurrency(s, user).get("name").getAsString());
                return ok(out);
            }
            case "history":
                return ok(new JsonArray());
            case "deposit/plans": {
                JsonArray plans = new JsonArray();
                JsonObject currency = userCurrency(s, user);
                for (JsonElement e : wallet.getAsJsonArray("plans")) {
                    JsonObject p = e.getAsJsonObject();
                    JsonObject plan = new JsonObject();
                    for (String key : new String[] {"oid", "productMetaId", "depositAmount"}) plan.add(key, p.get(key));
                    plan.add("depositCurrency", currency.get("name"));
                    // The plan's dollar price at the country's exchange rate, to its smallest unit.
                    BigDecimal minUnit = currency.get("minUnit").getAsBigDecimal();
                    // For example, a package priced 4.99 with exRate 30 and minUnit 1 (scale 0)
                    // gives 149.70, which HALF_UP rounds to 150.
                    BigDecimal price = p.get("price").getAsBigDecimal().multiply(currency.get("exRate").getAsBigDecimal())
                            .setScale(minUnit.scale(), java.math.RoundingMode.HALF_UP);
                    JsonObject selling = new JsonObject();
                    selling.addProperty("price", price.toPlainString());
                    JsonArray sellings = new JsonArray();
                    sellings.add(selling);
                    plan.add("sellings", sellings);
                    JsonObject description = new JsonObject();
                    description.add("name", p.get("name"));
                    description.addProperty("description", p.get("depositAmount").getAsString() + " points for "
                            + currency.get("symbol").getAsString() + price.toPlainString());
                    JsonArray descriptions = new JsonArray();
                    descriptions.add(description);
                    plan.add("descriptions", descriptions);
                    plans.add(plan);
                }
                return ok(plans);
            }
            case "deposit/policy": {
                JsonObject policy = wallet.getAsJsonObject("policy").deepCopy();
                policy.add("restToday", policy.get("maxPointsPerDay"));
                return ok(policy);
            }
            case "purchase":
                return purchase(s, r, true);
            default:
                return error(404, 404, "No such wallet call");
        }
    }

    static StoreServer.Response redeem(StoreServer s, StoreServer.Request r) {
        if (s.user(r) == null) return error(401, 401, "Invalid AuthKey");
        JsonObject body = r.json();
        String serial = body.has("serial") ? body.get("serial").getAsString().trim() : "";
        if (serial.isEmpty()) return error(400, 40001, "A serial number is required");
        return error(400, 40404, "Serial " + serial + " is not valid or was used");
    }

    // ------------------------------------------------------------------ subscriptions

    private static JsonObject planJson(StoreServer s, JsonObject sub) {
        JsonObject plan = new JsonObject();
        for (String key : new String[] {"planId", "planTitle", "description", "country", "photoURL", "numberOfGames",
                "period", "chooseGameGraceDay", "gamePlanType", "renewType", "startDate", "endDate", "prices"}) {
            plan.add(key, sub.get(key));
        }
        plan.addProperty("xsollaId", "x-" + sub.get("planId").getAsString());
        plan.add("candidateSections", sections(s, sub, null));
        return plan;
    }

    private static JsonArray sections(StoreServer s, JsonObject sub, JsonObject user) {
        JsonArray sections = new JsonArray();
        for (JsonElement e : sub.getAsJsonArray("candidates")) {
            JsonObject candidate = e.getAsJsonObject();
            JsonArray apps = new JsonArray();
            for (JsonElement p : candidate.getAsJsonArray("products")) {
                JsonObject app = s.appByProduct(p.getAsString());
                JsonObject entry = new JsonObject();
                entry.addProperty("appId", app.get("id").getAsString());
                entry.addProperty("appTitle", app.get("title").getAsString());
                entry.addProperty("productId", p.getAsString());
                entry.addProperty("mustFlag", false);
                entry.addProperty("subscribed", user != null && s.owned.getOrDefault(id(user), Map.of()).containsKey(p.getAsString()));
                apps.add(entry);
            }
            JsonObject section = new JsonObject();
            section.add("tag", candidate.get("tag"));
            section.add("numberOfMustApps", candidate.get("numberOfMustApps"));
            section.add("candidateApps", apps);
            sections.add(section);
        }
        return sections;
    }

    /** A purchase or subscription the app made; another app's is not found. */
    private static JsonObject ofApp(StoreServer s, String id, String appId) {
        JsonObject found = s.purchases.get(id);
        JsonElement app = found == null ? null : found.get("app_id");
        return app != null && !app.isJsonNull() && app.getAsString().equals(appId) ? found : null;
    }

    private static JsonObject subscription(StoreServer s, String planId) {
        for (JsonElement e : s.data.getAsJsonArray("subscriptions")) {
            if (e.getAsJsonObject().get("planId").getAsString().equals(planId)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject appRecord(StoreServer s, JsonObject sub, JsonObject user) {
        JsonObject record = new JsonObject();
        record.add("gamePlanType", sub.get("gamePlanType"));
        record.add("numberOfGames", sub.get("numberOfGames"));
        record.addProperty("statusMessage", "");
        record.add("candidateSections", sections(s, sub, user));
        record.add("chosenApps", new JsonArray());
        record.add("autoRenewGames", new JsonArray());
        record.addProperty("appStartDate", 0);
        record.addProperty("appExpiredDate", 0);
        record.addProperty("deSelectEndDate", 0);
        return record;
    }

    static StoreServer.Response subscription(StoreServer s, StoreServer.Request r, String rest) {
        JsonObject user = s.user(r);
        if (rest.startsWith("plans/")) {
            String which = rest.substring("plans/".length());
            if (which.equals("active") || which.equals("full")) {
                JsonArray plans = new JsonArray();
                for (JsonElement e : s.data.getAsJsonArray("subscriptions")) {
                    JsonObject sub = e.getAsJsonObject();
                    String country = r.q("cnty");
                    if (which.equals("active") && country != null && !country.equalsIgnoreCase(sub.get("country").getAsString())) continue;
                    plans.add(planJson(s, sub));
                }
                return ok(plans);
            }
            JsonObject sub = subscription(s, r.q("planId"));
            return sub == null ? error(404, 404, "No plan " + r.q("planId")) : ok(planJson(s, sub));
        }
        if (user == null) return error(401, 401, "Invalid AuthKey");
        // A user's record list is created empty on first use, so records, cancel and apps/add find
        // nothing until some other code adds entries for that user.
        List<JsonObject> records = s.subscriptionRecords.computeIfAbsent(id(user), k -> new CopyOnWriteArrayList<>());
        if (rest.equals("records")) {
            JsonArray out = new JsonArray();
            for (JsonObject record : records) {
                if (r.q("planId") == null || r.q("planId").isEmpty() || r.q("planId").equals(record.get("planId").getAsString())) out.add(record);
            }
            // Asked for one plan that the user never subscribed to, the service answers not found.
            if (out.size() == 0 && r.q("planId") != null && !r.q("planId").isEmpty()) return error(404, 404, "No subscription to " + r.q("planId"));
            return ok(out);
        }
        if (rest.equals("apps")) {
            JsonObject sub = subscription(s, r.q("planId"));
            return sub == null ? error(404, 404, "No plan") : ok(appRecord(s, sub, user));
        }
        if (rest.equals("apps/v2")) {
            JsonArray out = new JsonArray();
            JsonObject body = r.json();
            if (body.has("planIds")) {
                for (JsonElement e : body.getAsJsonArray("planIds")) {
                    JsonObject sub = subscription(s, e.getAsString());
                    if (sub != null) out.add(appRecord(s, sub, user));
                }
            }
            return ok(out);
        }
        if (rest.startsWith("cancel/")) {
            String planId = rest.substring("cancel/".length());
            for (JsonObject record : records) {
                if (record.get("planId").getAsString().equals(planId)) {
                    record.addProperty("status", "CANCELED");
                    return ok(new JsonObject());
                }
            }
            return error(404, 404, "No subscription to " + planId);
        }
        if (rest.startsWith("apps/add")) {
            String planId = r.json().has("planId") ? r.json().get("planId").getAsString() : "";
            for (JsonObject record : records) {
                if (record.get("planId").getAsString().equals(planId) && List.of("ACTIVE", "NON_RENEWING").contains(record.get("status").getAsString())) {
                    return ok(new JsonObject());
                }
            }
            return error(403, 403, "Not subscribed to " + planId);
        }
        return error(404, 404, "No such subscription call");
    }

    // ------------------------------------------------------------------ in-app purchases (SDK)

    static StoreServer.Response iap(StoreServer s, StoreServer.Request r, String rest) {
        JsonObject user = s.user(r);
        if (user == null) return error(401, "401.1", "Invalid AuthKey");
        String appId = r.header("x-app-id");
        JsonObject out = new JsonObject();
        if (rest.equals("user")) {
            out.addProperty("id", id(user));
            return ok(out);
        }
        if (rest.equals("currency")) {
            String country = s.userCountry.getOrDefault(id(user), "US");
            out.addProperty("c", country);
            out.add("currency", currencyOf(s, country));
            return ok(out);
        }
        if (rest.equals("pin")) {
            out.addProperty("isSet", s.pins.containsKey(id(user)));
            out.addProperty("retryLeft", s.pinTries.getOrDefault(id(user), PIN_TRIES));
            return ok(out);
        }
        if (rest.equals("wallet")) {
            out.addProperty("balance", "0");
            return ok(out);
        }
        JsonObject body = r.json();
        String[] parts = rest.split("/");
        // The rest splits on slashes, and the first two segments are not read. With three parts a
        // new purchase is created; a fourth part of query looks one up by the body's purchase_id;
        // any other fourth part is taken as the purchase id to pay.
        if (parts.length >= 3 && parts[2].equals("purchases")) {
            if (parts.length == 3) {
                String purchaseId = newId("iap");
                JsonObject purchase = new JsonObject();
                purchase.addProperty("purchase_id", purchaseId);
                purchase.addProperty("order_id", body.has("order_id") ? body.get("order_id").getAsString() : newId("order"));
                purchase.add("price", body.get("price"));
                purchase.add("currency", body.get("currency"));
                purchase.addProperty("status", 0);
                purchase.addProperty("paid_timestamp", 0);
                purchase.addProperty("app_id", appId);
                purchase.addProperty("user", id(user));
                s.purchases.put(purchaseId, purchase);
                return ok(purchase);
            }
            if (parts[3].equals("query")) {
                JsonObject purchase = ofApp(s, body.has("purchase_id") ? body.get("purchase_id").getAsString() : "", appId);
                return purchase == null ? error(404, "400.404", "No such purchase") : ok(purchase);
            }
            JsonObject purchase = ofApp(s, parts[3], appId);
            if (purchase == null) return error(404, "400.404", "No such purchase");
            // The purchase service reports a PIN refusal under its own code, the payment service's in the message.
            String refused = pinRefused(s, user, body.has("pin") ? body.get("pin").getAsString() : "");
            if (refused != null) return error(400, "400.404", refused);
            return error(402, "400.402", "Payment required: the wallet holds 0");
        }
        if (parts.length >= 3 && parts[2].equals("subscriptions")) {
            if (parts.length == 3) {
                // A plan named by its id takes the plan's price; terms without a plan keep their own.
                String planId = body.has("plan_id") ? body.get("plan_id").getAsString() : "";
                JsonObject plan = planId.isEmpty() ? null : subscription(s, planId);
                if (!planId.isEmpty() && plan == null) return error(404, "400.404", "No plan " + planId);
                String subscriptionId = newId("sub");
                JsonObject sub = new JsonObject();
                sub.addProperty("subscription_id", subscriptionId);
                sub.add("plan_id", body.get("plan_id"));
                sub.add("price", plan == null ? body.get("price") : plan.getAsJsonArray("prices").get(0).getAsJsonObject().get("price"));
                sub.addProperty("app_id", appId);
                sub.addProperty("status", 0);
                sub.addProperty("subscribed_timestamp", 0);
                sub.addProperty("user", id(user));
                s.purchases.put(subscriptionId, sub);
                return ok(sub);
            }
            if (parts[3].equals("query")) {
                JsonArray found = new JsonArray();
                JsonObject sub = ofApp(s, body.has("subscription_id") ? body.get("subscription_id").getAsString() : "", appId);
                if (sub != null) found.add(sub);
                return found.size() == 0 ? error(404, "400.404", "No such subscription") : ok(found);
            }
            JsonObject sub = ofApp(s, parts[3], appId);
            if (sub == null) return error(404, "400.404", "No such subscription");
            if (parts.length > 4 && parts[4].equals("cancel")) {
                sub.addProperty("status", -1);
                return ok(sub);
            }
            // The purchase service reports a PIN refusal under its own code, the payment service's in the message.
            String refused = pinRefused(s, user, body.has("pin") ? body.get("pin").getAsString() : "");
            if (refused != null) return error(400, "400.404", refused);
            return error(402, "400.402", "Payment required: the wallet holds 0");
        }
        return error(404, "400.404", "No such purchase call");
    }
}
