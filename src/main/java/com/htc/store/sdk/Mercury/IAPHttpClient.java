/*
 * Builds and sends the purchase service's requests for one app. Each method picks a path under the
 * provider's base URI plus /api/iap/v1. get and post build an HttpGet or a JSON HttpPost, and send
 * adds the account token and app credentials and runs the request synchronously on the calling
 * thread. The PIN and wallet queries pass through parse, which turns anything but a 2xx JSON body
 * into an empty object. Their fallbacks (false, 0, "0") therefore also stand for failures.
 */
package com.htc.store.sdk.Mercury;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.store.sdk.utils.http.Http;
import com.htc.store.sdk.utils.http.HttpGet;
import com.htc.store.sdk.utils.http.HttpPost;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase service's API for one app: the user and currency, requests, purchases and queries
 * of items and subscriptions, the PIN state and the wallet. Every call is made with the user's
 * account token and the app's id and key, and answers a response; one that could not be sent has
 * status 0 and an empty body.
 */
class IAPHttpClient {
    private static final String TAG = "IAPHttpClient";
    /**
     * 20 seconds, used for both connecting and reading.
     */
    private static final int TIMEOUT = 20000;

    static class HttpResponse {
        int statusCode;
        String body;

        HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            // A null body becomes empty, so callers and toString never see null.
            this.body = body == null ? "" : body;
        }

        @Override
        public String toString() {
            return statusCode + " " + body;
        }
    }

    private final String mAppId;
    private final String mAppKey;
    private final IAPStore.DataProvider mProvider;

    IAPHttpClient(String appId, String appKey, IAPStore.DataProvider provider) {
        mAppId = appId;
        mAppKey = appKey;
        mProvider = provider;
    }

    private String url(String path) {
        // A base B and the path /pin give B/api/iap/v1/pin.
        return mProvider.getIapBaseUri() + "/api/iap/v1" + path;
    }

    private HttpResponse send(Http http) {
        try {
            // The token is read on every call, so a change of the signed-in user takes effect with
            // the next request.
            http.setHeader("AuthKey", mProvider.getActiveToken())
                    .setHeader("x-app-id", mAppId)
                    .setHeader("x-app-key", mAppKey)
                    .setConnectionTimeout(TIMEOUT)
                    .setReadTimeout(TIMEOUT);
            // An HTTP error status is returned as the status code with its body; only I/O failures
            // reach the catch.
            return new HttpResponse(http.execute(), http.getResponseBody());
        } catch (IOException e) {
            Log.e(TAG, "Request failed", e);
            // Status 0 marks a request that got no HTTP answer at all, for example a timeout.
            return new HttpResponse(0, "");
        }
    }

    private HttpResponse get(String path) {
        return send(new HttpGet(url(path)));
    }

    /** Posts the fields, leaving out empty ones. */
    private HttpResponse post(String path, Object... fields) {
        JSONObject body = new JSONObject();
        try {
            // fields alternates name and value. The i + 1 < length test skips a trailing name with
            // no value: ("a", 1, "b") posts only a.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                Object value = fields[i + 1];
                // null and empty strings are left out, so an absent optional field is not sent at
                // all. Numbers, including 0, are kept.
                if (value != null && !(value instanceof String && TextUtils.isEmpty((String) value))) {
                    body.put((String) fields[i], value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return send(new HttpPost(url(path)).setHeader("Content-Type", "application/json").setBody(body.toString()));
    }

    HttpResponse GetUserIDSyncTask(Context context) {
        return get("/user");
    }

    HttpResponse GetCurrencySyncTask() {
        return get("/currency");
    }

    HttpResponse PostRequestAsyncTask(String orderId, String price, String currency, String itemName,
                                      String userData, int quantity) {
        // A quantity of 0 or less becomes null and is therefore left out of the body.
        return post("/apps/" + mAppId + "/purchases", "order_id", orderId, "price", price, "currency", currency,
                "item_name", itemName, "user_data", userData, "quantity", quantity > 0 ? quantity : null);
    }

    HttpResponse PostPurchaseAsyncTask(String orderId, String purchaseId, String pinCode) {
        // The purchase is named in the path; the order id and PIN go in the body, and an empty PIN
        // is left out.
        return post("/apps/" + mAppId + "/purchases/" + purchaseId + "/pay", "order_id", orderId, "pin", pinCode);
    }

    HttpResponse PostQueryAsyncTask(String orderId, String purchaseId) {
        return post("/apps/" + mAppId + "/purchases/query", "order_id", orderId, "purchase_id", purchaseId);
    }

    boolean GetIsPinSetSyncTask() {
        // Any failure, including no network, reads as false.
        return parse(get("/pin")).optBoolean("isSet");
    }

    int GetPinRetryLeftSyncTask() {
        // Sends its own /pin request, separate from the check above, and reads retryLeft; 0 when
        // the field is missing or the call fails.
        return parse(get("/pin")).optInt("retryLeft");
    }

    /** The wallet's balance as text, "0" when it is not known. */
    String GetWalletBalanceSyncTask() {
        return parse(get("/wallet")).optString("balance", "0");
    }

    HttpResponse PostRequestSubscriptionAsyncTask(String orderId, String price, String currency, String planId,
                                                  String trialType, String trialValue, String chargeType,
                                                  String chargeValue, String numberOfPeriods, String itemName,
                                                  String userData, int quantity) {
        // Same pattern as PostRequestAsyncTask, adding the plan, trial and charge-period fields,
        // all sent as text.
        return post("/apps/" + mAppId + "/subscriptions", "order_id", orderId, "price", price, "currency", currency,
                "plan_id", planId, "freetrial_type", trialType, "freetrial_value", trialValue,
                "charge_period_type", chargeType, "charge_period_value", chargeValue,
                "number_of_charge_period", numberOfPeriods, "item_name", itemName, "user_data", userData,
                "quantity", quantity > 0 ? quantity : null);
    }

    HttpResponse PostSubscribeAsyncTask(String orderId, String subscriptionId, String pinCode) {
        return post("/apps/" + mAppId + "/subscriptions/" + subscriptionId + "/subscribe", "order_id", orderId,
                "pin", pinCode);
    }

    /**
     * Query by order, subscription and plan; empty ids are left out of the body.
     */
    HttpResponse PostQuerySubcriptionAsyncTask(String orderId, String subscriptionId, String planId) {
        return post("/apps/" + mAppId + "/subscriptions/query", "order_id", orderId,
                "subscription_id", subscriptionId, "plan_id", planId);
    }

    HttpResponse PostCancelSubcriptionAsyncTask(String orderId, String subscriptionId) {
        return post("/apps/" + mAppId + "/subscriptions/" + subscriptionId + "/cancel", "order_id", orderId);
    }

    private static JSONObject parse(HttpResponse response) {
        try {
            // Only a 2xx body is parsed. A malformed body falls to the catch and also gives an
            // empty object.
            return response.statusCode >= 200 && response.statusCode < 300 ? new JSONObject(response.body) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
