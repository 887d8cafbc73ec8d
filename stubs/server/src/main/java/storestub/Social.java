/*
 * The stand-in's social endpoints (see StoreServer): ratings, reviews kept per product, favourites
 * kept per user.
 */
package storestub;

import static storestub.StoreServer.error;
import static storestub.StoreServer.id;
import static storestub.StoreServer.newId;
import static storestub.StoreServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class Social {

    private Social() {
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static StoreServer.Response route(StoreServer s, StoreServer.Request r, String action) {
        JsonObject body = r.json();
        if (action.startsWith("v1/products/overview/")) {
            JsonArray out = new JsonArray();
            if (body.has("pid")) {
                for (JsonElement e : body.getAsJsonArray("pid")) {
                    List<JsonObject> list = s.reviews.getOrDefault(e.getAsString(), List.of());
                    double sum = 0;
                    for (JsonObject review : list) sum += review.get("rating").getAsInt();
                    JsonObject overview = new JsonObject();
                    overview.addProperty("pid", e.getAsString());
                    overview.addProperty("rating", list.isEmpty() ? 0 : sum / list.size());
                    overview.addProperty("rvCount", list.size());
                    overview.addProperty("countryCode", str(body, "countryCode"));
                    out.add(overview);
                }
            }
            return ok(out);
        }
        JsonObject user = s.user(r);
        if (action.startsWith("v1/review/reviews/")) {
            String pid = action.substring("v1/review/reviews/".length());
            JsonObject out = new JsonObject();
            JsonArray others = new JsonArray();
            int limit = r.q("limit") == null ? 20 : Integer.parseInt(r.q("limit"));
            for (JsonObject review : s.reviews.getOrDefault(pid, List.of())) {
                if (user != null && "true".equals(r.q("wOwner")) && id(user).equals(review.get("uid").getAsString())) {
                    out.add("owner", review);
                } else if (others.size() < limit) {
                    others.add(review);
                }
            }
            out.add("reviews", others);
            return ok(out);
        }
        if (user == null) return error(401, 401, "Invalid AuthKey");
        if (action.startsWith("v1/review/review/")) {
            String pid = str(body, "pid");
            int rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
            if (pid.isEmpty() || rating < 1 || rating > 5) return error(400, 400, "A review needs a product and a rating of 1 to 5");
            List<JsonObject> list = s.reviews.computeIfAbsent(pid, k -> new CopyOnWriteArrayList<>());
            JsonObject review = null;
            for (JsonObject existing : list) {
                if (existing.get("uid").getAsString().equals(id(user))) review = existing;
            }
            if (review == null) {
                review = new JsonObject();
                review.addProperty("reviewId", newId("rv"));
                review.addProperty("pid", pid);
                review.addProperty("uid", id(user));
                JsonObject profile = new JsonObject();
                profile.addProperty("uid", id(user));
                profile.add("firstName", user.get("firstName"));
                profile.add("lastName", user.get("lastName"));
                profile.add("email", user.get("email"));
                profile.addProperty("thumbnail", "");
                review.add("profile", profile);
                list.add(review);
            }
            review.addProperty("message", str(body, "message"));
            review.addProperty("rating", rating);
            review.addProperty("pVersion", str(body, "pVersion"));
            review.addProperty("countryCode", str(body, "countryCode"));
            review.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            return ok(review);
        }
        if (action.startsWith("v1/review/unreview/")) {
            String reviewId = str(body, "reviewId");
            for (List<JsonObject> list : s.reviews.values()) {
                for (JsonObject review : list) {
                    if (review.get("reviewId").getAsString().equals(reviewId)) {
                        if (!review.get("uid").getAsString().equals(id(user))) return error(403, 403, "Not your review");
                        list.remove(review);
                        return ok(new JsonObject());
                    }
                }
            }
            return error(404, 404, "No review " + reviewId);
        }
        Map<String, JsonObject> favourites = s.favourites.computeIfAbsent(id(user), k -> new ConcurrentHashMap<>());
        if (action.startsWith("v1/profile/myfavapps/")) {
            JsonArray out = new JsonArray();
            for (JsonObject fav : favourites.values()) {
                if (!body.has("appType") || body.get("appType").getAsInt() == fav.get("appType").getAsInt()) out.add(fav);
            }
            JsonObject result = new JsonObject();
            result.add("FavProducts", out);
            return ok(result);
        }
        String pid = str(body, "pid");
        if (action.startsWith("v1/profile/addmyfavapp/")) {
            JsonObject fav = new JsonObject();
            fav.addProperty("pid", pid);
            fav.addProperty("addTime", String.valueOf(System.currentTimeMillis()));
            fav.addProperty("countryCode", str(body, "countryCode"));
            fav.addProperty("appType", body.has("appType") ? body.get("appType").getAsInt() : 0);
            favourites.put(pid, fav);
            return ok(fav);
        }
        if (action.startsWith("v1/profile/rmvmyfavapp/")) {
            return favourites.remove(pid) == null ? error(404, 404, "Not a favourite: " + pid) : ok(new JsonObject());
        }
        return error(404, 404, "No such social call");
    }
}
